package com.custom.tvcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A1 and A2: the redirect from the stock launchers and the HOME key, as Android's binding drives the service. */
@RunWith(RobolectricTestRunner.class)
public class TvHomeAccessibilityServiceTest {

    private static final String AMAZON = "com.amazon.tv.launcher";
    private static final String GOOGLE = "com.google.android.apps.tv.launcherx";

    private TvHomeAccessibilityService service;

    @Before
    public void setUp() {
        service = Robolectric.setupService(TvHomeAccessibilityService.class);
        service.onServiceConnected();
        TvDevice.idle(1000);
    }

    private void window(String pkg, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
    }

    private static void assertStartedHome(Intent started) {
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, started.getFlags() & flags);
    }

    @Test
    public void stockLaunchersRedirectHomeAfterTheirDelays() {
        window(AMAZON, AMAZON + ".ui.HomeActivity");
        TvDevice.idle(49);
        assertNull(TvDevice.lastStarted());
        TvDevice.idle(1);
        assertStartedHome(TvDevice.lastStarted());

        TvDevice.idle(1000);
        window(GOOGLE, GOOGLE + ".MainActivity");
        TvDevice.idle(399);
        assertNull(TvDevice.lastStarted());
        TvDevice.idle(1);
        assertStartedHome(TvDevice.lastStarted());
    }

    @Test
    public void otherWindowsCancelAPendingRedirect() {
        String[] cancels = {AMAZON + ".ui.PageActivity", AMAZON + ".ui.MainSettingsActivity",
                "com.amazon.tv.settings.v2.hud.HudActivity", "com.netflix.ninja.MainActivity"};
        for (String className : cancels) {
            window(AMAZON, AMAZON + ".ui.HomeActivity");
            window(className.startsWith(AMAZON) ? AMAZON : className.substring(0, className.lastIndexOf('.')), className);
            TvDevice.idle(1000);
            assertNull(className, TvDevice.lastStarted());
        }
        window(GOOGLE, null);
        service.onInterrupt();
        TvDevice.idle(1000);
        assertNull(TvDevice.lastStarted());
    }

    @Test
    public void redirectsLaunchAtMostOncePer300Ms() {
        window(AMAZON, AMAZON + ".ui.HomeActivity");
        TvDevice.idle(50);
        assertStartedHome(TvDevice.lastStarted());
        window(AMAZON, AMAZON + ".ui.HomeActivity");
        TvDevice.idle(250);
        assertNull(TvDevice.lastStarted());
    }

    @Test
    public void homeKeyIsConsumedAndStartsHomeOnRelease() {
        window(GOOGLE, GOOGLE + ".MainActivity");
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertNull(TvDevice.lastStarted());
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)));
        assertStartedHome(TvDevice.lastStarted());
        TvDevice.idle(1000);
        assertNull(TvDevice.lastStarted());
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
