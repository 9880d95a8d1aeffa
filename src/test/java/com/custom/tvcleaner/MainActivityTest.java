package com.custom.tvcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The cleaner (jobs M1–M6, and M7's absence off a Fire TV). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = MainActivityTest.UidTraffic.class)
public class MainActivityTest {

    /** Per-app received bytes, which ShadowTrafficStats has no setter for. */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        static final Map<Integer, Long> RX = new HashMap<>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return RX.getOrDefault(uid, -1L);
        }
    }

    private ActivityController<MainActivity> controller;
    private View screen;
    private ListView list;
    private TextView status;

    @Before
    public void setUp() {
        install("com.alpha", "Alpha", 10001, 0, 1024 * 1024);
        install("com.bravo", "bravo", 10002, 0, 5L * 1024 * 1024);
        install("com.sys", "System One", 10003, ApplicationInfo.FLAG_SYSTEM, 9L * 1024 * 1024);
        install("com.upd", "Updated", 10004, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, 0);
        install("com.stop", "Stopped", 10005, ApplicationInfo.FLAG_STOPPED, 0);
        install("com.off", "Off", 10006, 0, 0).enabled = false;
    }

    private static ApplicationInfo install(String pkg, String label, int uid, int flags, long rx) {
        ApplicationInfo app = TvDevice.installApp(pkg, label, true);
        app.uid = uid;
        app.flags |= flags;
        UidTraffic.RX.put(uid, rx);
        return app;
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get().getWindow().getDecorView();
        list = TvDevice.find(screen, ListView.class);
        TvDevice.until(() -> TvDevice.text(screen, "Active Apps") != null);
        status = TvDevice.text(screen, "Active Apps");
    }

    private List<String> rows() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((MainActivity.AppItem) list.getAdapter().getItem(i)).label);
        }
        return labels;
    }

    private void click(String label) {
        TvDevice.text(screen, label).performClick();
    }

    private void back() {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private void returnToScreen() {
        controller.pause().resume();
    }

    @Test
    public void listsRunningUserAppsWithCountsAndReadouts() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2048L * 1024 * 1024;
        memory.availMem = 512L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(memory);
        ShadowTrafficStats.setTotalRxBytes(100);
        open();
        assertEquals("Active Apps: 4 (User: 2 | System: 2) — Showing: 2 | Click app to Force Stop", status.getText().toString());
        assertEquals(Arrays.asList("Alpha", "bravo"), rows());
        View row = list.getAdapter().getView(1, null, list);
        List<String> texts = TvDevice.texts(row);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("bravo", "com.bravo", "USER", "⬇ 5.0 MB", "Force Stop >")));
        assertTrue(TvDevice.texts(screen).contains("Free RAM: 512 MB / Total: 2048 MB (75% Used)"));

        TvDevice.idle(2000);
        ShadowTrafficStats.setTotalRxBytes(100 + 3 * 1024 * 1024);
        TvDevice.idle(2000);
        assertTrue(TvDevice.texts(screen).toString(), TvDevice.texts(screen).contains("Down: 1.50 MB/s | Up: 0.0 KB/s"));
        assertNull(TvDevice.text(screen, "🛡 Fire Debloater"));
    }

    @Test
    public void togglesRefilterAndResortWithoutRescan() {
        open();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.alpha");
        click("System: OFF");
        assertEquals("Active Apps: 4 (User: 2 | System: 2) — Showing: 4 | Click app to Force Stop", status.getText().toString());
        assertEquals(Arrays.asList("Alpha", "bravo", "System One", "Updated"), rows());
        assertTrue(TvDevice.texts(list.getAdapter().getView(2, null, list)).contains("SYSTEM"));

        click("Sort: Name");
        assertEquals(Arrays.asList("System One", "bravo", "Alpha", "Updated"), rows());
        click("System Apps: ON");
        assertEquals(Arrays.asList("bravo", "Alpha"), rows());
        click("Sort: Data Used");
        assertEquals(Arrays.asList("Alpha", "bravo"), rows());
    }

    @Test
    public void boostRamKillsShownAppsThenRescans() {
        open();
        install("com.charlie", "Charlie", 10007, 0, 0);
        click("⚡ Boost RAM");
        assertEquals("Soft Boost: Killed background processes for 2 apps", ShadowToast.getTextOfLatestToast());
        TvDevice.until(() -> rows().size() == 3);
        assertEquals(Arrays.asList("Alpha", "bravo", "Charlie"), rows());
    }

    @Test
    public void forceStopQueueOpensAppInfoForEachShownAppInTurn() {
        open();
        click("⛔ Force Stop Queue");
        assertTrue(status.getText().toString().startsWith("QUEUE ACTIVE (1/2): [Alpha] -> Click 'Force Stop'"));
        Intent first = TvDevice.lastStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, first.getAction());
        assertEquals("package:com.alpha", first.getDataString());

        returnToScreen();
        TvDevice.until(() -> status.getText().toString().startsWith("QUEUE ACTIVE (2/2): [bravo]"));
        assertEquals("package:com.bravo", TvDevice.lastStarted().getDataString());

        returnToScreen();
        TvDevice.until(() -> status.getText().toString().startsWith("Batch"));
        assertEquals("Batch Force-Stop Queue Complete! All active apps processed.", status.getText().toString());
        assertEquals("Batch Force Stop Queue Completed", ShadowToast.getTextOfLatestToast());
        assertNull(TvDevice.lastStarted());
    }

    @Test
    public void queueCancelsOnBackTwiceWithinTwoSecondsAndRefusesEmptyList() {
        open();
        TvDevice.idle(2500);
        click("⛔ Force Stop Queue");
        back();
        assertEquals("Press BACK again to exit Batch Queue", ShadowToast.getTextOfLatestToast());
        TvDevice.idle(2100);
        back();
        assertEquals("Press BACK again to exit Batch Queue", ShadowToast.getTextOfLatestToast());
        TvDevice.idle(1000);
        back();
        assertEquals("Batch Force Stop cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("Batch Force-Stop Queue cancelled by user.", status.getText().toString());
        TvDevice.lastStarted();
        returnToScreen();
        TvDevice.until(() -> status.getText().toString().startsWith("Active Apps"));
        assertNull(TvDevice.lastStarted());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.alpha");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.bravo");
        click("🔄 Refresh");
        TvDevice.until(() -> rows().isEmpty());
        click("⛔ Force Stop Queue");
        assertEquals("No active apps in current filter to close", ShadowToast.getTextOfLatestToast());
        assertNull(TvDevice.lastStarted());
    }

    @Test
    public void clickingRowOpensAppInfoAndEndsQueue() {
        open();
        click("⛔ Force Stop Queue");
        TvDevice.lastStarted();
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("package:com.bravo", TvDevice.lastStarted().getDataString());
        returnToScreen();
        TvDevice.until(() -> status.getText().toString().startsWith("Active Apps"));
        assertNull(TvDevice.lastStarted());
    }

    @Test
    public void homeLauncherButtonAndRefresh() {
        open();
        click("[Home Launcher]");
        assertEquals(LauncherActivity.class.getName(), TvDevice.lastStarted().getComponent().getClassName());
        install("com.charlie", "Charlie", 10007, 0, 0);
        click("🔄 Refresh");
        TvDevice.until(() -> rows().size() == 3);
        assertEquals("Charlie", rows().get(2));
    }
}
