/*
 * Checks the launcher's Fire TV branches on a build reporting an Amazon AFTKA device, where the
 * Settings, network and Default Home pills take Fire TV routes. setUp sets the build values,
 * installs one app and opens the home screen, waiting until the grid shows a tile. Each test then
 * finds its pill by text and reads the started intent or the latest dialog.
 */
package com.custom.tvcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** The home screen's Fire TV branches: Settings, Wi-Fi and Default Home (jobs L4, L5, L7). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LauncherFireTvTest {

    private View screen;

    @Before
    public void setUp() {
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setBrand("Amazon");
        ShadowBuild.setModel("AFTKA");
        TvDevice.installApp("com.netflix.ninja", "Netflix", true);
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        screen = home.getWindow().getDecorView();
        GridView grid = TvDevice.find(screen, GridView.class);
        TvDevice.until(() -> grid.getChildCount() > 0);
    }

    @Test
    public void settingsPillTriesFireTvScreensFirst() {
        TextView pill = TvDevice.text(screen, "⚙ Settings");
        pill.performClick();
        // Before activity checks are turned on, the first Fire TV settings screen is started even
        // though nothing registers it.
        assertEquals("com.amazon.tv.launcher.ui.MainSettingsActivity", TvDevice.lastStarted().getComponent().getClassName());

        // Once unresolved starts fail, the pill falls through to the settings HUD activity
        // registered here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName hud = new ComponentName("com.amazon.tv.settings.v2", "com.amazon.tv.settings.v2.hud.HudActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(hud);
        pill.performClick();
        assertEquals(hud, TvDevice.lastStarted().getComponent());

        pill.performLongClick();
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // On this build the about dialog names Fire OS 8 and the Amazon model in place of Google
        // TV.
        assertTrue(shadowOf(about).getMessage().toString().startsWith("Platform: Fire OS 8 (Android 15)\nDevice: Amazon AFTKA"));
    }

    @Test
    public void networkPillLongPressOpensFireTvNetworkScreen() {
        // A long press targets the Fire TV network activity rather than the generic Wi-Fi settings
        // action.
        TvDevice.text(screen, "📶").performLongClick();
        assertEquals("com.amazon.tv.settings.v2.tv.network.NetworkActivity",
                TvDevice.lastStarted().getComponent().getClassName());
    }

    @Test
    public void defaultHomePillShowsSetupDialogThatOpensAccessibility() {
        // On Fire TV the pill first shows a setup dialog. Only its positive button opens
        // accessibility settings.
        TvDevice.text(screen, "⚠ Set Default").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fire TV Home Button Setup (Fire OS 8 (Android 15))", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TvDevice.idle(10);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, TvDevice.lastStarted().getAction());
    }
}
