/*
 * Drives the Fire TV debloater on a simulated Amazon build whose package changes succeed. It
 * checks the catalog rows, the three selection presets, apply, restore, and the entry point from
 * the cleaner screen. fireTv() and the package constants are shared with the refused-command test.
 * The row helpers read straight from the list adapter: row() finds a package's index, item() its
 * DebloatItem, and rowTexts() and marks() the texts of a freshly built row view. open() must run
 * before any row helper, since it sets screen and list.
 */
package com.custom.tvcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The Fire TV debloater (jobs M7, F1–F4) on a Fire TV whose `pm` allows the changes (stubs/pm). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class FireTvDebloatTest {

    /**
     * Catalog package names used across both debloater tests; fireTv() installs neither SALE nor
     * LIVE_TV.
     */
    static final String ADS = "com.amazon.advertising.firetv";
    static final String SALE = "com.amazon.device.sale.service";
    static final String NEWS = "com.amazon.cardinal";
    static final String LIVE_TV = "com.amazon.tv.livetv";
    static final String SCREENSAVER = "com.amazon.vizzini";
    static final String SETTINGS = "com.amazon.tv.settings";

    private View screen;
    private ListView list;

    /** A Fire TV with an ad service, the news app, a disabled screensaver and its settings installed. */
    static void fireTv() {
        // These build values make the app take its Fire TV branches, as the launch test from the
        // cleaner screen shows.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setBrand("Amazon");
        ShadowBuild.setModel("AFTKA");
        TvDevice.installApp(ADS, "Ads", true);
        TvDevice.installApp(NEWS, "News", true);
        // The returned info has its enabled flag cleared, so the screensaver row reports Disabled.
        TvDevice.installApp(SCREENSAVER, "Screensaver", true).enabled = false;
        TvDevice.installApp(SETTINGS, "Settings", true);
    }

    @Before
    public void setUp() {
        fireTv();
    }

    /**
     * Builds and resumes the activity, then waits until the adapter has rows. The controller is
     * returned so a test can drive the lifecycle afterwards.
     */
    private ActivityController<FireTvDebloatActivity> open() {
        ActivityController<FireTvDebloatActivity> controller = Robolectric.buildActivity(FireTvDebloatActivity.class).setup();
        screen = controller.get().getWindow().getDecorView();
        list = TvDevice.find(screen, ListView.class);
        TvDevice.until(() -> list.getAdapter().getCount() > 0);
        return controller;
    }

    /**
     * Searches linearly by package name. A package with no row fails the test, with the package
     * name as the message.
     */
    private int row(String pkg) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item(i).packageName.equals(pkg)) return i;
        }
        throw new AssertionError(pkg);
    }

    private FireTvDebloatManager.DebloatItem item(int i) {
        return (FireTvDebloatManager.DebloatItem) list.getAdapter().getItem(i);
    }

    /**
     * Passing no convertView builds a new row view, so its texts reflect the item's state at the
     * moment of the call.
     */
    private List<String> rowTexts(String pkg) {
        return TvDevice.texts(list.getAdapter().getView(row(pkg), null, list));
    }

    /** The check mark, tier and status of a row. */
    private List<String> marks(String pkg) {
        List<String> texts = rowTexts(pkg);
        // Indexes 0, 3 and 4 pick the check mark, tier and status. Indexes 1 and 2 hold the title
        // and description, as listsCatalogWithTierStatusAndSafePreset shows.
        return Arrays.asList(texts.get(0), texts.get(3), texts.get(4));
    }

    private boolean selected(String pkg) {
        return item(row(pkg)).isSelected;
    }

    private Set<String> backups() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("firetv_debloat_prefs", Context.MODE_PRIVATE)
                .getStringSet("backup_disabled_packages", Collections.emptySet());
    }

    /**
     * Only opens the dialog and asserts it is showing. Accepting it is left to the test, unlike
     * the helper in the refused-command test.
     */
    private AlertDialog confirm(String button) {
        TvDevice.text(screen, button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void waitForToast(String text) {
        TvDevice.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cleanerOpensDebloaterOnFireTv() {
        // The cleaner screen offers the debloater button on this Amazon build. The check reads the
        // class of the last started intent.
        View cleaner = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        TvDevice.text(cleaner, "🛡 Fire Debloater").performClick();
        assertEquals(FireTvDebloatActivity.class.getName(), TvDevice.lastStarted().getComponent().getClassName());
    }

    @Test
    public void listsCatalogWithTierStatusAndSafePreset() {
        open();
        assertEquals(Arrays.asList("[✔]", "Fire TV Ad Service (" + ADS + ")",
                "Home screen promo banners and sponsored video ad delivery", "SAFE", "● Active"), rowTexts(ADS));
        // A catalog package absent from the device still gets a row: unchecked, with Not Installed
        // as its status.
        assertEquals(Arrays.asList("[ ]", "SAFE", "Not Installed"), marks(SALE));
        assertEquals(Arrays.asList("[ ]", "CAUTION", "● Disabled"), marks(SCREENSAVER));
        // A never-touch row shows a lock where other rows show a check box.
        assertEquals(Arrays.asList("🔒", "NEVER TOUCH", "● Active"), marks(SETTINGS));
    }

    @Test
    public void presetsAndRowClicksSetSelection() {
        open();
        // Each preset replaces the selection rather than adding to it. Max Debloat drops LIVE_TV,
        // which Recommended had selected, and the Safe Preset then drops NEWS and SCREENSAVER
        // again.
        TvDevice.text(screen, "✨ Recommended").performClick();
        assertEquals("Recommended Preset: Safe + Live TV & News", ShadowToast.getTextOfLatestToast());
        assertTrue(selected(ADS) && selected(NEWS) && selected(LIVE_TV));
        assertFalse(selected(SALE) || selected(SCREENSAVER) || selected(SETTINGS));

        TvDevice.text(screen, "⚡ Max Debloat").performClick();
        assertTrue(selected(ADS) && selected(NEWS) && selected(SCREENSAVER));
        assertFalse(selected(SALE) || selected(LIVE_TV) || selected(SETTINGS));

        TvDevice.text(screen, "🟢 Safe Preset").performClick();
        assertTrue(selected(ADS));
        assertFalse(selected(NEWS) || selected(SCREENSAVER) || selected(SETTINGS));

        View ads = list.getAdapter().getView(row(ADS), null, list);
        // The click toggles the item, and the same view redraws its mark without being rebuilt.
        ads.performClick();
        assertFalse(selected(ADS));
        assertEquals("[ ]", TvDevice.texts(ads).get(0));
        // A never-touch row refuses the toggle with a toast and stays unselected.
        list.getAdapter().getView(row(SETTINGS), null, list).performClick();
        assertEquals("Protected system service. Cannot be toggled.", ShadowToast.getTextOfLatestToast());
        assertFalse(selected(SETTINGS));
    }

    @Test
    public void applyDisablesSelectedInstalledPackagesAndKeepsEarlierBackups() {
        RuntimeEnvironment.getApplication().getSharedPreferences("firetv_debloat_prefs", Context.MODE_PRIVATE).edit()
                .putStringSet("backup_disabled_packages", Collections.singleton("com.earlier")).commit();
        open();
        // ADS starts selected under the default preset. Clicking it leaves nothing to disable, so
        // Apply only toasts and opens no dialog.
        list.getAdapter().getView(row(ADS), null, list).performClick();
        TvDevice.text(screen, "✔ Apply Changes").performClick();
        assertEquals("No new packages selected to disable.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Max Debloat plus a click on SALE selects ADS, NEWS, SCREENSAVER and SALE. The dialog
        // counts and lists only ADS and NEWS, leaving out SCREENSAVER, which is already disabled,
        // and SALE, which is not installed.
        TvDevice.text(screen, "⚡ Max Debloat").performClick();
        list.getAdapter().getView(row(SALE), null, list).performClick();
        AlertDialog dialog = confirm("✔ Apply Changes");
        assertEquals("Confirm Debloat (2 packages)", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message.contains("• Fire TV Ad Service (" + ADS + ")\n• Amazon News App (" + NEWS + ")\n\n"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Debloat applied successfully!");
        // The backup set keeps com.earlier and gains ADS, NEWS and SCREENSAVER, even though the
        // dialog named only two packages.
        assertEquals(new HashSet<>(Arrays.asList("com.earlier", ADS, NEWS, SCREENSAVER)), backups());
        // After the apply, the selection settles back to one where ADS is selected and NEWS is
        // not.
        TvDevice.until(() -> selected(ADS) && !selected(NEWS));
    }

    @Test
    public void restoreAllEnablesEverythingAndClearsBackups() {
        RuntimeEnvironment.getApplication().getSharedPreferences("firetv_debloat_prefs", Context.MODE_PRIVATE).edit()
                .putStringSet("backup_disabled_packages", Collections.singleton(ADS)).commit();
        open();
        // Restore asks for confirmation even with a single backed-up package.
        AlertDialog dialog = confirm("↺ Restore All");
        assertEquals("Restore All Packages?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TvDevice.idle(10);
        waitForToast("All packages restored!");
        assertTrue(backups().isEmpty());
    }

    @Test
    public void applyFinishingAfterTheUserLeftStillReports() {
        // Destroying the activity right after confirming must not lose the result. The success
        // toast still appears, and ADS still reaches the backup set.
        ActivityController<FireTvDebloatActivity> controller = open();
        confirm("✔ Apply Changes").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TvDevice.idle(10);
        controller.pause().stop().destroy();
        waitForToast("Debloat applied successfully!");
        TvDevice.idle(100);
        assertTrue(backups().contains(ADS));
    }
}
