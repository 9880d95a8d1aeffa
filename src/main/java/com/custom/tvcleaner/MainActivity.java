/*
 * Lists the enabled, not-stopped apps installed on a TV device and shows live RAM and network
 * readouts, then helps the user stop those apps. The screen is built in code. A single background
 * thread scans packages and posts the results to the main thread, where rawUnstoppedApps is
 * filtered and sorted into displayedApps, which the list adapter reads. A soft boost calls
 * killBackgroundProcesses on each shown package. The batch queue opens each app's system App Info
 * page in turn: every return to this screen runs onResume, which reloads the list and then opens
 * the next unvisited package. A self-reposting main-thread runnable samples traffic every 2 s
 * between onResume and onPause.
 */
package com.custom.tvcleaner;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fields below are read and written only on the main thread, apart from the background scan in
 * loadApps, which builds a local list and hands it back through mainHandler.
 */
public class MainActivity extends Activity {

    // Premium Dark Mode Technical Color Palette
    private static final int COLOR_BG = 0xFF121212;                    // Deep dark canvas
    private static final int COLOR_CARD = 0xFF1E1E1E;                  // Clean technical dark card
    private static final int COLOR_CARD_FOCUSED = 0xFF2A233C;          // Technical focused row background
    private static final int COLOR_ACCENT_TEAL = 0xFF03DAC5;           // Vibrant technical focus border (teal)
    private static final int COLOR_ACCENT_PURPLE = 0xFFBB86FC;         // Accent stats label color
    private static final int COLOR_TEXT_PRIMARY = 0xFFFFFFFF;          // Pure clean white
    private static final int COLOR_TEXT_SECONDARY = 0xFFB0B0B0;        // Silver description
    private static final int COLOR_TEXT_MUTED = 0xFF757575;            // Subtle caption/package text
    private static final int COLOR_BADGE_SYSTEM = 0xFFE65100;          // Solid deep orange system badge
    private static final int COLOR_BADGE_USER = 0xFF1B5E20;            // Dark green user badge
    private static final int COLOR_BADGE_DATA = 0xFF4A148C;            // Deep purple data badge
    private static final int COLOR_BORDER_DEFAULT = 0xFF2F2F2F;        // Default element border technical lines

    // Stats display fields
    private TextView tvRamValue;
    private TextView tvTrafficValue;

    // Button Controls
    private TextView btnOpenLauncher;   // Home Launcher shortcut
    private TextView btnBoostRam;
    private TextView btnBatchQueue;
    private TextView btnToggleSystem;
    private TextView btnToggleSort;
    private TextView btnRefresh;
    private TextView tvStatusSummary;
    private ListView listViewApps;


    // Data Collections
    private final List<AppItem> rawUnstoppedApps = new ArrayList<>();
    /**
     * The filtered and sorted view of rawUnstoppedApps. The adapter renders it and the batch queue
     * walks it, so it is rebuilt only in applyFilterAndSort.
     */
    private final List<AppItem> displayedApps = new ArrayList<>();

    // Filter & Sort Preferences
    private boolean showSystemApps = false;
    private boolean sortByDataUsed = false;

    // Sequential Force Stop Batch Queue states
    private boolean batchClosing = false;
    /**
     * Packages already opened in the current batch run. Its size is the progress numerator.
     * Because it is keyed by package name, a package still listed after a reload is not reopened.
     */
    private final Set<String> batchVisitedPackages = new HashSet<>();
    /**
     * Fixed when the queue starts, so the denominator stays put while stopped apps drop out of
     * displayedApps. With 5 targets, the counter reads 1/5, 2/5 and so on.
     */
    private int batchTotalTargetCount = 0;

    // Back double-press timer for cancelling batch queue cleanly
    private long lastBackPressTime = 0;

    // Main-thread handler and background executor
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs scans in submission order, so two loadApps scans never interleave.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    // Traffic Tracking state fields
    private long lastRxTotalBytes = 0;
    private long lastTxTotalBytes = 0;
    /**
     * Zero means no baseline yet, and updateNetworkTraffic will not compute a rate from it.
     */
    private long lastTrafficSampleTime = 0;

