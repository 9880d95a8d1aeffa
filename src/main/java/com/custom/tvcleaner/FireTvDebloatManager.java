/*
 * Lists a fixed catalog of system packages sorted into three risk tiers, marks each one with its
 * install and enabled state on this device, lets a preset pick which to act on, then disables or
 * re-enables them through pm shell commands. The expected order is getCatalog, then applyPreset or
 * manual changes to isSelected, then disableSelectedPackages. restoreAll needs no item list and
 * works from the static catalog plus stored state. Every package that is disabled successfully is
 * added to a string set in private SharedPreferences, so restoreAll can re-enable it later even if
 * it is not a catalog entry. Every shell call goes through runShellCommand, which appends output
 * to a log that the caller supplies.
 */
package com.custom.tvcleaner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FireTvDebloatManager {

    /**
     * Both names are fixed storage keys. Changing either one loses the record of packages disabled
     * earlier, and restoreAll would then re-enable only catalog entries.
     */
    private static final String PREFS_NAME = "firetv_debloat_prefs";
    private static final String KEY_BACKUP_DISABLED = "backup_disabled_packages";

    /**
     * Risk level that gates every action: NEVER_TOUCH entries are never selected by applyPreset,
     * are skipped when disabling, and are left out of the catalog sweep in restoreAll.
     */
    public enum Tier {
        SAFE,
        CAUTION,
        NEVER_TOUCH
    }

    /**
     * One catalog row. The four final fields describe the package, while the three booleans are
     * per-device, per-session state filled in by getCatalog, applyPreset and
     * disableSelectedPackages.
     */
    public static class DebloatItem {
        public final String packageName;
        public final String friendlyName;
        public final String description;
        public final Tier tier;
        /**
         * Set only by getCatalog from a PackageManager lookup, and stays false on the entries of
         * the static catalog itself.
         */
        public boolean isInstalled;
        /**
         * Chosen by applyPreset or the caller; disableSelectedPackages acts only on items that are
         * also installed and outside NEVER_TOUCH.
         */
        public boolean isSelected;
        /**
         * Read from ApplicationInfo.enabled at load time and set true after a successful disable.
         * restoreAll does not update it, so lists must be reloaded through getCatalog afterward.
         */
        public boolean isCurrentlyDisabled;

        public DebloatItem(String packageName, String friendlyName, String description, Tier tier) {
            this.packageName = packageName;
            this.friendlyName = friendlyName;
            this.description = description;
            this.tier = tier;
        }
    }

    // The Hardcoded Central Tier Catalog
    private static final List<DebloatItem> CATALOG = Arrays.asList(
        // SAFE TIER (Default-Checked Bloatware)
        new DebloatItem("com.amazon.advertising.firetv", "Fire TV Ad Service", "Home screen promo banners and sponsored video ad delivery", Tier.SAFE),
        new DebloatItem("com.amazon.device.sale.service", "Amazon Sale Service", "In-app purchasing promos and shopping recommendations", Tier.SAFE),
        new DebloatItem("com.amazon.visualbuys", "Visual Buys Overlay", "\"Buy on Amazon\" shopping cards and promo popups", Tier.SAFE),
        new DebloatItem("com.amazon.tv.forcedotaupdates.v2", "Forced Silent OTA Updater", "Silently pushes system updates that can break custom launchers", Tier.SAFE),
        new DebloatItem("com.amazon.tv.forcedotaupdater.v2", "Forced Silent OTA Updater (Fire OS 8)", "Silently pushes system updates that can break custom launchers", Tier.SAFE),
        new DebloatItem("com.amazon.shoptv.client", "ShopTV Shopping Client", "Shopping recommendations and promo overlays", Tier.SAFE),
        new DebloatItem("com.amazon.shoptv.firetv.client", "ShopTV Fire TV Client", "Sponsored shopping feeds and product ads", Tier.SAFE),
        new DebloatItem("com.amazon.device.telemetry.emitter", "Device Telemetry Emitter", "Telemetry and usage data reporting daemon", Tier.SAFE),
        new DebloatItem("com.amazon.minitv.android.app", "Amazon miniTV Ads & Shows", "Promotional video stream service and banner delivery", Tier.SAFE),
        new DebloatItem("com.amazon.gamehub", "Amazon GameHub", "Sponsored gaming promos and game launcher overlay", Tier.SAFE),
        new DebloatItem("com.amazon.device.software.ota", "OTA Update Downloader", "Background system firmware download daemon", Tier.SAFE),
        new DebloatItem("com.amazon.device.software.ota.override", "OTA Override Service", "System update override controller", Tier.SAFE),
        new DebloatItem("com.amazon.kor.demo", "Retail Demo Loop", "Store kiosk demo video player", Tier.SAFE),
        new DebloatItem("com.amazon.shpm", "Amazon Shipping Status", "Amazon delivery and package tracking notifications on TV", Tier.SAFE),
        new DebloatItem("com.amazon.kato", "Voice & Search Telemetry", "User metrics and search usage feedback collector", Tier.SAFE),
        new DebloatItem("com.amazon.device.metrics", "Device Analytics Metrics", "Crash reporting and background analytics uploader", Tier.SAFE),
        new DebloatItem("com.amazon.bueller.music", "Amazon Music Preloader", "Background service pre-caching Amazon Music tracks", Tier.SAFE),
        new DebloatItem("com.amazon.firehomedashboardservice", "Alexa Smart Home Dashboard", "Smart home devices overlay dashboard", Tier.SAFE),

        // CAUTION TIER (Optional, Power-User Features)
        new DebloatItem("com.amazon.vizzini", "Amazon Screensaver Engine", "Ambient photo screensaver backdrop (disables sleep wallpaper)", Tier.CAUTION),
        new DebloatItem("com.amazon.ftv.screensaver", "Screensaver Cache", "Screensaver high-res image cache daemon", Tier.CAUTION),
        new DebloatItem("com.amazon.cardinal", "Amazon News App", "Amazon News live feed integration", Tier.CAUTION),
        new DebloatItem("com.amazon.tv.livetv", "Live TV Guide Channel", "Fire OS Live TV channel guide aggregator", Tier.CAUTION),
        new DebloatItem("com.amazon.whisperplay.contracts", "Screen Mirroring Service", "Miracast screen casting receiver from phones/tablets", Tier.CAUTION),
        new DebloatItem("com.amazon.speech.simplesearch", "Alexa Voice Search Results", "Alexa remote voice search results card overlay", Tier.CAUTION),

        // NEVER_TOUCH TIER (Structural / Hardware Core)
        new DebloatItem("com.amazon.tv.settings", "Fire TV Settings", "Core System Settings, Resolution, Network, Audio", Tier.NEVER_TOUCH),
        new DebloatItem("com.amazon.tv.settings.v2", "Fire TV Settings v2", "Settings provider interface", Tier.NEVER_TOUCH),
        new DebloatItem("com.amazon.device.bluetooth", "Bluetooth Remote Service", "CRITICAL: Pairing for Fire TV voice remote", Tier.NEVER_TOUCH),
        new DebloatItem("com.amazon.inputmethod.latin", "TV On-Screen Keyboard", "CRITICAL: Required for typing passwords and search", Tier.NEVER_TOUCH),
        new DebloatItem("com.android.packageinstaller", "Package Installer", "CRITICAL: Sideloading and app installation engine", Tier.NEVER_TOUCH),
        new DebloatItem("com.amazon.tv.auth", "Amazon Auth & DRM", "CRITICAL: Required for Prime Video, Netflix, Disney+ playback", Tier.NEVER_TOUCH),
        new DebloatItem("com.amazon.tv.support", "HDMI-CEC & Power Controller", "CRITICAL: Remote volume and TV power button support", Tier.NEVER_TOUCH),
        new DebloatItem("com.esaba.downloader", "Downloader by AFTVnews", "User sideloading utility", Tier.NEVER_TOUCH),
        new DebloatItem("com.custom.tvcleaner", "TV Clean Home", "This launcher application", Tier.NEVER_TOUCH)
    );

    /**
     * Builds a fresh list in catalog order. Each entry is copied so the mutable flags never touch
     * the shared static CATALOG, then getApplicationInfo with no flags decides its state. Example:
     * a package found with enabled false gives isInstalled true and isCurrentlyDisabled true,
     * while a NameNotFoundException gives both false. Packages missing from the device stay in the
     * list, so callers always see every catalog row.
     */
    public static List<DebloatItem> getCatalog(Context context) {
        PackageManager pm = context.getPackageManager();
        List<DebloatItem> populatedList = new ArrayList<>();

        for (DebloatItem baseItem : CATALOG) {
            // Make a copy of the item for the list
            DebloatItem item = new DebloatItem(baseItem.packageName, baseItem.friendlyName, baseItem.description, baseItem.tier);

            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(item.packageName, 0);
                item.isInstalled = true;
                item.isCurrentlyDisabled = !appInfo.enabled;
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed on this device
                item.isInstalled = false;
                item.isCurrentlyDisabled = false;
            }
            populatedList.add(item);
        }
        return populatedList;
    }

    // presetType: 0=Safe only, 1=Safe + Cardinal + LiveTV, 2=Safe + Caution
    public static void applyPreset(List<DebloatItem> items, int presetType) {
        // Rewrites isSelected on every item from its tier, isInstalled and presetType alone,
        // discarding earlier manual choices. NEVER_TOUCH is forced off first, so no preset can
        // pick it. A presetType other than 0, 1 or 2 leaves the other items' isSelected unchanged.
        for (DebloatItem item : items) {
            if (item.tier == Tier.NEVER_TOUCH) {
                item.isSelected = false;
                continue;
            }

            // Example: an installed SAFE item gives true under presets 0, 1 and 2, while an
            // installed CAUTION item gives false under 0 and true under 2.
            if (presetType == 0) {
                // Only check installed Safe items
                item.isSelected = (item.tier == Tier.SAFE && item.isInstalled);
            } else if (presetType == 1) {
                // Check Safe + selected caution apps (News, Live TV)
                if (item.tier == Tier.SAFE) {
                    item.isSelected = item.isInstalled;
                } else if (item.tier == Tier.CAUTION) {
                    // Matches by substring of the package name, so the cardinal and livetv entries
                    // are chosen here without checking isInstalled; disableSelectedPackages skips
                    // any that are absent.
                    item.isSelected = item.packageName.contains("cardinal") || item.packageName.contains("livetv");
                } else {
                    item.isSelected = false;
                }
            } else if (presetType == 2) {
                // Check all installed Safe + Caution items
                item.isSelected = (item.tier != Tier.NEVER_TOUCH && item.isInstalled);
            }
        }
    }

    // Runs `pm disable-user --user 0 <pkg>` for each selected item, logging the output
    public static boolean disableSelectedPackages(Context context, List<DebloatItem> items, StringBuilder logOutput) {
        // Starts true and turns false on any failed command. The loop keeps going, so one failure
        // does not stop the remaining packages.
        boolean allSuccess = true;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Copied into a new HashSet because the set returned by getStringSet must not be modified.
        // Earlier entries are kept, so repeated runs only add to the record.
        Set<String> backupPackages = new HashSet<>(prefs.getStringSet(KEY_BACKUP_DISABLED, new HashSet<>()));

        for (DebloatItem item : items) {
            // Tier, install state and selection are checked again here rather than trusting the
            // caller, so a hand-edited list still cannot disable NEVER_TOUCH or missing packages.
            if (item.tier == Tier.NEVER_TOUCH || !item.isInstalled || !item.isSelected) {
                continue;
            }

            // disable-user with --user 0 disables the package for the primary user. Runtime.exec
            // splits this string on whitespace, so the package name must contain no spaces.
            String command = "pm disable-user --user 0 " + item.packageName;
            boolean success = runShellCommand(command, logOutput);
            if (success) {
                // Only successful disables are recorded, so restoreAll later sees exactly what
                // this method turned off, in addition to the catalog entries.
                backupPackages.add(item.packageName);
                item.isCurrentlyDisabled = true;
            } else {
                allSuccess = false;
            }
        }

        // Persist execution state to SharedPreferences
        prefs.edit().putStringSet(KEY_BACKUP_DISABLED, backupPackages).apply();
        // The set is written once after the loop with apply, which saves asynchronously. The
        // result reports whether every attempted disable exited with code 0, and it is true when
        // nothing was selected.
        return allSuccess;
    }

    // Re-enables all backed-up packages and every catalog package outside the NEVER_TOUCH tier
    public static boolean restoreAll(Context context, StringBuilder logOutput) {
        // Works from storage and the static catalog, not from any item list, so it re-enables
        // every SAFE and CAUTION package whether or not that package was disabled or is installed.
        boolean allSuccess = true;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> backupPackages = new HashSet<>(prefs.getStringSet(KEY_BACKUP_DISABLED, new HashSet<>()));

        // Enable all from backupPackages list
        // AND all SAFE/CAUTION items from catalog
        Set<String> packagesToRestore = new HashSet<>(backupPackages);
        // The union is a HashSet, so a package that is both backed up and in the catalog is
        // enabled once, in no fixed order.
        for (DebloatItem item : CATALOG) {
            if (item.tier != Tier.NEVER_TOUCH) {
                packagesToRestore.add(item.packageName);
            }
        }

        for (String packageName : packagesToRestore) {
            // Each nonzero exit or exception clears allSuccess, but the remaining packages are
            // still tried.
            String command = "pm enable " + packageName;
            boolean success = runShellCommand(command, logOutput);
            if (!success) {
                allSuccess = false;
            }
        }

        // Clear the backup preference Set
        prefs.edit().remove(KEY_BACKUP_DISABLED).apply();
        // The stored set is removed even when some enables failed, so on a later call those
        // packages are covered only by the catalog sweep.
        return allSuccess;
    }

    // Helper to run an individual shell command with log recording
    private static boolean runShellCommand(String command, StringBuilder logOutput) {
        // Success means the process exited with code 0. Any exception from exec, from reading or
        // from waitFor returns false, and it is logged when logOutput is non-null. The process is
        // destroyed at the end, which also closes its streams.
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Only standard output is read, and it is read fully before waitFor, so the call
            // blocks until the command finishes; standard error is not added to the log.
            while ((line = reader.readLine()) != null) {
                if (logOutput != null) {
                    logOutput.append(line).append("\n");
                }
            }
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Exception e) {
            if (logOutput != null) {
                logOutput.append("Error executing '").append(command).append("': ").append(e.getMessage()).append("\n");
            }
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
