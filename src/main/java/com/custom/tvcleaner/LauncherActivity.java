/*
 * Builds a TV home screen entirely in code: a clock, a row of focusable pill buttons (RAM, network
 * rate, default-home status, cleaner, settings) and a five-column grid of launchable apps.
 * loadInstalledApps collects the app catalog on a single background thread, removes hidden
 * packages, applies the saved order from SharedPreferences and posts both lists to the main
 * thread. There, appList feeds AppGridAdapter and allInstalledCatalog feeds the manage and
 * direct-launch dialogs. A Handler loop samples TrafficStats every two seconds; it is restarted in
 * onCreate and onResume and removed in onPause. Key listeners on the pills and tiles move D-pad
 * focus between the bar and the grid, and a trailing add tile opens app management.
 */
package com.custom.tvcleaner;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity shown as the home screen. Every view is created programmatically, so the view fields
 * below stay null until buildLauncherInterface has run.
 */
public class LauncherActivity extends Activity {

    // --- Theme Colors ---
    private static final int COLOR_BG = 0xFF0D0E12;
    /**
     * Tile colours: COLOR_CARD fills an unfocused tile, COLOR_CARD_FOCUSED fills the focused one,
     * and COLOR_BORDER outlines unfocused tiles. The primary and muted text colours serve the
     * clock, tile labels and grid header, and the two accents mark pill strokes, the date, the
     * plus icon and the tile focus border.
     */
    private static final int COLOR_CARD = 0xFF181920;
    private static final int COLOR_CARD_FOCUSED = 0xFF242038;
    private static final int COLOR_BORDER = 0xFF282A36;
    private static final int COLOR_TEXT_PRIMARY = 0xFFFFFFFF;
    private static final int COLOR_TEXT_MUTED = 0xFF8A8F9E;
    private static final int COLOR_ACCENT_TEAL = 0xFF03DAC5;
    private static final int COLOR_ACCENT_PURPLE = 0xFFBB86FC;

    // --- SharedPreferences Keys ---
    private static final String PREFS_LAUNCHER = "tv_clean_launcher_prefs";
    /**
     * Hidden packages are stored as a string set. The custom order is one comma-joined string of
     * package names; moveAppPosition writes it and loadInstalledApps reads it.
     */
    private static final String KEY_HIDDEN_PACKAGES = "hidden_packages";
    private static final String KEY_CUSTOM_ORDER = "custom_order";

    // --- Runtime Properties ---
    private final List<TvApp> appList = new ArrayList<>();
    /**
     * allInstalledCatalog holds every launchable app found, sorted by label and including hidden
     * ones. appList holds the visible subset in display order, followed by the add tile. Both
     * lists are replaced only on the main thread.
     */
    private final List<TvApp> allInstalledCatalog = new ArrayList<>();
    private AppGridAdapter gridAdapter;
    private GridView gridViewApps;
    /**
     * Executes the poll loop and every post from the loader thread on the UI thread, so views are
     * touched only there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs catalog loads one after another in submission order. Overlapping
     * calls from onCreate, onResume, hideApp and a dialog save therefore post their results in the
     * order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // --- Top Bar Pills ---
    private TextView tvRamPill;
    /**
     * Assigned in buildLauncherInterface; updateRamStatus, updateDefaultHomePill and
     * updateNetworkAndWifi check for null before writing to these pills.
     */
    private TextView tvWifiPill;
    private TextView btnDefaultPill;

    // --- Network Tracking ---
    private long lastRxBytes = 0;
    /**
     * These hold the byte counters and elapsedRealtime value of the previous sample. Each poll
     * computes rates from the difference and then overwrites all three.
     */
    private long lastTxBytes = 0;
    private long lastNetSampleTime = 0;
    /**
     * toggleWifiDisplayMode advances this value modulo 3, so it always stays in the range 0 to 2.
     */
    private int wifiDisplayMode = 0; // 0 = Link Speed + Download, 1 = Bandwidth, 2 = Network Name/Link Speed

    /**
     * Immutable grid entry. Real apps always carry a launch intent. The add tile is the only entry
     * created with isAddTile true and a null launchIntent, so click handlers test isAddTile before
     * launching.
     */
    public static class TvApp {
        public final String packageName;
        public final String label;
        public final Drawable icon;
        public final Intent launchIntent;
        public final boolean isAddTile;

        /**
         * Used for every real app and sets isAddTile to false.
         */
        public TvApp(String packageName, String label, Drawable icon, Intent launchIntent) {
            this(packageName, label, icon, launchIntent, false);
        }

        public TvApp(String packageName, String label, Drawable icon, Intent launchIntent, boolean isAddTile) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
            this.launchIntent = launchIntent;
            this.isAddTile = isAddTile;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: buildLauncherInterface assigns gridViewApps and the pill fields that
        // the following calls use.
        setContentView(buildLauncherInterface());
        gridAdapter = new AppGridAdapter();
        gridViewApps.setAdapter(gridAdapter);
        updateRamStatus();
        updateDefaultHomePill();
        // Returns at once; the catalog arrives later through a main-thread post. Until then
        // appList is empty and the grid shows nothing.
        loadInstalledApps();