    // Runnable to run live traffic poll every 2 seconds on the main thread
    private final Runnable trafficPollRunnable = new Runnable() {
        // The runnable re-arms itself after each sample, so one post starts an endless 2 s chain.
        // Only removeCallbacks on mainHandler ends it.
        @Override
        public void run() {
            updateNetworkTraffic();
            mainHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Created in onCreate after the views exist. applyFilterAndSort calls notifyDataSetChanged on
     * it, so it must be set before any scan result is posted.
     */
    private AppListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // buildUserInterface assigns every view field, including listViewApps, so it must run
        // before the adapter is attached and before the listeners are wired.
        super.onCreate(savedInstanceState);

        // Build dynamic layout
        setContentView(buildUserInterface());

        listAdapter = new AppListAdapter();
        listViewApps.setAdapter(listAdapter);

        setupButtonListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset traffic tracking baseline offsets on start to calculate perfect deltas
        lastRxTotalBytes = TrafficStats.getTotalRxBytes();
        lastTxTotalBytes = TrafficStats.getTotalTxBytes();
        lastTrafficSampleTime = SystemClock.elapsedRealtime();

        // Start live tracking loop
        mainHandler.removeCallbacks(trafficPollRunnable);
        mainHandler.post(trafficPollRunnable);

        // Update stats and queue apps
        updateMemoryInfo();
        // This is how the batch queue advances. The user returns from a Settings page and the list
        // reloads (stopped apps are now gone). Only then is the next unvisited package opened, so
        // the choice uses the fresh list.
        loadApps(() -> {
            if (batchClosing) {
                advanceBatchQueue();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop tracking loop
        mainHandler.removeCallbacks(trafficPollRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker from taking new tasks.
        backgroundExecutor.shutdown();
    }

    // Intercept KeyDown to support canceling the Force Stop Queue
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are checked. Key-up and all other keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (batchClosing) {
                    long currentTime = SystemClock.elapsedRealtime();
                    // Two presses count as a cancel if they come within 2000 ms of each other. A
                    // press at t=10000 and one at t=11500 cancel the queue. A second press at
                    // t=12500 instead starts a new confirmation window.
                    if (currentTime - lastBackPressTime < 2000) {
                        // Double press confirmed: cancel batch queue
                        batchClosing = false;
                        batchVisitedPackages.clear();
                        tvStatusSummary.setText("Batch Force-Stop Queue cancelled by user.");
                        tvStatusSummary.setTextColor(0xFFFF5252);
                        Toast.makeText(MainActivity.this, "Batch Force Stop cancelled", Toast.LENGTH_SHORT).show();
                        return true; // Intercept key event
                    } else {
                        // First press: display confirmation Toast
                        lastBackPressTime = currentTime;
                        Toast.makeText(MainActivity.this, "Press BACK again to exit Batch Queue", Toast.LENGTH_SHORT).show();
                        return true; // Intercept key event
                    }
                }
            }
        }
        // With no batch running, BACK keeps its default behaviour.
        return super.dispatchKeyEvent(event);
    }

    // Iterate installed packages and collect running/stoppable UI application models
    private void loadApps(Runnable onCompletion) {
        // Package scanning and label and icon loading happen off the main thread. The result is
        // kept in the local list collected until it is posted back.
        backgroundExecutor.execute(() -> {
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            String selfPackage = getPackageName();
            List<AppItem> collected = new ArrayList<>();

            for (ApplicationInfo info : packages) {
                // Skip this app itself
                if (info.packageName.equals(selfPackage)) continue;

                // Exclude already stopped packages and disabled packages
                if ((info.flags & ApplicationInfo.FLAG_STOPPED) != 0 || !info.enabled) continue;

                // Apps with the updated-system flag also count as system. Because stopped packages
                // are skipped just above, an app force-stopped in Settings is missing from the
                // next reload.
                boolean isSystemItem = (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;

                String label = info.loadLabel(pm).toString();
                Drawable icon = info.loadIcon(pm);
                long rxBytes = TrafficStats.getUidRxBytes(info.uid);
                // TrafficStats returns a negative value when per-uid stats are unavailable.
                // Clamping it to 0 keeps the sort sane and hides the row's data badge.
                if (rxBytes < 0) rxBytes = 0;

                collected.add(new AppItem(
                        info.packageName,
                        label,
                        icon,
                        info.uid,
                        isSystemItem,
                        rxBytes
                ));
            }

            // The shared lists, the adapter and the views are touched only on the main thread, so
            // the swap and refresh happen inside this post.
            mainHandler.post(() -> {
                rawUnstoppedApps.clear();
                rawUnstoppedApps.addAll(collected);
                applyFilterAndSort();
                updateMemoryInfo();
                // Callers pass null when nothing should follow the reload. onResume passes the
                // batch continuation.
                if (onCompletion != null) {
                    onCompletion.run();
                }
            });
        });
    }

    // Sorting & Toggles filtering implementation
    private void applyFilterAndSort() {
        // displayedApps is rebuilt from scratch each time, so toggles never stack their filters.
        displayedApps.clear();
        int userCount = 0;
        int sysCount = 0;

        // 1. Filter list based on "Show System Apps" toggle state
        for (AppItem item : rawUnstoppedApps) {
            // Hidden system apps are still counted, so the summary reports totals that don't
            // depend on the toggle.
            if (item.isSystem) {
                sysCount++;
                if (showSystemApps) {
                    displayedApps.add(item);
                }
            } else {
                userCount++;
                displayedApps.add(item);
            }
        }

        // 2. Sort list based on "Sort by Name / Data Used" toggle setting
        if (sortByDataUsed) {
            // Sort descending by data used: highest data first
            Collections.sort(displayedApps, (a, b) -> Long.compare(b.rxBytes, a.rxBytes));
        } else {
            // Sort alphabetically by app label name
            Collections.sort(displayedApps, (a, b) -> a.label.compareToIgnoreCase(b.label));
        }

        // Must follow every change to displayedApps, or the ListView may read a list whose size no
        // longer matches.
        listAdapter.notifyDataSetChanged();

        // While the queue runs, the status line holds the queue progress, so this summary would
        // overwrite it.
        if (!batchClosing) {
            String filterMessage = String.format(Locale.US,
                    "Active Apps: %d (User: %d | System: %d) — Showing: %d | Click app to Force Stop",
                    rawUnstoppedApps.size(), userCount, sysCount, displayedApps.size());
            tvStatusSummary.setText(filterMessage);
            tvStatusSummary.setTextColor(COLOR_TEXT_SECONDARY);
        }
    }

    // Soft memory clear: invokes activityManager.killBackgroundProcesses on displayed app packages
    private void executeSoftRamBoost() {
        // Soft boost stays within the current filter, so hidden system apps are not targeted.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) return;

        int clearedCount = 0;
        for (AppItem item : displayedApps) {
            am.killBackgroundProcesses(item.packageName);
            // Counts calls made, not processes actually killed.
            clearedCount++;
        }

        Toast.makeText(this, "Soft Boost: Killed background processes for " + clearedCount + " apps", Toast.LENGTH_SHORT).show();
        updateMemoryInfo();
        // Rescans so the list and status line show the state after the kill calls.
        loadApps(null);
    }

    // Hard batch-close sequential workflow: itemized force-stop queuing
    private void startBatchQueue() {
        // An empty filter would finish the queue at once with a misleading "Complete" message, so
        // it is rejected here.
        if (displayedApps.isEmpty()) {
            Toast.makeText(this, "No active apps in current filter to close", Toast.LENGTH_SHORT).show();
            return;
        }

        batchClosing = true;
        batchVisitedPackages.clear();
        batchTotalTargetCount = displayedApps.size();

        // Opens the first target right away. Later targets are opened from the onResume
        // completion.
        advanceBatchQueue();
    }

    private void advanceBatchQueue() {
        // Find next package that has not been visited in this current queue execution
        AppItem nextTarget = null;
        // Takes the first unvisited package in the current display order, so targets follow the
        // active sort. Apps that were stopped are already gone from the list.
        for (AppItem item : displayedApps) {
            if (!batchVisitedPackages.contains(item.packageName)) {
                nextTarget = item;
                break;
            }
        }

        if (nextTarget != null) {
            // The package is marked before Settings opens, so the next reload skips it even if the
            // user did not stop it.
            batchVisitedPackages.add(nextTarget.packageName);
            // The numerator is the visited count including this one. The first target of 5 shows
            // as 1/5.
            String queueMsg = String.format(Locale.US,
                    "QUEUE ACTIVE (%d/%d): [%s] -> Click 'Force Stop' then press BACK | Press BACK twice to cancel",
                    batchVisitedPackages.size(), batchTotalTargetCount, nextTarget.label);
            tvStatusSummary.setText(queueMsg);
            tvStatusSummary.setTextColor(COLOR_ACCENT_TEAL);

            launchAppDetailsSettings(nextTarget.packageName);
        } else {
            // No remaining target packages found: queue execution finished
            batchClosing = false;
            batchVisitedPackages.clear();
            tvStatusSummary.setText("Batch Force-Stop Queue Complete! All active apps processed.");
            tvStatusSummary.setTextColor(0xFF81C784);
            Toast.makeText(this, "Batch Force Stop Queue Completed", Toast.LENGTH_LONG).show();
        }
    }

    // Opens native Settings > Application Info page where user can click "Force Stop"
    private void launchAppDetailsSettings(String packageName) {
        // If Settings cannot handle the intent (for example, an ActivityNotFoundException), a
        // toast is shown and nothing else happens. During a batch, the queue then waits until the
        // next resume.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a "package:" URI whose scheme-specific part is the package name, which is the
            // form the App Info settings action takes.
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Could not open settings for: " + packageName, Toast.LENGTH_SHORT).show();
        }
    }

    // RAM Readout using ActivityManager.MemoryInfo
    private void updateMemoryInfo() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) return;

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // Integer division truncates to whole MB, so 1.9 MB reads as 1.
        long totalMem = mi.totalMem / (1024 * 1024);
        long availMem = mi.availMem / (1024 * 1024);
        long usedMem = totalMem - availMem;
        // With totalMem 2048 and availMem 512, used is 1536 and the usage is 1536*100/2048 = 75%.
        // The check keeps a zero total from dividing by zero.
        int usagePercentage = totalMem > 0 ? (int) ((usedMem * 100) / totalMem) : 0;

        String memString = String.format(Locale.US, "Free RAM: %d MB / Total: %d MB (%d%% Used)",
                availMem, totalMem, usagePercentage);
        tvRamValue.setText(memString);
    }

