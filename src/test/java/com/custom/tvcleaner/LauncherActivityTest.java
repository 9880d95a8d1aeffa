/*
 * Exercises the launcher home screen on a build that is not a Fire TV. It covers the sorted app
 * grid with its trailing add tile, the RAM, network, default-home, deep-clean and settings pills,
 * the per-tile menu, and D-pad focus movement. Each test installs apps and seeds preferences
 * first, then calls open(), which builds the activity and waits for grid children, so catalog
 * changes must come before open. Launcher state lives in tv_clean_launcher_prefs: hidden_packages
 * holds a package set and custom_order a comma-separated package list, and tests read both back to
 * check what was saved.
 */
package com.custom.tvcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The home screen (jobs L1–L10) on a device that is not a Fire TV. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LauncherActivityTest {

    private Context context;
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity home;
    private View screen;
    private GridView grid;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Waits on grid children rather than adapter items, because the tests click child views
     * directly.
     */
    private void open() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        home = controller.get();
        screen = home.getWindow().getDecorView();
        grid = TvDevice.find(screen, GridView.class);
        TvDevice.until(() -> grid.getChildCount() > 0);
    }

    /**
     * Labels come from the adapter items, so the list includes every entry whether or not it is
     * laid out as a child.
     */
    private List<String> tiles() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(((LauncherActivity.TvApp) grid.getAdapter().getItem(i)).label);
        }
        return labels;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("tv_clean_launcher_prefs", Context.MODE_PRIVATE);
    }

    private ShadowPackageManager device() {
        return shadowOf(context.getPackageManager());
    }

    private AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * Sends the key to whichever view holds focus, failing if none does, then idles 50 so the
     * focus change can take effect before the test checks it.
     */
    private void press(int keyCode) {
        View focused = screen.findFocus();
        assertNotNull(focused);
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        TvDevice.idle(50);
    }

    @Test
    public void showsClockPillsAndSortedAppGrid() {
        TvDevice.installApp("com.beta", "Beta", true);
        TvDevice.installApp("com.alpha", "alpha", false);
        open();
        // Sorting ignores case, so lower-case "alpha" comes before "Beta", and the add tile comes
        // last.
        assertEquals(Arrays.asList("alpha", "Beta", "+ Add App"), tiles());
        for (String text : new String[]{"⚡ RAM:", "📶", "⚠ Set Default", "⛔ Deep Clean", "⚙ Settings", "APPS & STREAMING"}) {
            assertNotNull(text, TvDevice.text(screen, text));
        }
        // The grid is five tiles wide. The D-pad test relies on this width for its row wrapping.
        assertEquals(5, grid.getNumColumns());
        // Also reads the first rendered child, so the adapter order is confirmed on the tiles
        // themselves.
        assertEquals("alpha", ((TextView) TvDevice.find(grid.getChildAt(0), TextView.class)).getText().toString());
    }

    @Test
    public void catalogTakesOtherLaunchableAppsAndAppliesHiddenSetAndSavedOrder() {
        TvDevice.installApp("com.delta", "Delta", true);
        TvDevice.installApp("com.charlie", "Charlie", false);
        TvDevice.installApp("com.bravo", "Bravo", true);
        // Apps with an info category count as launchable too. com.off is disabled, so it is left
        // out.
        TvDevice.installApp("com.echo", "echo", Intent.CATEGORY_INFO);
        TvDevice.installApp("com.off", "Off", Intent.CATEGORY_INFO).enabled = false;
        TvDevice.installApp("com.alpha", "Alpha", true);
        prefs().edit()
                .putStringSet("hidden_packages", new HashSet<>(Collections.singletonList("com.charlie")))
                .putString("custom_order", "com.delta,com.gone,com.bravo")
                .commit();
        open();
        // Saved order first, then unknown apps by label; hidden, disabled and own package left out.
        assertEquals(Arrays.asList("Delta", "Bravo", "Alpha", "echo", "+ Add App"), tiles());
    }

    @Test
    public void clickingTileLaunchesAppAndFailedLaunchToasts() {
        TvDevice.installApp("com.netflix.ninja", "Netflix", true);
        TvDevice.installApp("org.videolan.vlc", "VLC", true);
        open();
        // Tiles sort by label, so child 0 is Netflix and child 1 is VLC.
        grid.getChildAt(0).performClick();
        assertEquals("com.netflix.ninja", TvDevice.lastStarted().getComponent().getPackageName());

        // With activity checks on, starting an activity that no longer resolves throws. Removing
        // VLC makes its launch fail, and the launcher reports that failure as a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        device().removePackage("org.videolan.vlc");
        grid.getChildAt(1).performClick();
        assertEquals("Failed to launch VLC", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ramPillShowsMemoryAndQuickCleansRunningApps() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 2048 MB total and 512 MB free: used is (2048 − 512) / 2048 = 75%, and the free amount is
        // shown in MB.
        info.totalMem = 2048L * 1024 * 1024;
        info.availMem = 512L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(info);
        TvDevice.installApp("com.one", "One", true);
        TvDevice.installApp("com.two", "Two", true);
        // Stopped and disabled apps must not be counted by quick clean; the loop below applies the
        // same rule.
        TvDevice.installApp("com.stopped", "Stopped", true).flags |= ApplicationInfo.FLAG_STOPPED;
        TvDevice.installApp("com.disabled", "Disabled", true).enabled = false;
        open();
        TextView ram = TvDevice.text(screen, "⚡ RAM:");
        assertEquals("⚡ RAM: 512 MB Free (75% Used)", ram.getText().toString());

        // Counts the expected apps as every installed app other than this one that is neither
        // stopped nor disabled. The device may list more apps than the two added here, so the
        // bound is at least 2.
        int running = 0;
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            boolean stopped = (app.flags & ApplicationInfo.FLAG_STOPPED) != 0;
            if (!app.packageName.equals(context.getPackageName()) && !stopped && app.enabled) running++;
        }
        ram.performClick();
        assertEquals("Quick Clean: Freed background processes for " + running + " apps", ShadowToast.getTextOfLatestToast());
        assertTrue(running >= 2);

        // With a zero total, the percentage shows as 0 rather than failing. Pausing and resuming
        // triggers a fresh memory reading.
        info.totalMem = 0;
        info.availMem = 0;
        shadowOf(am).setMemoryInfo(info);
        controller.pause().resume();
        assertEquals("⚡ RAM: 0 MB Free (0% Used)", ram.getText().toString());
    }

    @Test
    public void networkPillCyclesModesWithFallbacksAndOpensWifiSettings() {
        TvDevice.installApp("com.one", "One", true);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Both counters start at 1000 bytes. The 2000 ms idles give the pill time between samples.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        open();
        TextView pill = TvDevice.text(screen, "📶");
        TvDevice.idle(2000);
        // Receiving 3 MB in one 2000 ms wait gives 3 / 2 = 1.5 MB/s, and the unchanged send
        // counter shows 0 KB/s.
        ShadowTrafficStats.setTotalRxBytes(1000 + 3 * 1024 * 1024);
        TvDevice.idle(2000);
        // Mode 0 without a link speed shows both rates.
        assertEquals("📶 ⬇ 1.5 MB/s · ⬆ 0 KB/s", pill.getText().toString());

        // Once a link speed is known, mode 0 switches from both rates to link speed plus download
        // rate. The quoted SSID is set now for the name mode checked later.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(info).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(info);
        // A falling counter is clamped to zero.
        ShadowTrafficStats.setTotalRxBytes(0);
        TvDevice.idle(2000);
        assertEquals("📶 72 Mbps · ⬇ 0 KB/s", pill.getText().toString());

        // Each click moves to the next mode and toasts its name. Mode 1 shows download and upload
        // separated by a bar.
        pill.performClick();
        assertEquals("Wi-Fi Mode: Real-Time Download & Upload Bandwidth", ShadowToast.getTextOfLatestToast());
        TvDevice.idle(2000);
        assertEquals("📶 ⬇ 0 KB/s | ⬆ 0 KB/s", pill.getText().toString());

        // The name mode strips the SSID's quotes. It falls back to "Wi-Fi:" plus the speed when
        // there is no SSID, and to "Network Active" when the speed is −1.
        pill.performClick();
        assertEquals("Wi-Fi Mode: Network Name & Link Speed (Hold for Wi-Fi Settings)", ShadowToast.getTextOfLatestToast());
        TvDevice.idle(2000);
        assertEquals("📶 Home · 72 Mbps", pill.getText().toString());
        WifiInfo unnamed = ShadowWifiInfo.newInstance();
        shadowOf(unnamed).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(unnamed);
        TvDevice.idle(2000);
        assertEquals("📶 Wi-Fi: 72 Mbps", pill.getText().toString());
        shadowOf(unnamed).setLinkSpeed(-1);
        TvDevice.idle(2000);
        assertEquals("📶 Network Active", pill.getText().toString());

        // A third click wraps back to the first mode, whose toast names link speed with live
        // download.
        pill.performClick();
        assertEquals("Wi-Fi Mode: Link Speed + Live Download", ShadowToast.getTextOfLatestToast());

        // On this build, a long press uses the standard Wi-Fi settings action.
        pill.performLongClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, TvDevice.lastStarted().getAction());
    }

    @Test
    public void defaultHomePillFollowsAccessibilityService() {
        TvDevice.installApp("com.one", "One", true);
        open();
        TextView pill = TvDevice.text(screen, "⚠ Set Default");
        // While the service is off, the pill sends the user to accessibility settings.
        pill.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, TvDevice.lastStarted().getAction());

        // The pill reads this secure setting for the app's accessibility service, and pausing then
        // resuming rereads it. Once the service is on, a click only toasts and starts no activity.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.custom.tvcleaner/com.custom.tvcleaner.TvHomeAccessibilityService");
        controller.pause().resume();
        assertEquals("✔ Default Home", pill.getText().toString());
        pill.performClick();
        assertEquals("TV Clean Home is active as your primary remote launcher!", ShadowToast.getTextOfLatestToast());
        assertNull(TvDevice.lastStarted());
    }

    @Test
    public void deepCleanPillOpensCleaner() {
        TvDevice.installApp("com.one", "One", true);
        open();
        TvDevice.text(screen, "⛔ Deep Clean").performClick();
        assertEquals(MainActivity.class.getName(), TvDevice.lastStarted().getComponent().getClassName());
    }

    @Test
    public void settingsPillOpensSettingsWithFallbacksAndAbout() {
        TvDevice.installApp("com.one", "One", true);
        open();
        TextView pill = TvDevice.text(screen, "⚙ Settings");
        pill.performClick();
        // The first click uses the plain Settings action, while activities are not yet checked.
        assertEquals(Settings.ACTION_SETTINGS, TvDevice.lastStarted().getAction());

        // With resolution checked and no settings activity registered, every attempt fails and the
        // pill toasts. Registering the Android TV settings component then gives the fallback a
        // target.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pill.performClick();
        assertEquals("Could not open Settings", ShadowToast.getTextOfLatestToast());
        ComponentName tvSettings = new ComponentName("com.android.tv.settings", "com.android.tv.settings.MainSettings");
        device().addActivityIfNotPresent(tvSettings);
        pill.performClick();
        assertEquals(tvSettings, TvDevice.lastStarted().getComponent());

        // A long press shows the about dialog, whose platform line names Google TV on this build.
        pill.performLongClick();
        AlertDialog about = latestDialog();
        assertEquals("TV Clean Home v1.2", shadowOf(about).getTitle().toString());
        assertTrue(shadowOf(about).getMessage().toString().startsWith(
                "Platform: Google TV / Android TV (Android 15)\nDevice: "));
    }

    @Test
    public void addTileManagesHiddenAppsAndLaunchesDirectly() {
        TvDevice.installApp("com.alpha", "Alpha", true);
        TvDevice.installApp("com.bravo", "Bravo", true);
        open();
        // With two apps installed, the add tile is child 2.
        grid.getChildAt(2).performClick();
        AlertDialog manage = latestDialog();
        assertEquals("Manage Home Apps (2 Installed)", shadowOf(manage).getTitle().toString());
        // The dialog's list is populated after an idle. Clicking its first row, Alpha, and
        // confirming hides that app.
        TvDevice.idle(10);
        manage.getListView().performItemClick(null, 0, 0);
        manage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TvDevice.until(() -> tiles().size() == 2);
        assertEquals(Arrays.asList("Bravo", "+ Add App"), tiles());
        // Hidden apps are stored as a package set under hidden_packages.
        assertEquals(Collections.singleton("com.alpha"), prefs().getStringSet("hidden_packages", null));

        // With Alpha hidden, the add tile is now child 1. Its neutral button opens a picker that
        // still lists Alpha, and picking an entry launches that app.
        grid.getChildAt(1).performClick();
        AlertDialog again = latestDialog();
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TvDevice.idle(10);
        AlertDialog picker = latestDialog();
        assertEquals(Arrays.asList("Alpha", "Bravo"), Arrays.asList(shadowOf(picker).getItems()).stream()
                .map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
        shadowOf(picker).clickOnItem(0);
        assertEquals("com.alpha", TvDevice.lastStarted().getComponent().getPackageName());
    }

    @Test
    public void addTileToastsBeforeAnyAppIsLoaded() {
        open();
        assertEquals(Collections.singletonList("+ Add App"), tiles());
        grid.getChildAt(0).performClick();
        assertEquals("Loading installed apps catalog...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tileMenuMovesHidesAndOpensAppInfo() {
        TvDevice.installApp("com.alpha", "Alpha", true);
        TvDevice.installApp("com.bravo", "Bravo", true);
        open();
        // The menu items are: 0 moves the tile earlier, 1 moves it later, 2 hides it, 3 opens app
        // info, and 4 launches the app. A move saves the full order into custom_order.
        grid.getChildAt(0).performLongClick();
        AlertDialog menu = latestDialog();
        assertEquals("Alpha", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(1);
        assertEquals(Arrays.asList("Bravo", "Alpha", "+ Add App"), tiles());
        assertEquals("com.bravo,com.alpha", prefs().getString("custom_order", null));
        TvDevice.idle(50);

        // The last app cannot move later and the first cannot move earlier; both attempts toast
        // and leave the order as it was.
        grid.getChildAt(1).performLongClick();
        shadowOf(latestDialog()).clickOnItem(1);
        assertEquals("Cannot move further in that direction", ShadowToast.getTextOfLatestToast());
        grid.getChildAt(0).performLongClick();
        shadowOf(latestDialog()).clickOnItem(0);
        assertEquals("Cannot move further in that direction", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Bravo", "Alpha", "+ Add App"), tiles());
        // The add tile has no menu, so the long click reports the event as unhandled.
        assertFalse(grid.getChildAt(2).performLongClick());

        // The MENU key opens the same tile menu, here for Bravo at index 0.
        grid.getChildAt(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(latestDialog()).clickOnItem(3);
        Intent details = TvDevice.lastStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.bravo", details.getDataString());

        grid.getChildAt(0).performLongClick();
        shadowOf(latestDialog()).clickOnItem(4);
        assertEquals("com.bravo", TvDevice.lastStarted().getComponent().getPackageName());

        grid.getChildAt(0).performLongClick();
        // Hiding drops the tile from the grid and adds the package to hidden_packages.
        shadowOf(latestDialog()).clickOnItem(2);
        TvDevice.until(() -> tiles().size() == 2);
        assertEquals(Arrays.asList("Alpha", "+ Add App"), tiles());
        assertTrue(prefs().getStringSet("hidden_packages", null).contains("com.bravo"));
    }

    @Test
    public void remoteNavigatesBetweenPillsAndWrapsRows() {
        // Seven apps plus the add tile fill one row of five and a second row of three, indexes
        // 0–7.
        for (String name : new String[]{"A", "B", "C", "D", "E", "F", "G"}) {
            TvDevice.installApp("com." + name.toLowerCase(), name, true);
        }
        open();
        TvDevice.idle(200);
        TextView ram = TvDevice.text(screen, "⚡ RAM:");
        ram.requestFocus();
        // Right from the RAM pill, dispatched through the activity, moves focus into the first
        // grid tile.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(grid.getChildAt(0), screen.findFocus());

        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(ram, screen.findFocus());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(grid.getChildAt(0), screen.findFocus());

        // Right from the last column wraps to the first tile of the next row, and Left wraps back.
        grid.getChildAt(4).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(grid.getChildAt(5), screen.findFocus());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(grid.getChildAt(4), screen.findFocus());

        grid.getChildAt(5).requestFocus();
        // Down from index 5, with no row below it, lands on index 7, the add tile that ends the
        // grid.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(grid.getChildAt(7), screen.findFocus());

        // Back on the home screen is absorbed, so the activity keeps running.
        home.onBackPressed();
        assertFalse(home.isFinishing());
    }
}
