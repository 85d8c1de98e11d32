package dorsafen.otv.sdk.info;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import dorsafen.otv.sdk.OTVLog;

/**
 * The device cpu information <br>
 */
public class DeviceCPU {

	/**
	 * cpu cores <br>
	 */
	public int cores = 1;
	/**
	 * cpu max frequency <br>
	 */
	public float frequency = 0;

	/**
	 * support neon hardware <br>
	 */
	public boolean neon = false;

	/**
	 * The debug tag. <br>
	 */
	private static final String TAG = "DeviceCPU";

	/**
	 * The file path which include the cpu information. <br>
	 */
	private static final String CPU_INFO_PATH = "/proc/cpuinfo";

	/**
	 * The file path to get the max clock of cpu0. <br>
	 */
	private static final String CPU_MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	
	/**
	 * The device cpu directory, include cpu0 cpu1 ... cpu2<br>
	 */
	private static final String DEVICE_CPU_DIR = "/sys/devices/system/cpu/";
	
    /**
     * System arch , x86 arch <br>
     */
    private static final boolean OS_ARCH_I_686 = System.getProperty("os.arch").contentEquals("i686");
    
    /**
     * System arch contains x86 <br>
     */
    private static final boolean OS_ARCH_X_86 = System.getProperty("os.arch").contains("x86");

	/**
	 * get the cpu information to string <br>
	 *
	 * @return return the cpu information content. <br>
	 */
	@Override
	public String toString() {
		return "DeviceCPU : \n" + "cores : '" + cores + "'\n" + "frequency : '"
				+ frequency + "'\n" + "neon : '" + neon + "'\n";
	}

	/**
	 * Returns a JSON formatted representation of the cpu information. <br>
	 *
	 * @return the JSON string <br>
	 */
	public String toJSONString() {
		return "{"
				+ "\"cores\":" + cores + ","
				+ "\"frequency\":" + frequency + ","
				+ "\"neon\":" + neon
				+ "}";
	}
	
	/**
	 * Populate devices information <br>
	 */
	public void populateInfo() {
		// /proc/cpuinfo is read once and shared by the core count and the neon check. It is the
		// empty string when the file is missing or unreadable.
		String cpuInfo = readFile(CPU_INFO_PATH);
		cores = getCpuCores(cpuInfo);
		// cpuinfo_max_freq is reported in kHz, so dividing by 1,000,000 gives GHz: 1800000 becomes
		// 1.8. A failed read gives 0.
		frequency = getCpuFrequency(CPU_MAX_FREQ) / 1000000f;
		neon = getCpuNeon(cpuInfo);
	}