    // Calculate live network stats
    private void updateNetworkTraffic() {
        long rxTotal = TrafficStats.getTotalRxBytes();
        long txTotal = TrafficStats.getTotalTxBytes();
        long now = SystemClock.elapsedRealtime();

        // Skips the rate when there is no baseline, or when no millisecond has passed, as can
        // happen on the poll posted right after onResume. The baseline is still updated below.
        if (lastTrafficSampleTime > 0 && now > lastTrafficSampleTime) {
            long timeDelta = now - lastTrafficSampleTime;
            long rxDelta = rxTotal - lastRxTotalBytes;
            long txDelta = txTotal - lastTxTotalBytes;

            // A counter that drops, such as after a reset, would give a negative rate, so it is
            // shown as 0.
            if (rxDelta < 0) rxDelta = 0;
            if (txDelta < 0) txDelta = 0;

            // Over 2000 ms, a received delta of 2,048,000 bytes is 2000 KB / 2 s, which is 1000
            // KB/s.
            double elapsedSec = timeDelta / 1000.0;
            double rxKbPerSec = (rxDelta / 1024.0) / elapsedSec;
            double txKbPerSec = (txDelta / 1024.0) / elapsedSec;

            String rxStr = formatRate(rxKbPerSec);
            String txStr = formatRate(txKbPerSec);

            String summary = String.format(Locale.US, "Down: %s | Up: %s", rxStr, txStr);
            tvTrafficValue.setText(summary);
        }

        lastRxTotalBytes = rxTotal;
        lastTxTotalBytes = txTotal;
        lastTrafficSampleTime = now;
    }

