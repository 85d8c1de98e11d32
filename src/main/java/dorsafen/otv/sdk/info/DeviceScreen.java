package dorsafen.otv.sdk.info;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

import dorsafen.otv.sdk.OTVLog;

/**
 * The device screen information <br>
 *
 */
public class DeviceScreen {

	/**
	 * The screen width in pixels. <br>
	 */
	public int width;

	/**
	 * The screen height in pixels. <br>
	 */
	public int height;

	/**
	 * The screen density expressed as dots-per-inch. <br>
	 */
	public int density;

	/**
	 * The debug tag. <br>
	 */
	private static final String TAG = "DeviceScreen";

	/**
	 * The constructor to init the device screen values. <br>
	 *
	 * @param xContext input, the application context. <br>
	 */
	public DeviceScreen(final Context xContext) {
		// Values are captured once here and do not follow later display changes.
		getNMPDeviceScreen(xContext);
	}

	/**
	 * Returns the screen information to string. <br>
	 *
	 * @return the screen information. <br>
	 */
	@Override
	public String toString() {
		return "DeviceScreen : \n" + "size : '" + width + "x" + height
				+ "'\n" + "density : '" + density + "'\n";
	}

	/**
	 * Returns a JSON formatted representation of the screen information. <br>
	 *
	 * @return the JSON string <br>
	 */
	public String toJSONString() {
		// A density of 0 is written as JSON null. The -1 used when there is no display is written
		// as -1.
		String densityStr = (0 == density) ? "null" : String.valueOf(density);
		return "{"
				+ "\"width\":" + width
				+ ",\"height\":" + height
				+ ",\"density\":" + densityStr
				+ "}";
	}

	/**
	 * Get screen information from the default display. <br>
	 *
	 * @param xContext
	 *            input, the application context. <br>
	 */
	private void getNMPDeviceScreen(final Context xContext) {
		OTVLog.v(TAG, "Enter");
		DisplayMetrics dmMetrics = new DisplayMetrics();

		DisplayManager dmManager = (DisplayManager) xContext.getSystemService(Context.DISPLAY_SERVICE);
		Display dDisplay = dmManager.getDisplay(Display.DEFAULT_DISPLAY);
		if (null != dDisplay) {

			// Real metrics give the full display size, without subtracting system decoration
			// areas.
			dDisplay.getRealMetrics(dmMetrics);
			width = dmMetrics.widthPixels;
			height = dmMetrics.heightPixels;
			density = dmMetrics.densityDpi;
		} else {
			OTVLog.w(TAG, "The device doesn't have default display.");
			// -1 in all three fields marks that no default display was available.
			width = -1;
			height = -1;
			density = -1;
		}
		OTVLog.v(TAG, "Leave");
	}
}
