/*
 * Reports signs that the device is rooted, checks this app's runtime permissions and opens the
 * app's system settings page. The root check runs only when the session app name matches one fixed
 * value. It then tries three checks in a fixed order and returns the number of the first that
 * matches. Each permission helper turns checkCallingOrSelfPermission into a boolean and returns
 * false for a null context. The root and settings helpers are static, while the permission helpers
 * need the instance from getInstance.
 */
package app.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.session.AppSession;

import java.io.File;

public class DeviceChecker {
    /**
     * Singleton instance.
     */
    private static DeviceChecker instance;

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private DeviceChecker() {
        super();
    }

    /**
     * Runs the given command and reports whether it exited with code 0.
     */
    private static boolean execCommand(final String pCommand) {
        // Starts false, so any exception, such as a missing program or an interrupted wait, makes
        // the method report failure.
        boolean ret = false;

        Process process = null;
        try {
            // Runtime.exec(String) splits the command on whitespace, so "which su" runs the
            // program "which" with the single argument "su".
            process = Runtime.getRuntime().exec(pCommand);
            // Blocks the calling thread until the child process exits.
            int retVal = process.waitFor();
            ret = retVal == 0;

        } catch (final Exception exception) {
            // Normal mode.
        } finally {
            if (process != null) {
                // Runs in finally, so the process is released even when waitFor throws.
                process.destroy();
            }
        }

        return ret;
    }

    public static DeviceChecker getInstance() {
        // The instance is created lazily on the first call, and later calls return the same
        // object.
        if (null == instance) {
            instance = new DeviceChecker();
        }

        return instance;
    }

    public static String getManufacturer() {
        String man = Build.MANUFACTURER;

        return man;
    }

    /**
     * Returns 0 if no root indication was found, otherwise 1, 2 or 3 for the check that matched.
     */
    public static int getRootStatus() {
        // Stays 0 when no check matches or when the app name differs.
        int ret = 0;

        // Root checks run only for this app name, and any other name returns 0 without touching
        // the file system or spawning processes.
        if ("PORTA".equals(AppSession.appName)) {
            // The checks are exclusive and run in order, so the first match decides: with an su
            // file present and "which su" also succeeding, the result is 2, not 3.
            if (hasTestKeys()) {
                ret = 1;
            } else {
                if (hasSuBinary()) {
                    ret = 2;
                } else {
                    if (hasSuCommand()) {
                        ret = 3;
                    }
                }
            }
        }

        return ret;
    }

    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        String buildMan = Build.MANUFACTURER;

        return false;
    }

    private static boolean hasSuBinary() {
        // Stays false when none of the listed paths exists.
        boolean ret = false;
        //@formatter:off
        final String[] suPaths = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
        };
        //@formatter:on

        for (final String path : suPaths) {
            final File file = new File(path);

            if (file.exists()) {
                ret = true;

                // Stops at the first path found, because one hit is enough.
                break;
            }
        }

        return ret;
    }

    /**
     * Each "which su" attempt counts only with exit code 0. The || chain stops at the first
     * success, and the last form depends on the shell's PATH lookup.
     */
    private static boolean hasSuCommand() {
        //@formatter:off
        return execCommand("/system/xbin/which su")
                || execCommand("/system/bin/which su")
                || execCommand("which su");
        //@formatter:on
    }

    public static void openAppSettings(Context context) {

        // Opens the system app-details screen for this package, for example "package:" plus the
        // package name returned by getPackageName().
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets a Context that is not an Activity start this screen without an exception.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean hasCallPhonePermission(Context context) {
        // The && stops at a null context, so no permission call is made and the result is false.
        return (context != null && context.checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasCameraPermission(Context context) {
        return (context != null && context.checkCallingOrSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasBackgroundLocationPermission(Context context) {
        return (context != null && context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasFineLocationPermission(Context context) {
        return (context != null && context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasLocationPermission(Context context) {
        int permState;
        if (context != null) {
            // On Android 10 and later only the background grant counts, so an app holding just
            // fine location gets false there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //Android 10 and later: check the background location permission
                permState = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            } else {
                permState = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
            return permState == PackageManager.PERMISSION_GRANTED;
        } else {
            return false;
        }
    }

    public boolean hasVibratePermission(Context context) {
        return (context != null && context.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED);
    }
}