        // Initialize TrafficStats sampler
        lastRxBytes = TrafficStats.getTotalRxBytes();
        // Seeds the baseline, so the first poll measures from this moment rather than from the
        // boot-time totals.
        lastTxBytes = TrafficStats.getTotalTxBytes();
        lastNetSampleTime = android.os.SystemClock.elapsedRealtime();
        // Removing any pending run before posting keeps exactly one poll loop queued. This matters
        // because onResume, which follows onCreate, posts the same runnable again.
        mainHandler.removeCallbacks(netPollRunnable);
        mainHandler.post(netPollRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes state on every return to the home screen, since RAM use, the accessibility
        // setting and installed apps may have changed in the meantime.
        updateRamStatus();
        updateDefaultHomePill();
        loadInstalledApps();

        // Reset and restart TrafficStats sampler
        lastRxBytes = TrafficStats.getTotalRxBytes();
        // A fresh baseline makes the first rate after returning cover only the new interval,
        // instead of averaging over the whole time the loop was stopped.
        lastTxBytes = TrafficStats.getTotalTxBytes();
        lastNetSampleTime = android.os.SystemClock.elapsedRealtime();
        mainHandler.removeCallbacks(netPollRunnable);
        mainHandler.post(netPollRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the poll loop while the activity is in the background; onResume restarts it.
        mainHandler.removeCallbacks(netPollRunnable);
    }

    /**
     * Runs on the main thread through mainHandler and reposts itself every 2000 ms until onPause
     * or onCreate removes it.
     */
    private final Runnable netPollRunnable = new Runnable() {
        @Override
        public void run() {
            updateNetworkAndWifi();
            mainHandler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loader thread from taking new work. A load that is already queued still runs,
        // and its result is posted to the main handler.
        executor.shutdown();
    }

    /**
     * The empty override swallows Back, so the Back key never finishes the home screen.
     */
    @Override
    public void onBackPressed() {
        // Suppress standard back button since this is the home launcher
    }

    /**
     * When no view holds focus, the first key-down press places focus and is consumed. Focus goes
     * to the first laid-out grid child if one exists, or to the RAM pill if the grid has no
     * children. In every other case the event passes through normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getCurrentFocus() == null && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (gridViewApps != null && gridViewApps.getChildCount() > 0) {
                View firstTile = gridViewApps.getChildAt(0);
                if (firstTile != null) {
                    firstTile.requestFocus();
                    return true;
                }
            } else if (tvRamPill != null) {
                tvRamPill.requestFocus();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Builds the catalog off the main thread in stages. It resolves leanback-launcher activities
     * and then plain launcher activities. It adds any other enabled installed app that has a
     * launch intent, sorts by label, drops hidden packages, applies the saved order and appends
     * the add tile. Finally it swaps both lists on the main thread.
     */
    private void loadInstalledApps() {
        executor.execute(() -> {
            PackageManager pm = getPackageManager();
            List<TvApp> fullCatalog = new ArrayList<>();
            // The same package often answers both intent queries; this set keeps only its first
            // ResolveInfo, which supplies the label and icon.
            Set<String> seenPackages = new HashSet<>();
            String ownPkg = getPackageName();

            // Query leanback-compatible Android TV streaming apps & legacy launchable apps
            Intent leanbackIntent = new Intent(Intent.ACTION_MAIN, null);
            // Leanback results are queried first and added to the combined list first, so a
            // package's leanback activity wins over its plain launcher activity.
            leanbackIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            List<ResolveInfo> leanbackApps = pm.queryIntentActivities(leanbackIntent, 0);

            Intent mobileLaunchIntent = new Intent(Intent.ACTION_MAIN, null);
            mobileLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> mobileApps = pm.queryIntentActivities(mobileLaunchIntent, 0);

            // Merge both lists to display ALL installed applications
            List<ResolveInfo> combinedApps = new ArrayList<>();
            // A null result from either query is skipped, so the other list is still used.
            if (leanbackApps != null) combinedApps.addAll(leanbackApps);
            if (mobileApps != null) combinedApps.addAll(mobileApps);

            for (ResolveInfo ri : combinedApps) {
                if (ri.activityInfo == null || ri.activityInfo.packageName == null) continue;
                String pkg = ri.activityInfo.packageName;
                if (seenPackages.contains(pkg)) continue;
                // This launcher never lists itself.
                if (pkg.equals(ownPkg)) continue;

                // The package is marked seen before its launch intent is checked. A package
                // without any launch intent is therefore skipped here and not retried by the
                // second pass.
                seenPackages.add(pkg);

                // Prefers the leanback launch intent and falls back to the standard one; packages
                // with neither are skipped.
                Intent launchIntent = pm.getLeanbackLaunchIntentForPackage(pkg);
                if (launchIntent == null) {
                    launchIntent = pm.getLaunchIntentForPackage(pkg);
                }
                if (launchIntent == null) continue;

                String label = ri.loadLabel(pm).toString();
                Drawable icon = ri.loadIcon(pm);
                fullCatalog.add(new TvApp(pkg, label, icon, launchIntent));
            }

            // Query ALL installed apps (for sideloaded apps without a leanback launcher entry)
            List<android.content.pm.ApplicationInfo> allApps = pm.getInstalledApplications(0);
            // Second pass over every installed application, catching apps that expose a launch
            // intent but matched neither category query.
            for (android.content.pm.ApplicationInfo ai : allApps) {

                if (seenPackages.contains(ai.packageName)) continue;
                if (ai.packageName.equals(ownPkg)) continue;

                // Try to get a launch intent (even for sideloaded apps)
                Intent launchIntent = pm.getLaunchIntentForPackage(ai.packageName);
                // Disabled apps are skipped and are not marked seen.
                if (launchIntent != null && ai.enabled) {
                    seenPackages.add(ai.packageName);
                    String label = ai.loadLabel(pm).toString();
                    Drawable icon = ai.loadIcon(pm);
                    fullCatalog.add(new TvApp(ai.packageName, label, icon, launchIntent));
                }
            }

            // Case-insensitive sort by label; this order is also the order of allInstalledCatalog
            // in the dialogs.
            Collections.sort(fullCatalog, (a, b) -> a.label.compareToIgnoreCase(b.label));

            // Load custom configuration from SharedPreferences
            SharedPreferences prefs = getSharedPreferences(PREFS_LAUNCHER, MODE_PRIVATE);
            // The stored set is only read here, never modified. A missing key yields an empty set,
            // so nothing is hidden.
            Set<String> hiddenSet = prefs.getStringSet(KEY_HIDDEN_PACKAGES, new HashSet<>());
            String customOrderStr = prefs.getString(KEY_CUSTOM_ORDER, "");
            // An empty stored string means no saved order. Otherwise the package names are split
            // on commas in their saved sequence.
            List<String> customOrderList = customOrderStr.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(customOrderStr.split(",")));

            // Filter out hidden packages
            List<TvApp> filteredList = new ArrayList<>();
            // Hiding removes an app from appList only; the app stays in fullCatalog so the manage
            // dialog can restore it.
            for (TvApp app : fullCatalog) {
                if (!hiddenSet.contains(app.packageName)) {
                    filteredList.add(app);
                }
            }

            // Apply custom manual swap order
            if (!customOrderList.isEmpty()) {
                // Apps named in the saved order come first, in that order, and unknown apps such
                // as new installs follow alphabetically. Example: saved "b,a" with apps a, b and c
                // gives b (index 0), then a (index 1), then c (-1, placed after both). Each
                // comparison calls indexOf, so its cost is linear in the order length.
                Collections.sort(filteredList, (a, b) -> {
                    int idxA = customOrderList.indexOf(a.packageName);
                    int idxB = customOrderList.indexOf(b.packageName);
                    if (idxA != -1 && idxB != -1) {
                        return Integer.compare(idxA, idxB);
                    }
                    if (idxA != -1) return -1;
                    if (idxB != -1) return 1;
                    return a.label.compareToIgnoreCase(b.label);
                });
            }

            // Append "+ Add App" tile at the absolute end of the grid!
            filteredList.add(new TvApp("com.custom.tvcleaner.add_tile", "+ Add App", createAddIconDrawable(), null, true));

            // The add tile is appended after both sorts, so it is always the last entry;
            // moveAppPosition relies on that. The list swaps and notify run here on the main
            // thread because the adapter reads appList during layout.
            mainHandler.post(() -> {
                allInstalledCatalog.clear();
                allInstalledCatalog.addAll(fullCatalog);
                appList.clear();
                appList.addAll(filteredList);
                gridAdapter.notifyDataSetChanged();

                // Focus the first tile for immediate D-Pad control on TV remote
                gridViewApps.postDelayed(() -> {
                    // Focus is requested 100 ms after the post, once the grid has had a chance to
                    // create children for the new data. If it still has none, the request is
                    // skipped.
                    if (gridViewApps.getChildCount() > 0) {
                        View firstChild = gridViewApps.getChildAt(0);
                        if (firstChild != null) {
                            firstChild.requestFocus();
                        }
                    }
                }, 100);
            });
        });
    }

    /**
     * Draws a plus sign centred in the drawable's bounds as two round-capped strokes, 4 dp wide
     * and 32 dp long (16 dp on each side of the centre). Alpha and colour filters are ignored, and
     * the drawable reports itself as translucent because it paints only the strokes.
     */
    private Drawable createAddIconDrawable() {
        return new Drawable() {
            @Override
            public void draw(android.graphics.Canvas canvas) {
                android.graphics.Rect bounds = getBounds();
                android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                p.setColor(COLOR_ACCENT_TEAL);
                p.setStrokeWidth(dp(4));
                p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                float size = dp(16);
                canvas.drawLine(cx - size, cy, cx + size, cy, p);
                canvas.drawLine(cx, cy - size, cx, cy + size, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter cf) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Uses whole megabytes from integer division. Percent used is (total - avail) * 100 / total:
     * 2048 MB total with 512 MB free gives 75%. A zero total shows 0% rather than dividing by
     * zero.
     */
    private void updateRamStatus() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Without the activity service the pill keeps its previous text.
        if (am == null) return;

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        long totalMB = mi.totalMem / (1024 * 1024);
        long availMB = mi.availMem / (1024 * 1024);
        int percent = totalMB > 0 ? (int) ((totalMB - availMB) * 100 / totalMB) : 0;

        // Skipped when the pill has not been built yet.
        if (tvRamPill != null) {
            tvRamPill.setText(String.format(Locale.US, "⚡ RAM: %d MB Free (%d%% Used)", availMB, percent));
        }
    }

    /**
     * Each rate is the change in a byte counter since the previous call, divided by the elapsed
     * seconds. Example: 3,145,728 bytes received over 2.0 s is 1536 KB/s, which formatNetRate
     * shows as "1.5 MB/s". Wi-Fi link speed and SSID are read fresh on every call.
     */
    private void updateNetworkAndWifi() {
        long rx = TrafficStats.getTotalRxBytes();
        long tx = TrafficStats.getTotalTxBytes();
        long now = android.os.SystemClock.elapsedRealtime();

        // Get live Wi-Fi information (safely)
        int linkSpeed = -1;
        // -1 and an empty string mean unknown; the display branches below fall back to other texts
        // in that case.
        String ssid = "";
        // Any exception from the Wi-Fi service is swallowed, leaving the unknown values in place.
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                if (info != null) {
                    linkSpeed = info.getLinkSpeed();
                    ssid = info.getSSID();
                    // The placeholder SSID and a null SSID are both treated as no name; otherwise
                    // the surrounding quotes are stripped.
                    if (ssid != null && !ssid.equals("<unknown ssid>")) {
                        ssid = ssid.replace("\"", "");
                    } else {
                        ssid = "";
                    }
                }
            }
        } catch (Exception e) {
            // Wi-Fi info unavailable on this device
        }

        String text = "";
        // Skips rendering when there is no earlier sample or the clock has not advanced, which
        // keeps deltaSeconds above zero.
        if (lastNetSampleTime > 0 && now > lastNetSampleTime) {
            long rxDiff = rx - lastRxBytes;
            long txDiff = tx - lastTxBytes;
            double deltaSeconds = (now - lastNetSampleTime) / 1000.0;

            // A negative counter difference is clamped to zero, so a rate is never shown as
            // negative.
            if (rxDiff < 0) rxDiff = 0;
            if (txDiff < 0) txDiff = 0;

            double downKBps = rxDiff / 1024.0 / deltaSeconds;
            double upKBps = txDiff / 1024.0 / deltaSeconds;

            if (tvWifiPill != null) {
                // Mode 0 shows link speed and download, or both rates when no link speed is known.
                // Mode 1 always shows both rates. Mode 2 shows the network name and link speed,
                // falling back to link speed alone and then to a generic label.
                if (wifiDisplayMode == 0) {
                    if (linkSpeed > 0) {
                        text = String.format(Locale.US, "📶 %d Mbps · ⬇ %s", linkSpeed, formatNetRate(downKBps));
                    } else {
                        text = String.format(Locale.US, "📶 ⬇ %s · ⬆ %s", formatNetRate(downKBps), formatNetRate(upKBps));
                    }
                } else if (wifiDisplayMode == 1) {
                    text = String.format(Locale.US, "📶 ⬇ %s | ⬆ %s", formatNetRate(downKBps), formatNetRate(upKBps));
                } else {
                    if (!ssid.isEmpty() && linkSpeed > 0) {
                        text = String.format(Locale.US, "📶 %s · %d Mbps", ssid, linkSpeed);
                    } else if (linkSpeed > 0) {
                        text = String.format(Locale.US, "📶 Wi-Fi: %d Mbps", linkSpeed);
                    } else {
                        text = "📶 Network Active";
                    }
                }
                tvWifiPill.setText(text);
            }
        }

        // The baseline advances even when nothing was rendered, so the next call measures only the
        // latest interval.
        lastRxBytes = rx;
        lastTxBytes = tx;
        lastNetSampleTime = now;
    }

    /**
     * Cycles the mode 0 → 1 → 2 → 0, announces the new mode in a toast and redraws at once rather
     * than waiting up to two seconds for the next poll.
     */
    private void toggleWifiDisplayMode() {
        wifiDisplayMode = (wifiDisplayMode + 1) % 3;
        String msg = "";
        if (wifiDisplayMode == 0) {
            msg = "Wi-Fi Mode: Link Speed + Live Download";
        } else if (wifiDisplayMode == 1) {
            msg = "Wi-Fi Mode: Real-Time Download & Upload Bandwidth";
        } else {
            msg = "Wi-Fi Mode: Network Name & Link Speed (Hold for Wi-Fi Settings)";
        }
        android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show();
        updateNetworkAndWifi();
    }

    /**
     * At 1024 KB/s or above the value switches to MB/s with one decimal place. Below that it shows
     * whole KB/s, so 512.4 becomes "512 KB/s".
     */
    private String formatNetRate(double kbps) {
        if (kbps >= 1024.0) {
            double mbps = kbps / 1024.0;
            return String.format(Locale.US, "%.1f MB/s", mbps);
        } else {
            return String.format(Locale.US, "%.0f KB/s", kbps);
        }
    }

    /**
     * Runs on the main thread. It asks the system to kill background processes for each enabled,
     * non-stopped package other than this one, then refreshes the RAM pill. The toast count is the
     * number of packages asked, not the number of processes that actually ended.
     */
    private void quickCleanRam() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) return;

