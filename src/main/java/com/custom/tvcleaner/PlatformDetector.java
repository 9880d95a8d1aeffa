/*
 * Classifies the device once, when the class loads, as Fire TV or not, and derives a Fire OS major
 * version and a display name from the Android API level.
 */
package com.custom.tvcleaner;

import android.os.Build;

public final class PlatformDetector {
    public static final boolean IS_FIRE_TV;
    public static int FIRE_OS_MAJOR_VERSION; // 0 if non-Fire TV
    public static String PLATFORM_NAME;

    static {
        // Null fields become empty strings and all three are lowercased, so the checks below
        // ignore case. For example, a model string starting with AFT matches even when
        // manufacturer and brand do not.
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase() : "";
        String model = Build.MODEL != null ? Build.MODEL.toLowerCase() : "";

        IS_FIRE_TV = manufacturer.contains("amazon") || brand.contains("amazon") || model.startsWith("aft");

        // Example: a Fire TV device reporting SDK_INT 29 fails the first test and passes the
        // second, giving version 7. Any non-Fire device gets 0.
        if (IS_FIRE_TV) {
            // API 30 or higher corresponds to Android 11, which is Fire OS 8
            if (Build.VERSION.SDK_INT >= 30) {
                FIRE_OS_MAJOR_VERSION = 8;
                PLATFORM_NAME = "Fire OS 8 (Android " + Build.VERSION.RELEASE + ")";
            } 
            // API 28/29 corresponds to Android 9/10, which is Fire OS 7
            else if (Build.VERSION.SDK_INT >= 28) {
                FIRE_OS_MAJOR_VERSION = 7;
                PLATFORM_NAME = "Fire OS 7 (Android " + Build.VERSION.RELEASE + ")";
            } 
            // Fallback for older Fire OS 6 versions
            else {
                FIRE_OS_MAJOR_VERSION = 6;
                PLATFORM_NAME = "Fire OS 6 (Android " + Build.VERSION.RELEASE + ")";
            }
        } else {
            FIRE_OS_MAJOR_VERSION = 0;
            PLATFORM_NAME = "Google TV / Android TV (Android " + Build.VERSION.RELEASE + ")";
        }
    }

    private PlatformDetector() {
        // Prevent instantiation
    }
}
