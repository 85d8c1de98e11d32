package dorsafen.otv.sdk.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

/**
 * Helpers to check device permissions
 */
public class DevicePermissions {
    private static final String TAG = "DevicePermissions";

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private DevicePermissions() {
        throw new IllegalStateException("DevicePermissions is a static class and cannot be instantiated");
    }
    static List<File> getPackageLocations(Context xContext) {
        List<File> paths = new ArrayList<>();

        if (xContext.getExternalCacheDirs() != null)
            Collections.addAll(paths, xContext.getExternalCacheDirs());

        if (xContext.getExternalFilesDirs(null) != null)
            Collections.addAll(paths, xContext.getExternalFilesDirs(null));

        if (xContext.getObbDirs() != null)
            Collections.addAll(paths, xContext.getObbDirs());

        // File.getAbsolutePath drops the trailing slash, so the prefix compared ends in
        // "/offline".
        paths.add(new File(xContext.getApplicationInfo().dataDir + "/offline/"));
        return paths;
    }

    /**
     *
     * @param xContext application/activity context
     * @param xPath file path of the storage
     * @return true if permission for read access to storage is granted, false otherwise.
     */
    public static boolean isReadPermissionGranted(Context xContext, String xPath) {
        // Before API 23, storage permissions are granted at install time, so no check is made.
        if (Build.VERSION.SDK_INT > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return isPermissionGranted(xContext, xPath, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * 
     * @param xContext application/activity context
     * @param xPath file path of the storage
     * @return true if permission for write access to storage is granted, false otherwise.
     */
    public static boolean isWritePermissionGranted(Context xContext, String xPath) {
        if (Build.VERSION.SDK_INT > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return isPermissionGranted(xContext, xPath, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 
     * @param xContext application/activity context
     * @return true if permission for read access to phone state is granted, false otherwise.
     */
    public static boolean isReadPhoneStatePermissionGranted(Context xContext) {
        return ContextCompat.checkSelfPermission(xContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isPermissionGranted(Context xContext, String xPath, String xPermission) {
        // A path inside the app's own storage is reported as granted without checking any
        // permission. The match is a plain string prefix of the absolute path.
        for (File pkgLocation : getPackageLocations(xContext)) {
            String devicePath;
            // The external directory arrays can hold null entries for storage that is not
            // available.
            if (pkgLocation != null) {
                devicePath = pkgLocation.getAbsolutePath();
                if (xPath.startsWith(devicePath)) {
                    OTVLog.d(TAG, "Storage path is within application package location");
                    return true;
                }
            }
        }

        // Checks the permission for this process's own pid and uid.
        int storagePermissionCheck = xContext.checkPermission(xPermission, android.os.Process.myPid(), android.os.Process.myUid());
        if (storagePermissionCheck == PackageManager.PERMISSION_GRANTED) {
            OTVLog.d(TAG, "Storage path access is granted");
            return true;
        }
        OTVLog.e(TAG, "PERMISSION ERROR: ERROR_NO_STORAGE_ACCESS");
        return false;
    }
}