        PackageManager pm = getPackageManager();
        List<android.content.pm.ApplicationInfo> installed = pm.getInstalledApplications(0);
        String ownPkg = getPackageName();
        int cleanedCount = 0;

        for (android.content.pm.ApplicationInfo ai : installed) {
            if (ai.packageName.equals(ownPkg)) continue;
            // Packages in the stopped state and disabled packages are neither asked nor counted.
            if ((ai.flags & android.content.pm.ApplicationInfo.FLAG_STOPPED) != 0) continue;
            if (!ai.enabled) continue;

            am.killBackgroundProcesses(ai.packageName);
            cleanedCount++;
        }

        updateRamStatus();
        android.widget.Toast.makeText(this, "Quick Clean: Freed background processes for " + cleanedCount + " apps", android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the secure setting that lists enabled accessibility services. It looks for this app's
     * service either as package/fully-qualified class name or as the simple class name anywhere in
     * the string. A null setting means no services are enabled.
     */
    private boolean isAccessibilityServiceEnabled() {
        String enabledList = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledList == null) return false;
        return enabledList.contains(getPackageName() + "/" + TvHomeAccessibilityService.class.getName()) ||
               enabledList.contains(TvHomeAccessibilityService.class.getSimpleName());
    }

    /**
     * Because this runs in onResume, the pill updates as soon as the user comes back from the
     * accessibility settings screen.
     */
    private void updateDefaultHomePill() {
        if (btnDefaultPill == null) return;
        if (isAccessibilityServiceEnabled()) {
            btnDefaultPill.setText("✔ Default Home");
            btnDefaultPill.setTextColor(0xFF81C784); // Soft green
        } else {
            btnDefaultPill.setText("⚠ Set Default");
            btnDefaultPill.setTextColor(0xFFFFA726); // Orange/Gold
        }
    }

