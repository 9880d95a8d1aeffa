/*
 * Runs the Fire TV debloater with every `pm` command failing and checks the error path. Each test
 * presses a button and accepts its confirmation. It then expects either an ADB permission dialog
 * carrying the command log, or no dialog at all once the activity is gone. setUp seeds the
 * preferences backup set with one earlier package before the activity is built, so the tests can
 * see whether a failed run keeps or clears that set. confirm must come before adbDialog, because
 * the error dialog only replaces the confirmation as the latest AlertDialog later on.
 */
package com.custom.tvcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/**
 * The debloater on a Fire TV that refuses the app its `pm` command (jobs F3, F4): surefire runs this
 * class alone, with no pm on the PATH.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class FireTvDebloatRefusedTest {

    private Context context;
    private ActivityController<FireTvDebloatActivity> controller;
    private View screen;

    @Before
    public void setUp() {
        // Reuses the Amazon build values and installed apps from FireTvDebloatTest, so both
        // classes see the same catalog.
        FireTvDebloatTest.fireTv();
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the seeded backup set is stored before the activity is
        // built below.
        context.getSharedPreferences("firetv_debloat_prefs", Context.MODE_PRIVATE).edit()
                .putStringSet("backup_disabled_packages", Collections.singleton("com.earlier")).commit();
        controller = Robolectric.buildActivity(FireTvDebloatActivity.class).setup();
        screen = controller.get().getWindow().getDecorView();
        ListView list = TvDevice.find(screen, ListView.class);
        // The list fills after setup returns, so the tests wait for at least one row before
        // pressing any button.
        TvDevice.until(() -> list.getAdapter().getCount() > 0);
    }

    private AlertDialog adbDialog() {
        // String.valueOf turns a null title into the text "null" rather than throwing, so the wait
        // keeps polling while the confirmation is still the latest dialog.
        TvDevice.until(() -> "ADB Permission Required".equals(
                String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the button, accepts the confirmation it opens, then calls TvDevice.idle(10) so the
     * command run can begin. The confirmation is returned so a test can later compare it with the
     * latest dialog.
     */
    private AlertDialog confirm(String button) {
        TvDevice.text(screen, button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TvDevice.idle(10);
        return dialog;
    }

    @Test
    public void failedApplyShowsLogAndCopiesAdbCommands() {
        confirm("✔ Apply Changes");
        AlertDialog dialog = adbDialog();
        // The log quotes the exact failing command, so the check pins both the "Log detail" prefix
        // and the disable-user command for the ad package.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(
                "Log detail:\nError executing 'pm disable-user --user 0 " + FireTvDebloatTest.ADS + "'"));
        // A failed apply must leave the earlier backup set exactly as seeded, without the package
        // it could not disable.
        assertEquals(Collections.singleton("com.earlier"), context.getSharedPreferences("firetv_debloat_prefs",
                Context.MODE_PRIVATE).getStringSet("backup_disabled_packages", null));

        // The positive button copies the commands. Each command is prefixed with "adb shell" and
        // ends in a newline, so with one selected package the clip is a single line.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TvDevice.idle(10);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("adb shell pm disable-user --user 0 " + FireTvDebloatTest.ADS + "\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void failedRestoreCoversBackupsAndCatalogAndClearsBackups() {
        // Restore covers the backed-up package and the catalog entries. SALE is enabled although
        // fireTv() never installs it, while SETTINGS, the never-touch entry, is left out.
        confirm("↺ Restore All");
        String log = shadowOf(adbDialog()).getMessage().toString();
        assertTrue(log.contains("'pm enable com.earlier'"));
        assertTrue(log.contains("'pm enable " + FireTvDebloatTest.NEWS + "'"));
        assertTrue(log.contains("'pm enable " + FireTvDebloatTest.SALE + "'"));
        assertFalse(log.contains("'pm enable " + FireTvDebloatTest.SETTINGS + "'"));
        // Unlike a failed apply, a failed restore still empties the backup set.
        assertTrue(context.getSharedPreferences("firetv_debloat_prefs", Context.MODE_PRIVATE)
                .getStringSet("backup_disabled_packages", Collections.emptySet()).isEmpty());
    }

    @Test
    public void failureAfterTheUserLeftShowsNoDialog() throws InterruptedException {
        AlertDialog confirmDialog = confirm("↺ Restore All");
        // The activity is destroyed right after the confirmation, before the background restore
        // can report.
        controller.pause().stop().destroy();
        // An empty backup set marks that the restore has finished its work.
        TvDevice.until(() -> context.getSharedPreferences("firetv_debloat_prefs", Context.MODE_PRIVATE)
                .getStringSet("backup_disabled_packages", Collections.emptySet()).isEmpty());
        // Real time and looper time let any late result post. The latest dialog must still be the
        // confirmation, meaning no error dialog was opened for the destroyed activity.
        Thread.sleep(200);
        TvDevice.idle(100);
        assertEquals(confirmDialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