    private String formatRate(double kbPerSec) {
        // At 1024 KB/s and above, the rate switches to MB. 1536 KB/s shows as "1.50 MB/s", while
        // 1000 KB/s stays "1000.0 KB/s".
        if (kbPerSec >= 1024.0) {
            return String.format(Locale.US, "%.2f MB/s", kbPerSec / 1024.0);
        } else {
            return String.format(Locale.US, "%.1f KB/s", kbPerSec);
        }
    }

    // --- Clean Modern Technical UI Programmatic View Structure ---

    private View buildUserInterface() {
        // Vertical stack: header, two metric cards, the button toolbar, the status line, then the
        // list, which fills the rest of the height.
        LinearLayout rootContainer = new LinearLayout(this);
        rootContainer.setOrientation(LinearLayout.VERTICAL);
        rootContainer.setBackgroundColor(COLOR_BG);
        rootContainer.setPadding(dp(20), dp(16), dp(20), dp(16));

        // 1. Header Bar
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvTitle = new TextView(this);
        tvTitle.setText("TV Cleaner & Network Monitor");
        tvTitle.setTextColor(COLOR_TEXT_PRIMARY);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        headerRow.addView(tvTitle);

        TextView tvSubTitle = new TextView(this);
        tvSubTitle.setText("  —  Chromecast with Google TV Edition");
        tvSubTitle.setTextColor(COLOR_ACCENT_TEAL);
        tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        headerRow.addView(tvSubTitle);

        rootContainer.addView(headerRow);

        // 2. Dual Metrics Overview Bar
        LinearLayout metricsRow = new LinearLayout(this);
        metricsRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams metricsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        metricsParams.setMargins(0, dp(12), 0, dp(10));
        metricsRow.setLayoutParams(metricsParams);

        // Memory Card
        LinearLayout ramCard = createMetricCard("SYSTEM MEMORY (RAM)", COLOR_ACCENT_TEAL);
        tvRamValue = new TextView(this);
        tvRamValue.setText("Free RAM: -- MB / Total: -- MB");
        tvRamValue.setTextColor(COLOR_TEXT_PRIMARY);
        tvRamValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvRamValue.setTypeface(Typeface.DEFAULT_BOLD);
        ramCard.addView(tvRamValue);

        // A width of 0 with weight 1 makes the two cards split the row equally, after the RAM
        // card's end margin.
        LinearLayout.LayoutParams ramCardParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        ramCardParams.setMarginEnd(dp(12));
        ramCard.setLayoutParams(ramCardParams);
        metricsRow.addView(ramCard);

        // Live Traffic Card
        LinearLayout trafficCard = createMetricCard("LIVE NETWORK TRAFFIC (2s Poll)", COLOR_ACCENT_PURPLE);
        tvTrafficValue = new TextView(this);
        tvTrafficValue.setText("Down: 0.0 KB/s | Up: 0.0 KB/s");
        tvTrafficValue.setTextColor(COLOR_TEXT_PRIMARY);
        tvTrafficValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvTrafficValue.setTypeface(Typeface.DEFAULT_BOLD);
        trafficCard.addView(tvTrafficValue);

        LinearLayout.LayoutParams trafficCardParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        trafficCard.setLayoutParams(trafficCardParams);
        metricsRow.addView(trafficCard);

        rootContainer.addView(metricsRow);

        // 3. Actions / Sort & Toggle Filter Controls Row layout
        LinearLayout filterToolbar = new LinearLayout(this);
        filterToolbar.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams ftParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ftParams.setMargins(0, 0, 0, dp(8));
        filterToolbar.setLayoutParams(ftParams);

        // [Home Launcher] Shortcut
        btnOpenLauncher = createTvButton("[Home Launcher]", COLOR_ACCENT_TEAL);

        // Batch Toolbox Actions
        btnBoostRam = createTvButton("⚡ Boost RAM", COLOR_ACCENT_TEAL);
        btnBatchQueue = createTvButton("⛔ Force Stop Queue", COLOR_ACCENT_PURPLE);

        // Filter Toggles
        btnToggleSystem = createTvButton("System: OFF", COLOR_TEXT_PRIMARY);
        btnToggleSort = createTvButton("Sort: Name", COLOR_TEXT_PRIMARY);
        btnRefresh = createTvButton("🔄 Refresh", COLOR_TEXT_PRIMARY);

        filterToolbar.addView(btnOpenLauncher);
        filterToolbar.addView(btnBoostRam);
        filterToolbar.addView(btnBatchQueue);
        filterToolbar.addView(btnToggleSystem);
        filterToolbar.addView(btnToggleSort);
        filterToolbar.addView(btnRefresh);

        // Fire TV only: debloater shortcut
        if (PlatformDetector.IS_FIRE_TV) {
            TextView btnFireDebloater = createTvButton("🛡 Fire Debloater", Color.parseColor("#FFC107"));
            btnFireDebloater.setOnClickListener(v -> {
                startActivity(new Intent(MainActivity.this, FireTvDebloatActivity.class));
            });
            filterToolbar.addView(btnFireDebloater);
        }

        rootContainer.addView(filterToolbar);

        // 4. Queue Console Status Row
        tvStatusSummary = new TextView(this);
        tvStatusSummary.setText("Querying active background applications...");
        tvStatusSummary.setTextColor(COLOR_TEXT_SECONDARY);
        tvStatusSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.setMargins(0, 0, 0, dp(8));
        tvStatusSummary.setLayoutParams(statusParams);
        rootContainer.addView(tvStatusSummary);

        // 5. Active Background Apps ListView
        listViewApps = new ListView(this);
        // With no divider drawable, the divider height acts as a 6 dp gap between row cards.
        listViewApps.setDivider(null);
        listViewApps.setDividerHeight(dp(6));
        // Lets the focusable row cards receive D-pad focus rather than only the list selector.
        listViewApps.setItemsCanFocus(true);
        LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        listViewApps.setLayoutParams(lvParams);
        rootContainer.addView(listViewApps);

        return rootContainer;
    }