    /**
     * When PlatformDetector.IS_FIRE_TV is true, the setup dialog replaces the rest of this flow.
     * Otherwise an enabled service only produces a confirmation toast, and a disabled one opens
     * accessibility settings. If no activity handles that action, a toast with manual directions
     * is shown instead.
     */
    private void handleDefaultHomeClick() {
        if (PlatformDetector.IS_FIRE_TV) {
            showFireTvHomeSetupDialog();
            return;
        }

        if (isAccessibilityServiceEnabled()) {
            android.widget.Toast.makeText(this, "TV Clean Home is active as your primary remote launcher!", android.widget.Toast.LENGTH_SHORT).show();
        } else {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivity(intent);
                android.widget.Toast.makeText(this, "Click 'TV Clean Home' and turn it ON to make it your permanent home launcher", android.widget.Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                android.widget.Toast.makeText(this, "Go to Settings -> System -> Accessibility -> Turn ON TV Clean Home", android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Explains the setup steps; the positive button opens accessibility settings, with the same
     * fallback toast as handleDefaultHomeClick if that fails.
     */
    private void showFireTvHomeSetupDialog() {
        new android.app.AlertDialog.Builder(this)
            .setTitle("Fire TV Home Button Setup (" + PlatformDetector.PLATFORM_NAME + ")")
            .setMessage(
                "Amazon Fire OS restricts setting third-party default launchers directly.\n\n" +
                "Workarounds:\n" +
                "1. Fire OS 7: Turn ON TV Clean Home under Settings ➔ Accessibility.\n" +
                "2. Fire OS 8+: If Amazon patches the remote Home button, keep TV Clean Home " +
                "pinned in your Recent Apps row or use Launcher Manager.\n\n" +
                "Would you like to open Accessibility Settings now?"
            )
            .setPositiveButton("Open Accessibility", (dialog, which) -> {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    android.widget.Toast.makeText(this, "Open Fire TV Settings ➔ Accessibility ➔ TV Clean Home", android.widget.Toast.LENGTH_LONG).show();
                }
            })
            .setNegativeButton("Close", null)
            .show();
    }

    /**
     * Shown by a long press on the settings pill. The platform and device lines come from
     * PlatformDetector.PLATFORM_NAME and Build fields when the dialog opens.
     */
    private void showAboutDialog() {
        new android.app.AlertDialog.Builder(this)
            .setTitle("TV Clean Home v1.2")
            .setMessage(
                "Platform: " + PlatformDetector.PLATFORM_NAME + "\n" +
                "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")\n" +
                "RAM Overhead: ~18 MB (Zero 3P Dependencies)\n\n" +
                "Remote Tips:\n" +
                "• Tap [ + Add App ] to show/hide apps or launch sideloaded APKs.\n" +
                "• Long-press OK or press MENU on any app tile to Move Left/Right or Hide it."
            )
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * Tries each candidate in order and stops at the first startActivity that does not throw. A
     * missing or unreachable component raises an exception, which moves on to the next candidate.
     * After the candidate list come a custom settings action, then the generic
     * Settings.ACTION_SETTINGS, then the stock TV settings component, and finally a toast.
     * Platforms other than Fire TV start at the generic action.
     */
    private void openSystemSettings() {
        if (PlatformDetector.IS_FIRE_TV) {
            android.content.ComponentName[] fireCandidates = {
                new android.content.ComponentName("com.amazon.tv.launcher", "com.amazon.tv.launcher.ui.MainSettingsActivity"),
                new android.content.ComponentName("com.amazon.tv.settings.v2", "com.amazon.tv.settings.v2.hud.HudActivity"),
                new android.content.ComponentName("com.amazon.tv.settings.v2", "com.amazon.tv.settings.v2.tv.device.DeviceActivity"),
                new android.content.ComponentName("com.amazon.tv.launcher", "com.amazon.tv.launcher.ui.SettingsActivity"),
                new android.content.ComponentName("com.amazon.tv.settings", "com.amazon.tv.settings.LandingPage")
            };

            for (android.content.ComponentName cn : fireCandidates) {
                try {
                    Intent intent = new Intent();
                    intent.setComponent(cn);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    // continue
                }
            }

            try {
                Intent fireIntent = new Intent("amazon.intent.action.MAINSETTINGS");
                fireIntent.addCategory("android.intent.category.MAINSETTINGS");
                fireIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fireIntent);
                return;
            } catch (Exception ignored) {}
        }

        // Try standard Android TV or Mobile generic setting action
        try {
            // Reached directly off Fire TV, or after every Fire TV attempt has thrown.
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        } catch (Exception e1) {
            // Fallback to the stock Android TV settings component
            try {
                Intent intent = new Intent();
                intent.setComponent(new android.content.ComponentName("com.android.tv.settings", "com.android.tv.settings.MainSettings"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            } catch (Exception e2) {
                android.widget.Toast.makeText(this, "Could not open Settings", android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same first-success pattern as openSystemSettings: the Fire TV network components are tried
     * first, then the standard Wi-Fi settings action, then a toast if both fail.
     */
    private void openWifiSettings() {
        if (PlatformDetector.IS_FIRE_TV) {
            android.content.ComponentName[] fireCandidates = {
                new android.content.ComponentName("com.amazon.tv.settings.v2", "com.amazon.tv.settings.v2.tv.network.NetworkActivity"),
                new android.content.ComponentName("com.amazon.tv.settings", "com.amazon.tv.settings.tv.network.NetworkActivity")
            };
            for (android.content.ComponentName cn : fireCandidates) {
                try {
                    Intent intent = new Intent();
                    intent.setComponent(cn);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    // continue
                }
            }
        }

        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            android.widget.Toast.makeText(this, "Could not open Wi-Fi settings", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles act on a copy of the hidden set. The copy is needed because the set returned by
     * getStringSet must not be modified, and it also means nothing changes until Save; Cancel
     * simply discards it. A checked item means the app is shown. An empty catalog means the first
     * load has not posted yet, so a toast is shown instead.
     */
    private void showManageAppsDialog() {
        if (allInstalledCatalog.isEmpty()) {
            android.widget.Toast.makeText(this, "Loading installed apps catalog...", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_LAUNCHER, MODE_PRIVATE);
        Set<String> hiddenSet = new HashSet<>(prefs.getStringSet(KEY_HIDDEN_PACKAGES, new HashSet<>()));

        String[] labels = new String[allInstalledCatalog.size()];
        boolean[] checkedItems = new boolean[allInstalledCatalog.size()];

        for (int i = 0; i < allInstalledCatalog.size(); i++) {
            TvApp app = allInstalledCatalog.get(i);
            // The "(Hidden)" suffix reflects the state when the dialog opened and does not change
            // as items are toggled.
            labels[i] = app.label + (hiddenSet.contains(app.packageName) ? " (Hidden)" : "");
            checkedItems[i] = !hiddenSet.contains(app.packageName);
        }

        new android.app.AlertDialog.Builder(this)
            .setTitle("Manage Home Apps (" + allInstalledCatalog.size() + " Installed)")
            .setMultiChoiceItems(labels, checkedItems, (dialog, which, isChecked) -> {
                // which indexes allInstalledCatalog, because the labels were built from that list
                // in the same order.
                TvApp app = allInstalledCatalog.get(which);
                if (isChecked) {
                    hiddenSet.remove(app.packageName);
                } else {
                    hiddenSet.add(app.packageName);
                }
            })
            .setPositiveButton("Save Changes", (dialog, which) -> {
                // Writes the edited set and reloads, so the grid drops newly hidden apps and
                // restores unhidden ones.
                prefs.edit().putStringSet(KEY_HIDDEN_PACKAGES, hiddenSet).apply();
                android.widget.Toast.makeText(this, "Home screen updated!", android.widget.Toast.LENGTH_SHORT).show();
                loadInstalledApps();
            })
            .setNeutralButton("Launch App Directly", (dialog, which) -> {
                // Opens the picker without saving, so any toggles made in this dialog are lost.
                showDirectLaunchPicker();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Lists every catalog app, hidden ones included, and launches the chosen app's intent
     * directly. A failed launch shows a toast instead of crashing.
     */
    private void showDirectLaunchPicker() {
        String[] labels = new String[allInstalledCatalog.size()];
        for (int i = 0; i < allInstalledCatalog.size(); i++) {
            labels[i] = allInstalledCatalog.get(i).label;
        }

        new android.app.AlertDialog.Builder(this)
            .setTitle("Direct Launch Sideloaded App")
            .setItems(labels, (dialog, which) -> {
                TvApp app = allInstalledCatalog.get(which);
                try {
                    startActivity(app.launchIntent);
                } catch (Exception e) {
                    android.widget.Toast.makeText(this, "Failed to launch " + app.label, android.widget.Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("Back", null)
            .show();
    }

    /**
     * The option index chosen selects the action: 0 and 1 move the tile, 2 hides it, 3 opens app
     * details and 4 launches the app. position is the adapter position captured when the tile was
     * last bound.
     */
    private void showAppActionMenu(TvApp app, int position) {
        String[] options = {"⬅ Move Left", "➡ Move Right", "👁 Hide from Home", "⚙ App Info / Clear Cache", "🚀 Launch App"};

        new android.app.AlertDialog.Builder(this)
            .setTitle(app.label)
            .setItems(options, (dialog, which) -> {
                if (which == 0) {
                    moveAppPosition(position, -1);
                } else if (which == 1) {
                    moveAppPosition(position, 1);
                } else if (which == 2) {
                    hideApp(app.packageName, app.label);
                } else if (which == 3) {
                    openAppDetails(app.packageName);
                } else if (which == 4) {
                    try {
                        startActivity(app.launchIntent);
                    } catch (Exception e) {
                        android.widget.Toast.makeText(this, "Failed to launch " + app.label, android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Swaps the tile with its neighbour and saves the whole visible order. limitIdx is the last
     * real app, because the add tile always ends the list. With 6 entries (5 apps plus the add
     * tile) the limit is 4, so moving index 4 right is refused. Hidden apps are not in appList and
     * drop out of the saved order; loadInstalledApps puts any package missing from the order after
     * the ordered ones, alphabetically.
     */
    private void moveAppPosition(int index, int offset) {
        int targetIdx = index + offset;
        // Ignore "+ Add App" add_tile at the end of the grid!
        int limitIdx = appList.size() - 2;
        if (targetIdx < 0 || targetIdx > limitIdx) {
            android.widget.Toast.makeText(this, "Cannot move further in that direction", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        Collections.swap(appList, index, targetIdx);
        // Rebinding after the swap also reattaches the click and key listeners with the new
        // positions.
        gridAdapter.notifyDataSetChanged();

        // Save custom manual order (exclude add_tile)
        StringBuilder sb = new StringBuilder();
        // Rebuilds the comma-joined list from the current appList, skipping the add tile; the
        // order is written asynchronously by apply.
        for (int i = 0; i < appList.size(); i++) {
            TvApp app = appList.get(i);
            if (app.isAddTile) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(app.packageName);
        }
        getSharedPreferences(PREFS_LAUNCHER, MODE_PRIVATE).edit().putString(KEY_CUSTOM_ORDER, sb.toString()).apply();
    }

    /**
     * Copies the stored set before adding the package, because the returned instance must not be
     * modified. It then saves the set and reloads the grid without that app.
     */
    private void hideApp(String pkg, String label) {
        SharedPreferences prefs = getSharedPreferences(PREFS_LAUNCHER, MODE_PRIVATE);
        Set<String> hiddenSet = new HashSet<>(prefs.getStringSet(KEY_HIDDEN_PACKAGES, new HashSet<>()));
        hiddenSet.add(pkg);
        prefs.edit().putStringSet(KEY_HIDDEN_PACKAGES, hiddenSet).apply();

        android.widget.Toast.makeText(this, label + " hidden from Home. Restore anytime via [ + Add App ]", android.widget.Toast.LENGTH_LONG).show();
        loadInstalledApps();
    }

    /**
     * Opens the system details screen for the package through a "package:" URI; failure shows a
     * toast.
     */
    private void openAppDetails(String pkg) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(android.net.Uri.parse("package:" + pkg));
            startActivity(intent);
        } catch (Exception e) {
            android.widget.Toast.makeText(this, "Could not open app details", android.widget.Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Assigns tvRamPill, tvWifiPill, btnDefaultPill and gridViewApps as it builds the views, so it
     * must run before any method that touches them.
     */
    private View buildLauncherInterface() {
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(COLOR_BG);
        rootLayout.setPadding(dp(28), dp(20), dp(28), dp(16));

        // --- 1. TOP BAR ---
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Clock Container (Left)
        LinearLayout clockBox = new LinearLayout(this);
        // Zero width with weight 1 makes the clock column take all the leftover width, which
        // pushes the pill group to the right edge.
        clockBox.setOrientation(LinearLayout.VERTICAL);
        clockBox.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        clockBox.setFocusable(false);
        clockBox.setClickable(false);

        TextClock clock = new TextClock(this);
        clock.setFormat12Hour("h:mm a");
        clock.setFormat24Hour("HH:mm");
        clock.setTextColor(COLOR_TEXT_PRIMARY);
        clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        clock.setTypeface(Typeface.DEFAULT_BOLD);
        clockBox.addView(clock);

        TextView dateLbl = new TextView(this);
        // The date is formatted once when the view is built and is not refreshed afterwards,
        // unlike the TextClock above it.
        String dateStr = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(new Date());
        dateLbl.setText(dateStr);
        dateLbl.setTextColor(COLOR_ACCENT_PURPLE);
        dateLbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        clockBox.addView(dateLbl);
        topBar.addView(clockBox);

        // Action Pills Container (Right)
        LinearLayout pillGroup = new LinearLayout(this);
        pillGroup.setOrientation(LinearLayout.HORIZONTAL);
        pillGroup.setGravity(Gravity.CENTER_VERTICAL);

        // Pill 1: Live RAM Status
        tvRamPill = createPillButton("⚡ RAM: -- MB Free", COLOR_ACCENT_TEAL);
        // Clicking the RAM pill runs quickCleanRam.
        tvRamPill.setOnClickListener(v -> quickCleanRam());
        pillGroup.addView(tvRamPill);

        // Pill 2: Network badge
        tvWifiPill = createPillButton("📶 Wi-Fi: -- Mbps", COLOR_ACCENT_PURPLE);
        // A short press cycles the network display mode; a long press opens Wi-Fi settings and
        // consumes the event.
        tvWifiPill.setOnClickListener(v -> toggleWifiDisplayMode());
        tvWifiPill.setOnLongClickListener(v -> {
            openWifiSettings();
            return true;
        });
        pillGroup.addView(tvWifiPill);

        // Pill 3: Set default home
        btnDefaultPill = createPillButton("Default Home", COLOR_TEXT_PRIMARY);
        // The label set here is overwritten by updateDefaultHomePill right after onCreate builds
        // the view.
        btnDefaultPill.setOnClickListener(v -> handleDefaultHomeClick());
        pillGroup.addView(btnDefaultPill);


        // Pill 4: Launch Manual Cleaner (The MainActivity)
        TextView cleanerBtn = createPillButton("⛔ Deep Clean", COLOR_ACCENT_PURPLE);
        // Opens MainActivity on top of the launcher.
        cleanerBtn.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
        pillGroup.addView(cleanerBtn);

        // Pill 5: Settings
        TextView settingsBtn = createPillButton("⚙ Settings", COLOR_TEXT_PRIMARY);
        // A short press opens system settings; a long press shows the about dialog.
        settingsBtn.setOnClickListener(v -> openSystemSettings());
        settingsBtn.setOnLongClickListener(v -> {
            showAboutDialog();
            return true;
        });
        pillGroup.addView(settingsBtn);


        topBar.addView(pillGroup);
        rootLayout.addView(topBar);

        // --- 2. APP GRID SECTION HEADER ---
        TextView gridLbl = new TextView(this);
        gridLbl.setText("APPS & STREAMING");
        gridLbl.setTextColor(COLOR_TEXT_MUTED);
        gridLbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        gridLbl.setTypeface(null, Typeface.BOLD);
        gridLbl.setPadding(0, dp(18), 0, dp(12));
        rootLayout.addView(gridLbl);

        // --- 3. APPS GRID SHOWCASE ---
        gridViewApps = new GridView(this);
        // The tile key listeners in AppGridAdapter hard-code this column count of 5 for row and
        // column checks, so both must change together.
        gridViewApps.setNumColumns(5);
        gridViewApps.setHorizontalSpacing(dp(16));
        gridViewApps.setVerticalSpacing(dp(16));
        gridViewApps.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridViewApps.setGravity(Gravity.CENTER);
        // The grid itself never takes focus; FOCUS_AFTER_DESCENDANTS hands focus to the tiles
        // instead.
        gridViewApps.setFocusable(false);                 // Don't steal auto-focus on open
        gridViewApps.setFocusableInTouchMode(false);
        gridViewApps.setDescendantFocusability(GridView.FOCUS_AFTER_DESCENDANTS); // Children get focus
        // Disabling clipping keeps a focused tile, scaled to 1.08, from being cut off at the
        // grid's edges.
        gridViewApps.setClipChildren(false);              // Let scaled tiles draw outside their bounds
        gridViewApps.setClipToPadding(false);
        // Zero height with weight 1 lets the grid fill the vertical space left under the top bar
        // and header.
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f);
        rootLayout.addView(gridViewApps, gridParams);

        return rootLayout;
    }

    /**
     * Scrolls to the top, then on the next UI pass focuses the first visible child. If no child
     * exists yet, it falls back to setSelection(0). With an empty appList it does nothing.
     */
    private void focusFirstAppTile() {
        if (gridViewApps == null || appList.isEmpty()) return;
        gridViewApps.smoothScrollToPosition(0);
        gridViewApps.post(() -> {
            View firstChild = gridViewApps.getChildAt(0);
            if (firstChild != null) {
                firstChild.requestFocus();
            } else {
                gridViewApps.setSelection(0);
            }
        });
    }

    /**
     * Pill buttons share one look and behaviour: a rounded background with a thicker stroke in
     * strokeColor when focused, a slight focus zoom, and a DPAD_DOWN press that moves focus into
     * the grid.
     */
    private TextView createPillButton(String text, int strokeColor) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setTextColor(Color.WHITE);
        btn.setFocusable(true);
        btn.setFocusableInTouchMode(true);
        btn.setGravity(Gravity.CENTER);

        int paddingH = dp(14);
        int paddingV = dp(8);
        btn.setPadding(paddingH, paddingV, paddingH, paddingV);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(0, 0, dp(10), 0);
        btn.setLayoutParams(btnParams);

        // Normal State Drawable
        GradientDrawable normal = new GradientDrawable();
        // These colour literals are fixed for every pill; only the focused stroke colour varies
        // per button.
        normal.setColor(Color.parseColor("#1B1B22"));
        normal.setCornerRadius(dp(18));
        normal.setStroke(dp(1), Color.parseColor("#2E2E3E"));

        // Focused State Drawable
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(Color.parseColor("#282836"));
        focused.setCornerRadius(dp(18));
        focused.setStroke(dp(2), strokeColor);

        // A StateListDrawable uses the first state that matches. The focused state is added first
        // because the empty state set matches everything and would otherwise always win.
        android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{}, normal);
        btn.setBackground(states);

        // Grows the pill to 105% on focus and returns it to 100% on blur over 120 ms.
        btn.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(120).start();
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start();
            }
        });

        // Smart Native Navigation: Press DOWN from any top control to drop focus into the App Grid!
        btn.setOnKeyListener((v, keyCode, event) -> {
            // Only the DPAD_DOWN key-down event is consumed. Other keys return false, so left and
            // right use normal focus search along the bar.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusFirstAppTile();
                return true;
            }
            return false;
        });

        return btn;
    }

    // --- App item grid Adapter ---
    private class AppGridAdapter extends BaseAdapter {
        /**
         * Reads appList directly, so every change to that list must be followed by
         * notifyDataSetChanged on the main thread. Item ids are just positions.
         */
        @Override
        public int getCount() { return appList.size(); }

        @Override
        public TvApp getItem(int position) { return appList.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        /**
         * Builds a tile view once and reuses it through the holder in the tag. The click,
         * long-press and key listeners are reattached on every bind because they capture the bound
         * app and position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppViewHolder holder;
            if (convertView == null) {
                LinearLayout tile = new LinearLayout(LauncherActivity.this);
                tile.setOrientation(LinearLayout.VERTICAL);
                tile.setGravity(Gravity.CENTER);
                tile.setPadding(dp(12), dp(16), dp(12), dp(14));
                tile.setFocusable(true);
                tile.setFocusableInTouchMode(true);
                tile.setClickable(true);

                // The focused state is added before the catch-all empty state, for the same
                // first-match reason as in createPillButton.
                android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
                
                GradientDrawable focusedGrad = new GradientDrawable();
                focusedGrad.setColor(COLOR_CARD_FOCUSED);
                focusedGrad.setCornerRadius(dp(12));
                focusedGrad.setStroke(dp(3), COLOR_ACCENT_PURPLE); // Purple focus border
                states.addState(new int[]{android.R.attr.state_focused}, focusedGrad);

                GradientDrawable normalGrad = new GradientDrawable();
                normalGrad.setColor(COLOR_CARD);
                normalGrad.setCornerRadius(dp(12));
                normalGrad.setStroke(dp(1), COLOR_BORDER);
                states.addState(new int[]{}, normalGrad);

                tile.setBackground(states);

                // Focused tiles grow to 108% over 100 ms; the grid's disabled clipping lets the
                // enlarged tile draw past its cell.
                tile.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(100).start();
                    } else {
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                    }
                });

                ImageView icon = new ImageView(LauncherActivity.this);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                        dp(54), dp(54));
                iconParams.setMargins(0, 0, 0, dp(10));
                icon.setLayoutParams(iconParams);
                tile.addView(icon);

                TextView label = new TextView(LauncherActivity.this);
                label.setTextColor(COLOR_TEXT_PRIMARY);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                label.setTypeface(Typeface.DEFAULT_BOLD);
                label.setGravity(Gravity.CENTER);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                tile.addView(label);

                holder = new AppViewHolder();
                holder.card = tile;
                holder.ivIcon = icon;
                holder.tvLabel = label;
                tile.setTag(holder);
                convertView = tile;
            } else {
                holder = (AppViewHolder) convertView.getTag();
            }

            // A recycled view gets the icon and label of its new position; the add tile shows the
            // drawn plus icon.
            TvApp app = getItem(position);
            holder.ivIcon.setImageDrawable(app.icon);
            holder.tvLabel.setText(app.label);

            // The add tile opens the manage dialog. Any other tile launches its intent and shows a
            // toast if the launch throws.
            convertView.setOnClickListener(v -> {
                if (app.isAddTile) {
                    showManageAppsDialog();
                    return;
                }
                try {
                    startActivity(app.launchIntent);
                } catch (Exception e) {
                    android.widget.Toast.makeText(LauncherActivity.this, "Failed to launch " + app.label, android.widget.Toast.LENGTH_SHORT).show();
                }
            });

            // Long-press for management
            convertView.setOnLongClickListener(v -> {
                // Returning false for the add tile lets the long press fall through to default
                // handling.
                if (!app.isAddTile) {
                    showAppActionMenu(app, position);
                    return true;
                }
                return false;
            });

            // Handle D-Pad Row Boundary Wrap-Arounds for smooth navigation & no stuck highlight!
            convertView.setOnKeyListener((v, keyCode, event) -> {
                // Only key-down events are handled; key-up events always pass through.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                // MENU opens the same action menu as a long press. On the add tile it falls
                // through to return false.
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    if (!app.isAddTile) {
                        showAppActionMenu(app, position);
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // If in the first row (indices 0 to 4) of the grid, climb to top pills!
                    if (position < 5 && tvRamPill != null) {
                        // Positions 0 to 4 form the first row with five columns, so UP from there
                        // jumps to the RAM pill.
                        tvRamPill.requestFocus();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // From the last row, scroll to and focus the final tile instead of letting focus escape
                    if (position + 5 >= appList.size() && position < appList.size() - 1) {
                        int targetIdx = appList.size() - 1;
                        gridViewApps.smoothScrollToPosition(targetIdx);
                        gridViewApps.post(() -> {
                            // getChildAt indexes only the visible children, so the adapter
                            // position is offset by the first visible position. If the target has
                            // not been laid out yet, setSelection is used instead.
                            int childIndex = targetIdx - gridViewApps.getFirstVisiblePosition();
                            View lastChild = gridViewApps.getChildAt(childIndex);
                            if (lastChild != null) {
                                lastChild.requestFocus();
                            } else {
                                gridViewApps.setSelection(targetIdx);
                            }
                        });
                        return true; // Swallow event so focus NEVER bubbles out!
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // If on far right column (e.g. index % 5 == 4), force-move list right and prevent stuck!
                    if (position % 5 == 4) {
                        // RIGHT from the last column wraps to the first tile of the next row, for
                        // example 4 → 5. On the very last entry the size check lets the key fall
                        // through.
                        int targetIdx = position + 1;
                        if (targetIdx < appList.size()) {
                            gridViewApps.smoothScrollToPosition(targetIdx);
                            gridViewApps.post(() -> {
                                int childIndex = targetIdx - gridViewApps.getFirstVisiblePosition();
                                View nextChild = gridViewApps.getChildAt(childIndex);
                                if (nextChild != null) {
                                    nextChild.requestFocus();
                                } else {
                                    gridViewApps.setSelection(targetIdx);
                                }
                            });
                            return true;
                        }
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // If on far left column (e.g. index % 5 == 0), force-move list left and prevent stuck!
                    if (position % 5 == 0 && position > 0) {
                        // LEFT from the first column wraps to the last tile of the previous row,
                        // for example 5 → 4. Position 0 is excluded, so LEFT there is not
                        // consumed.
                        int targetIdx = position - 1;
                        gridViewApps.smoothScrollToPosition(targetIdx);
                        gridViewApps.post(() -> {
                            int childIndex = targetIdx - gridViewApps.getFirstVisiblePosition();
                            View prevChild = gridViewApps.getChildAt(childIndex);
                            if (prevChild != null) {
                                prevChild.requestFocus();
                            } else {
                                gridViewApps.setSelection(targetIdx);
                            }
                        });
                        return true;
                    }
                }
                return false;
            });

            return convertView;
        }
    }

    /**
     * Stored in each tile's tag so a recycled view can be rebound without searching its children.
     */
    private static class AppViewHolder {
        LinearLayout card;
        ImageView ivIcon;
        TextView tvLabel;
    }

    // --- Conversions ---
    private int dp(int dpValue) {
        // The density-scaled value is truncated to an int: dp(16) at density 1.5 gives 24 pixels,
        // and dp(1) at density 0.75 gives 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }
}