	/**
	 * Read a text file. <br>
	 *
	 * @param path input, The text file path. <br>
	 * @return The content of the text file, if read the file fail, return the empty string. <br>
	 */
	private String readFile(final String path) {
		// Stays empty if the file does not exist or reading throws. Callers treat "" as "not
		// available".
		String retContent = "";
		StringBuilder text = new StringBuilder();
		BufferedReader reader = null;

		try {
			File file = new File(path);
			if (file.exists()) {
				reader = new BufferedReader(new FileReader(file));
				String aLine;
				while ((aLine = reader.readLine()) != null) {
					// Every line, including the last, ends with '\n'. getCPUInfoField needs that
					// terminator to find where a field value ends.
					text.append(aLine).append("\n");
				}
			}
			
			retContent = text.toString();
		} catch (Exception ex) {
			OTVLog.e(TAG, "exception-->> " + ex.toString() + ", please check... ");
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					OTVLog.w(TAG, "Close file reader cause exception, " + e.getMessage());
				}
			}
		}

		return retContent;
	}

	/**
	 * Get cpu information fields. <br>
	 *
	 * @param contentInfo input, cpu information content. <br>
	 * @return the cpu cores. <br>
	 */
	private int getCpuCores(final String contentInfo) {
		int retVal = 0;
        //get physical cores firstly
		retVal = getCpuPhysicalCores(contentInfo);

        //if physical cores is zero, use the java filter to get logical cores
		if (retVal == 0) {
			retVal = getCpuLogicCores(DEVICE_CPU_DIR);
		}
		
		return retVal;
	}

	/**
	 * Get the cpu max frequency. <br>
	 *
	 * @param path input, the cpu information path. <br>
	 * @return the cpu max frequency. <br>
	 */
	private int getCpuFrequency(final String path) {
		int retVal = 0;
		
		String result = readFile(path);
		if (!"".equals(result)) {
			try {
				// trim() drops the '\n' appended by readFile. Without it, parseInt always throws.
				retVal = Integer.parseInt(result.trim());
			} catch (NumberFormatException ex) {
				OTVLog.e(TAG, " max frequency format exception, please check...-->> " + result);
				OTVLog.e(TAG, ex.getMessage());
			}
		}
		
		OTVLog.d(TAG, " Frequency -->> " + retVal);

		return retVal;
	}

	/**
	 * Get cpu neon feature support <br>
	 *
	 * @param contentInfo input, cpu information content. <br>
	 * @return the cpu neon feature, true represent cpu support neon hardware. <br>
	 */
	private boolean getCpuNeon(final String contentInfo) {
		OTVLog.v(TAG, "Enter");
		boolean retVal = false;
		
		//check x86 device firstly
		String fieldArch = getCPUInfoField(contentInfo, "CPU architecture");
		String fieldFeature = getCPUInfoField(contentInfo, "Features");
		
		// On x86, neon always stays false, whatever Features says.
		if (OS_ARCH_I_686 || OS_ARCH_X_86) {
			if (!"".equals(fieldArch)) {
				if (fieldArch.startsWith("7")) {
					OTVLog.d(TAG, "Leave with x86 and v7... ");
				} else {
					OTVLog.d(TAG, "Leave with x86 architecture... ");
				}
			} else {
				OTVLog.e(TAG, "Leave with arch info is null ,x86 architecture... ");
			}
		} else {
			if (!"".equals(fieldArch)) {
				// Plain substring match. The Features line is only checked when a "CPU
				// architecture" field exists.
				retVal = fieldFeature.contains("neon");
				OTVLog.v(TAG, "Leave with  " + retVal);
			} else {
				OTVLog.e(TAG, "Leave with arch info is null, not x86 architecture... ");
			}
		}
		return retVal;
	}

	/**
	 * Get the specify cpu field. <br>
	 *
	 * @param contentInfo input, cpu information content. <br>
	 * @param fieldName input, the field name like "cores". <br>
	 * @return the field value, if find not exist this field return the empty string. <br>
	 */
	private String getCPUInfoField(final String contentInfo, final String fieldName) {
		int stringStart;
		// the field name is followed either by "\t: " or by ": "
		String find = "\n" + fieldName + "\t: ";
		stringStart = contentInfo.indexOf(find);

		if (stringStart < 0) {
			find = "\n" + fieldName + ": ";
			stringStart = contentInfo.indexOf(find);
			if (stringStart < 0) {
				return "";
			}
		}
		
		
		// fetch the substring of cpu info from stringStart to stringEnd
		stringStart = stringStart + find.length();
		// get a position of integer char '\n'
		int stringEnd = contentInfo.indexOf('\n', stringStart);
		// get the substring of desired info between start and end positions
		return contentInfo.substring(stringStart, stringEnd);
	}
	
	/**
	 * Get cpu physical cores. <br>
	 *
	 * @param content input, cpu information content. <br>
	 * @return the cpu physical cores, if find not exist return 0. <br>
	 */
	private int getCpuPhysicalCores(final String content) {
		int retVal = 0;
		String cpuCores = getCPUInfoField(content, "cpu cores");
		OTVLog.d(TAG, "cpu cores -->> [" + cpuCores + "]");
		if (!"".equals(cpuCores)) {
			try {
				// The value is not trimmed, so trailing spaces before '\n' make parsing fail and
				// yield 1.
				retVal = Integer.parseInt(cpuCores);
			} catch (NumberFormatException ex) {
				OTVLog.e(TAG, " error cpu cores format -->> " + cpuCores);
				OTVLog.e(TAG, ex.getMessage());
				//set retVal = 1, if parse cpu cores occur exception 
				retVal = 1;
			}
		}
		
		return retVal;
	}
	
	/**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     * @return The number of cores, or 1 if failed to get result
     */
    private int getCpuLogicCores(final String cpuPath) {
        //Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(final File pathname) {
                //Check if filename is "cpu", followed by a single digit number
                return Pattern.matches("cpu[0-9]", pathname.getName());
            }
        }
        try {
            //Get directory containing CPU info
            File dir = new File(cpuPath);
            //Filter to only list the devices we care about
            final File[] files = dir.listFiles(new CpuFilter());
            // listFiles returns null for a missing or unreadable directory. files.length then
            // throws NullPointerException, which is caught below and gives 1.
            OTVLog.d(TAG, "Logic CPU Count: " + files.length);
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            OTVLog.e(TAG, "CPU Count: Failed." + e.getMessage());
            //Default to return 1 core
            return 1;
        }
    }
}