    /**
     * Returns a rounded card holding only its title label. The caller appends the value TextView
     * and sets the layout params.
     */
    private LinearLayout createMetricCard(String title, int titleColor) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD);
        bg.setCornerRadius(dp(8));
        bg.setStroke(dp(1), COLOR_BORDER_DEFAULT);
        card.setBackground(bg);

        TextView tvTitleLabel = new TextView(this);
        tvTitleLabel.setText(title);
        tvTitleLabel.setTextColor(titleColor);
        tvTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tvTitleLabel.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitleLabel.setPadding(0, 0, 0, dp(4));
        card.addView(tvTitleLabel);

        return card;
    }

    // D-Pad and Touchscreen friendly controls button builder
    private TextView createTvButton(String label, int textColor) {
        TextView btn = new TextView(this);
        btn.setText(label);
        btn.setTextColor(textColor);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(12), dp(8), dp(12), dp(8));

        btn.setFocusable(true);
        btn.setFocusableInTouchMode(true);
        btn.setClickable(true);
        btn.setBackground(createButtonSelector());

        // Scales the focused button up 5% so D-pad focus is visible at TV viewing distance. Losing
        // focus restores normal size.
        btn.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(120).start();
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start();
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(dp(3), 0, dp(3), 0);
        btn.setLayoutParams(params);

        return btn;
    }

    /**
     * StateListDrawable uses the first state set that matches. Focused is listed before pressed,
     * so a focused, pressed button shows the focused look.
     */
    private StateListDrawable createButtonSelector() {
        StateListDrawable states = new StateListDrawable();

        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xFF262626);
        focused.setCornerRadius(dp(6));
        focused.setStroke(dp(2), COLOR_ACCENT_TEAL);
        states.addState(new int[]{android.R.attr.state_focused}, focused);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(0xFF333333);
        pressed.setCornerRadius(dp(6));
        pressed.setStroke(dp(2), COLOR_ACCENT_PURPLE);
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(COLOR_CARD);
        normal.setCornerRadius(dp(6));
        normal.setStroke(dp(1), COLOR_BORDER_DEFAULT);
        // The empty state set matches everything, so it must be added last as the fallback.
        states.addState(new int[]{}, normal);

        return states;
    }

    /**
     * Same state order as the button selector, with thicker strokes and the larger row radius.
     */
    private StateListDrawable createItemSelector() {
        StateListDrawable states = new StateListDrawable();

        GradientDrawable focused = new GradientDrawable();
        focused.setColor(COLOR_CARD_FOCUSED);
        focused.setCornerRadius(dp(8));
        focused.setStroke(dp(3), COLOR_ACCENT_PURPLE);
        states.addState(new int[]{android.R.attr.state_focused}, focused);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(0xFF352B4D);
        pressed.setCornerRadius(dp(8));
        pressed.setStroke(dp(3), COLOR_ACCENT_TEAL);
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(COLOR_CARD);
        normal.setCornerRadius(dp(8));
        normal.setStroke(dp(1), COLOR_BORDER_DEFAULT);
        states.addState(new int[]{}, normal);

        return states;
    }

    /**
     * Every action except the batch button sets batchClosing to false. After that, a later return
     * to this screen does not open another Settings page.
     */
    private void setupButtonListeners() {
        // Open the Home Launcher (LauncherActivity)
        btnOpenLauncher.setOnClickListener(v -> {
            batchClosing = false;
            startActivity(new Intent(MainActivity.this, LauncherActivity.class));
        });

        // Soft RAM Boost killing action
        btnBoostRam.setOnClickListener(v -> {
            batchClosing = false;
            executeSoftRamBoost();
        });

        // Hard Batch Closing Queue sequential workflow
        btnBatchQueue.setOnClickListener(v -> {
            // Starting the queue resets the visited set and the total, so pressing it again
            // restarts from the current list.
            startBatchQueue();
        });

        // Toggle showing System apps
        btnToggleSystem.setOnClickListener(v -> {
            batchClosing = false;
            showSystemApps = !showSystemApps;
            btnToggleSystem.setText(showSystemApps ? "System Apps: ON" : "System Apps: OFF");
            btnToggleSystem.setTextColor(showSystemApps ? COLOR_ACCENT_TEAL : COLOR_TEXT_PRIMARY);
            // Refilters the already loaded list without a rescan.
            applyFilterAndSort();
        });

        // Toggle sort list order
        btnToggleSort.setOnClickListener(v -> {
            batchClosing = false;
            sortByDataUsed = !sortByDataUsed;
            btnToggleSort.setText(sortByDataUsed ? "Sort: Data Used" : "Sort: Name");
            btnToggleSort.setTextColor(sortByDataUsed ? COLOR_ACCENT_PURPLE : COLOR_TEXT_PRIMARY);
            applyFilterAndSort();
        });

        // Refresh background apps list
        btnRefresh.setOnClickListener(v -> {
            batchClosing = false;
            updateMemoryInfo();
            // Full rescan on the worker thread. The summary updates when the result is posted
            // back.
            loadApps(null);
        });
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. At density 1.5, dp(1) is (1.5 + 0.5)
     * = 2 px. At density 2.0, dp(6) is 12.5, which truncates to 12 px.
     */
    private int dp(float value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    // --- App Model ---

    public static class AppItem {
        /**
         * One scanned app, with fields fixed at load time. rxBytes is a snapshot taken when the
         * list was built, not a live value.
         */
        public final String packageName;
        public final String label;
        public final Drawable icon;
        public final int uid;
        public final boolean isSystem;
        /**
         * Received bytes for the app's uid as reported by TrafficStats, with negatives clamped to
         * 0. It drives the data sort and the data badge.
         */
        public final long rxBytes;

        public AppItem(String packageName, String label, Drawable icon, int uid, boolean isSystem, long rxBytes) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
            this.uid = uid;
            this.isSystem = isSystem;
            this.rxBytes = rxBytes;
        }
    }

    /**
     * Caches a row's child views in the card's tag, so recycled rows skip both building and
     * lookups.
     */
    private static class ItemViewHolder {
        LinearLayout card;
        ImageView ivIcon;
        TextView tvLabel;
        TextView tvPkg;
        TextView tvTypeBadge;
        TextView tvDataBadge;
    }

    // BaseAdapter safe recycler controller
    private class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return displayedApps.size();
        }

        @Override
        public AppItem getItem(int position) {
            return displayedApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;

            // A null convertView means the list has no recycled row to reuse, so a full card is
            // built and its holder stored as the tag.
            if (convertView == null) {
                LinearLayout card = new LinearLayout(MainActivity.this);
                convertView = card;
                card.setOrientation(LinearLayout.HORIZONTAL);
                card.setGravity(Gravity.CENTER_VERTICAL);
                card.setPadding(dp(12), dp(10), dp(16), dp(10));
                card.setFocusable(true);
                card.setFocusableInTouchMode(true);
                card.setClickable(true);

                // Each row gets its own selector instance, because a StateListDrawable holds
                // per-view state.
                card.setBackground(createItemSelector());
                card.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(100).start();
                    } else {
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                    }
                });

                ImageView ivIcon = new ImageView(MainActivity.this);
                LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(dp(44), dp(44));
                ivParams.setMarginEnd(dp(14));
                ivIcon.setLayoutParams(ivParams);
                card.addView(ivIcon);

                LinearLayout infoLayout = new LinearLayout(MainActivity.this);
                infoLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                infoLayout.setLayoutParams(infoParams);

                TextView tvLabel = new TextView(MainActivity.this);
                tvLabel.setTextColor(COLOR_TEXT_PRIMARY);
                tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tvLabel.setTypeface(Typeface.DEFAULT_BOLD);
                infoLayout.addView(tvLabel);

                TextView tvPkg = new TextView(MainActivity.this);
                tvPkg.setTextColor(COLOR_TEXT_MUTED);
                tvPkg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                infoLayout.addView(tvPkg);

                LinearLayout badgesRow = new LinearLayout(MainActivity.this);
                badgesRow.setOrientation(LinearLayout.HORIZONTAL);
                badgesRow.setPadding(0, dp(4), 0, 0);

                TextView tvTypeBadge = createBadgeView();
                badgesRow.addView(tvTypeBadge);

                TextView tvDataBadge = createBadgeView();
                badgesRow.addView(tvDataBadge);

                infoLayout.addView(badgesRow);
                card.addView(infoLayout);

                TextView tvActionLabel = new TextView(MainActivity.this);
                tvActionLabel.setText("Force Stop >");
                tvActionLabel.setTextColor(COLOR_ACCENT_TEAL);
                tvActionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvActionLabel.setTypeface(Typeface.DEFAULT_BOLD);
                tvActionLabel.setPadding(dp(8), dp(4), dp(8), dp(4));
                card.addView(tvActionLabel);

                holder = new ItemViewHolder();
                holder.card = card;
                holder.ivIcon = ivIcon;
                holder.tvLabel = tvLabel;
                holder.tvPkg = tvPkg;
                holder.tvTypeBadge = tvTypeBadge;
                holder.tvDataBadge = tvDataBadge;

                card.setTag(holder);
            } else {
                // A recycled row. Every bound field below must be set in all branches, or values
                // from the row's previous app would remain.
                holder = (ItemViewHolder) convertView.getTag();
            }

            AppItem item = getItem(position);

            holder.ivIcon.setImageDrawable(item.icon);
            holder.tvLabel.setText(item.label);
            holder.tvPkg.setText(item.packageName);

            if (item.isSystem) {
                holder.tvTypeBadge.setText("SYSTEM");
                holder.tvTypeBadge.setTextColor(0xFFFFB74D);
                setBadgeBackground(holder.tvTypeBadge, COLOR_BADGE_SYSTEM);
            } else {
                holder.tvTypeBadge.setText("USER");
                holder.tvTypeBadge.setTextColor(0xFF81C784);
                setBadgeBackground(holder.tvTypeBadge, COLOR_BADGE_USER);
            }

            // For 5,242,880 bytes, this shows "⬇ 5.0 MB". Apps with no recorded bytes show no data
            // badge.
            if (item.rxBytes > 0) {
                double rxMb = item.rxBytes / (1024.0 * 1024.0);
                holder.tvDataBadge.setVisibility(View.VISIBLE);
                holder.tvDataBadge.setText(String.format(Locale.US, "⬇ %.1f MB", rxMb));
                holder.tvDataBadge.setTextColor(COLOR_ACCENT_PURPLE);
                setBadgeBackground(holder.tvDataBadge, COLOR_BADGE_DATA);
            } else {
                // Setting GONE here also hides a badge left visible by the row's previous app.
                holder.tvDataBadge.setVisibility(View.GONE);
            }

            // The listener is set on every bind because the lambda captures this row's item.
            // Without this, a recycled row would open Settings for the app it showed before. A
            // manual tap also ends any running batch.
            convertView.setOnClickListener(v -> {
                batchClosing = false;
                batchVisitedPackages.clear();
                launchAppDetailsSettings(item.packageName);
            });

            return convertView;
        }

        /**
         * Creates an unstyled badge. Its text, colour and background are set for each row in
         * getView.
         */
        private TextView createBadgeView() {
            TextView badge = new TextView(MainActivity.this);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setPadding(dp(6), dp(2), dp(6), dp(2));
            LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bParams.setMarginEnd(dp(6));
            badge.setLayoutParams(bParams);
            return badge;
        }

        /**
         * A new rounded drawable is made on each bind, so recycled badges never share a
         * background.
         */
        private void setBadgeBackground(TextView badge, int solidColor) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(solidColor);
            bg.setCornerRadius(dp(4));
            badge.setBackground(bg);
        }
    }
}
