/*
 * Shows a Fire TV screen that lists the packages from FireTvDebloatManager's catalog, lets the
 * user change selections with presets or by clicking rows, and passes the list to the manager to
 * disable or restore packages. Catalog loads, apply and restore all run on one background
 * executor. Their results come back to the UI thread through mainHandler, and each apply or
 * restore ends by reloading the catalog, unless the screen has been closed by then. The activity,
 * the adapter and the row views share the debloatItems list and change item fields in place; the
 * background apply works on copies taken when it starts. When a manager call reports failure while
 * the screen is still open, a dialog shows its output and can copy adb disable commands to the
 * clipboard.
 */
package com.custom.tvcleaner;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity with no XML layout: buildView creates the whole view tree in code, and the inner
 * adapter and row classes read the enclosing activity's fields directly.
 */
public class FireTvDebloatActivity extends Activity {

    // Sleek Dark Theme Colors
    private static final int COLOR_BG = Color.parseColor("#0F0F12");
    /**
     * The card colours are used only by DebloatRowView, as its resting and focused backgrounds.
     */
    private static final int COLOR_CARD_BG = Color.parseColor("#1B1B22");
    private static final int COLOR_CARD_FOCUS = Color.parseColor("#282836");
    private static final int COLOR_ACCENT_TEAL = Color.parseColor("#03DAC5");
    private static final int COLOR_ACCENT_PURPLE = Color.parseColor("#BB86FC");
    private static final int COLOR_ACCENT_GREEN = Color.parseColor("#4CAF50");
    private static final int COLOR_ACCENT_YELLOW = Color.parseColor("#FFC107");
    private static final int COLOR_ACCENT_RED = Color.parseColor("#CF6679");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#9E9E9E");

    /**
     * One worker thread runs tasks in the order they are submitted, so a catalog load, an apply
     * and a restore never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts work to the main looper, because the list, the adapter and toasts must be handled on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ListView listView;
    private DebloatListAdapter listAdapter;
    /**
     * The adapter reads this field on every call, so the contents are replaced in place on the
     * main thread. Presets and row clicks change the isSelected flags of the items it holds.
     */
    private List<FireTvDebloatManager.DebloatItem> debloatItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildView());
        // Must run after setContentView(buildView()), because the load's callback uses
        // listAdapter, which buildView assigns.
        loadDebloatCatalog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After shutdown the executor accepts no new tasks, but tasks already queued still run.
        executor.shutdown();
    }

    /**
     * Builds the screen from top to bottom: header, preset button row, then the list, which takes
     * the remaining height.
     */
    private View buildView() {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(COLOR_BG);
        container.setPadding(dp(24), dp(24), dp(24), dp(24));

        // --- Header ---
        TextView title = new TextView(this);
        title.setText("\uD83D\uDEE1 Fire TV System Debloater");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setTextColor(COLOR_TEXT_PRIMARY);
        title.setTypeface(null, Typeface.BOLD);
        container.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("Disable background telemetry, ad banners & forced updates. 100% reversible via Restore All.");
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitle.setTextColor(COLOR_TEXT_SECONDARY);
        subtitle.setPadding(0, dp(4), 0, dp(16));
        container.addView(subtitle);

        // --- Quick Presets Row ---
        LinearLayout presetRow = new LinearLayout(this);
        presetRow.setOrientation(LinearLayout.HORIZONTAL);
        presetRow.setGravity(Gravity.CENTER_VERTICAL);
        presetRow.setPadding(0, 0, 0, dp(16));

        TextView btnSafe = createPillButton("\uD83D\uDFE2 Safe Preset", COLOR_ACCENT_GREEN);
        // The three presets pass modes 0, 1 and 2 to FireTvDebloatManager.applyPreset; the label
        // is only echoed in a toast.
        btnSafe.setOnClickListener(v -> applyPresetMode(0, "Safe Preset: Ads, Telemetry & Shipping"));
        presetRow.addView(btnSafe);

        TextView btnRecommended = createPillButton("\u2728 Recommended", COLOR_ACCENT_TEAL);
        btnRecommended.setOnClickListener(v -> applyPresetMode(1, "Recommended Preset: Safe + Live TV & News"));
        presetRow.addView(btnRecommended);

        TextView btnMax = createPillButton("\u26A1 Max Debloat", COLOR_ACCENT_YELLOW);
        btnMax.setOnClickListener(v -> applyPresetMode(2, "Max Debloat: Disables all non-critical Amazon overlays"));
        presetRow.addView(btnMax);

        TextView btnRestore = createPillButton("\u21BA Restore All", COLOR_ACCENT_PURPLE);
        // Restore does not go straight to the background; it opens a confirmation dialog first.
        btnRestore.setOnClickListener(v -> confirmRestoreAll());
        presetRow.addView(btnRestore);

        TextView btnApply = createPillButton("\u2714 Apply Changes", COLOR_TEXT_PRIMARY);
        btnApply.setOnClickListener(v -> confirmApplyChanges());
        presetRow.addView(btnApply);

        container.addView(presetRow);

        // --- ListView for packages ---
        listView = new ListView(this);
        listView.setDivider(null);
        listView.setDividerHeight(dp(6));
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listAdapter = new DebloatListAdapter();
        listView.setAdapter(listAdapter);

        // A height of 0 with weight 1 makes the list fill whatever vertical space the header and
        // preset row leave.
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        listLp.weight = 1;
        container.addView(listView, listLp);

        return container;
    }

    /**
     * Fetches the catalog off the UI thread and applies preset mode 0 before the items reach the
     * list. After any reload, including the ones that follow apply and restore, the selection
     * shown is whatever mode 0 gives.
     */
    private void loadDebloatCatalog() {
        // After onDestroy the executor is shut down and would reject the load.
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            List<FireTvDebloatManager.DebloatItem> items = FireTvDebloatManager.getCatalog(this);
            // Default to Safe preset mode on load
            FireTvDebloatManager.applyPreset(items, 0);
            // Clears and refills the shared list on the main thread, then notifies the adapter so
            // the rows rebind to the new items.
            mainHandler.post(() -> {
                debloatItems.clear();
                debloatItems.addAll(items);
                listAdapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Runs on the UI thread and changes the shown items in place; notifyDataSetChanged makes every
     * visible row call bind again.
     */
    private void applyPresetMode(int mode, String label) {
        FireTvDebloatManager.applyPreset(debloatItems, mode);
        listAdapter.notifyDataSetChanged();
        Toast.makeText(this, label, Toast.LENGTH_SHORT).show();
    }

    /**
     * Counts only items that are selected, installed and not yet disabled. For example, three
     * selected items where one is already disabled and one is not installed give count 1. A count
     * of 0 shows a toast and no dialog.
     */
    private void confirmApplyChanges() {
        StringBuilder found = new StringBuilder();
        int count = 0;
        for (FireTvDebloatManager.DebloatItem item : debloatItems) {
            if (item.isSelected && item.isInstalled && !item.isCurrentlyDisabled) {
                found.append("\u2022 ").append(item.friendlyName).append(" (").append(item.packageName).append(")\n");
                count++;
            }
        }

        if (count == 0) {
            Toast.makeText(this, "No new packages selected to disable.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Execute starts executeApply; Cancel has a null listener, so it only dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("Confirm Debloat (" + count + " packages)")
                .setMessage("TV Clean Home will run 'pm disable-user' on:\n\n" + found +
                        "\nSystem packages will only be dormant. You can restore them anytime with 'Restore All'.")
                .setPositiveButton("Execute", (dialog, which) -> executeApply())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Passes copies of the whole list to the manager, not only the items counted in the dialog, so
     * presets, row clicks and reloads during the run don't change what it processes. outBuffer
     * collects the text shown in the failure dialog.
     */
    private void executeApply() {
        Toast.makeText(this, "Applying package modifications...", Toast.LENGTH_SHORT).show();
        List<FireTvDebloatManager.DebloatItem> chosen = new ArrayList<>();
        for (FireTvDebloatManager.DebloatItem item : debloatItems) {
            FireTvDebloatManager.DebloatItem copy = new FireTvDebloatManager.DebloatItem(item.packageName, item.friendlyName, item.description, item.tier);
            copy.isInstalled = item.isInstalled;
            copy.isSelected = item.isSelected;
            chosen.add(copy);
        }
        executor.execute(() -> {
            StringBuilder outBuffer = new StringBuilder();
            boolean success = FireTvDebloatManager.disableSelectedPackages(this, chosen, outBuffer);
            mainHandler.post(() -> {
                if (success) {
                    Toast.makeText(this, "Debloat applied successfully!", Toast.LENGTH_LONG).show();
                } else {
                    // Show dialog instructing developer to execute the companion ADB powershell script!
                    showAdbRequiredDialog(outBuffer.toString());
                }
                // Reloads whether or not the apply succeeded, so the Active and Disabled labels
                // are rebuilt from a fresh catalog.
                loadDebloatCatalog(); // reload statuses
            });
        });
    }

    /**
     * Restore ignores the current selection; only the output buffer and the success flag come back
     * from the manager.
     */
    private void confirmRestoreAll() {
        new AlertDialog.Builder(this)
                .setTitle("Restore All Packages?")
                .setMessage("This will re-enable all Fire OS packages back to their default factory state.")
                .setPositiveButton("Restore All", (dialog, which) -> {
                    Toast.makeText(this, "Restoring all packages...", Toast.LENGTH_SHORT).show();
                    executor.execute(() -> {
                        StringBuilder outBuffer = new StringBuilder();
                        boolean success = FireTvDebloatManager.restoreAll(this, outBuffer);
                        mainHandler.post(() -> {
                            if (success) {
                                Toast.makeText(this, "All packages restored!", Toast.LENGTH_LONG).show();
                            } else {
                                showAdbRequiredDialog(outBuffer.toString());
                            }
                            loadDebloatCatalog();
                        });
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Shows how to run the commands through ADB, unless the screen is closing or closed. An empty
     * logDetail is replaced with a fixed fallback line in the log section.
     */
    private void showAdbRequiredDialog(String logDetail) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle("ADB Permission Required")
                .setMessage("Fire OS blocks normal apps from modifying system packages without ADB authorization.\n\n" +
                        "To grant permission:\n" +
                        "1. Turn ON ADB Debugging in Fire TV Settings \u2794 My Fire TV \u2794 Developer Options.\n" +
                        "2. Connect your PC over Wi-Fi and run the companion script: .\\debloat_firetv.ps1\n\n" +
                        "Log detail:\n" + (logDetail.isEmpty() ? "Permission denied by OS" : logDetail))
                .setPositiveButton("Copy ADB Commands", (dialog, which) -> {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // getSystemService may return null here; in that case nothing is copied and no
                    // toast appears.
                    if (clipboard != null) {
                        StringBuilder cmds = new StringBuilder();
                        for (FireTvDebloatManager.DebloatItem item : debloatItems) {
                            // The command list takes every selected item outside NEVER_TOUCH,
                            // including ones that are not installed or are already disabled. This
                            // differs from the filter in confirmApplyChanges, so the two counts
                            // can differ.
                            if (item.isSelected && item.tier != FireTvDebloatManager.Tier.NEVER_TOUCH) {
                                cmds.append("adb shell pm disable-user --user 0 ").append(item.packageName).append("\n");
                            }
                        }
                        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("ADB Debloat Commands", cmds.toString()));
                        Toast.makeText(this, "Commands copied to clipboard!", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("OK", null)
                .show();
    }

    /**
     * Builds a focusable pill button for D-pad navigation. When focused it shows the accent colour
     * as a thicker border and scales up slightly.
     */
    private TextView createPillButton(String text, int accentColor) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setTextColor(COLOR_TEXT_PRIMARY);
        btn.setFocusable(true);
        btn.setFocusableInTouchMode(true);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(14), dp(8), dp(14), dp(8));
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The right margin of 10 dp spaces the pills in the horizontal row; the last one keeps its
        // margin too.
        lp.setMargins(0, 0, dp(10), 0);
        btn.setLayoutParams(lp);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#22222E"));
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(1), Color.parseColor("#38384A"));

        GradientDrawable bgFocus = new GradientDrawable();
        bgFocus.setColor(Color.parseColor("#2E2E40"));
        bgFocus.setCornerRadius(dp(18));
        bgFocus.setStroke(dp(2), accentColor);

        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state that matches, and the empty state set matches
        // everything, so the focused entry must be added before it.
        states.addState(new int[]{android.R.attr.state_focused}, bgFocus);
        states.addState(new int[]{}, bg);
        btn.setBackground(states);

        // Scales to 105% on focus and back to 100% on blur over 120 ms; only the drawing is
        // scaled, so layout is not affected.
        btn.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(120).start();
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start();
            }
        });

        return btn;
    }

    /**
     * Reads debloatItems live at each call, so any change to the list must be followed by
     * notifyDataSetChanged on the main thread.
     */
    private class DebloatListAdapter extends BaseAdapter {
        @Override
        public int getCount() { return debloatItems.size(); }

        @Override
        public FireTvDebloatManager.DebloatItem getItem(int position) { return debloatItems.get(position); }

        /**
         * The position doubles as the ID, so IDs are not stable across reloads.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DebloatRowView rowView;
            // Reuses a recycled row only if it is a DebloatRowView; instanceof is false for null,
            // which creates a new row.
            if (convertView instanceof DebloatRowView) {
                rowView = (DebloatRowView) convertView;
            } else {
                rowView = new DebloatRowView(FireTvDebloatActivity.this);
            }
            rowView.bind(getItem(position));
            return rowView;
        }
    }

    /**
     * A card row with a check mark, name and description, and a tier and status column. Each
     * instance is recycled across items through bind.
     */
    private class DebloatRowView extends LinearLayout {
        private final TextView tvCheck;
        private final TextView tvName;
        private final TextView tvDesc;
        private final TextView tvTier;
        private final TextView tvStatus;
        /**
         * Changes whenever the row is recycled; the click listener reads it at click time, so a
         * click always affects the item currently shown.
         */
        private FireTvDebloatManager.DebloatItem boundItem;

        public DebloatRowView(android.content.Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setFocusable(true);
            setFocusableInTouchMode(true);
            setPadding(dp(14), dp(14), dp(14), dp(14));

            GradientDrawable bg = new GradientDrawable();
            bg.setColor(COLOR_CARD_BG);
            bg.setCornerRadius(dp(10));
            bg.setStroke(dp(1), Color.parseColor("#282836"));

            GradientDrawable bgFocus = new GradientDrawable();
            bgFocus.setColor(COLOR_CARD_FOCUS);
            bgFocus.setCornerRadius(dp(10));
            bgFocus.setStroke(dp(2), COLOR_ACCENT_TEAL);

            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_focused}, bgFocus);
            states.addState(new int[]{}, bg);
            setBackground(states);

            setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(100).start();
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                }
            });

            setOnClickListener(v -> {
                // Flips isSelected on the shared item and redraws only this row's check mark. A
                // null item and NEVER_TOUCH items get the protected toast instead.
                if (boundItem != null && boundItem.tier != FireTvDebloatManager.Tier.NEVER_TOUCH) {
                    boundItem.isSelected = !boundItem.isSelected;
                    updateCheckState();
                } else {
                    Toast.makeText(getContext(), "Protected system service. Cannot be toggled.", Toast.LENGTH_SHORT).show();
                }
            });

            // 1. Check checkbox
            tvCheck = new TextView(context);
            tvCheck.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvCheck.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            tvCheck.setGravity(Gravity.CENTER);
            // A fixed width for the check column keeps names aligned whether it shows a lock or a
            // bracketed mark.
            tvCheck.setWidth(dp(36));
            addView(tvCheck);

            // 2. Content section (Name + Desc)
            LinearLayout contentLl = new LinearLayout(context);
            contentLl.setOrientation(LinearLayout.VERTICAL);
            // A width of 0 with weight 1 gives the name and description all horizontal space left
            // between the check column and the status column.
            LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            contentLp.setMargins(dp(12), 0, dp(12), 0);
            contentLl.setLayoutParams(contentLp);

            tvName = new TextView(context);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvName.setTextColor(COLOR_TEXT_PRIMARY);
            tvName.setTypeface(null, Typeface.BOLD);
            contentLl.addView(tvName);

            tvDesc = new TextView(context);
            tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvDesc.setTextColor(COLOR_TEXT_SECONDARY);
            contentLl.addView(tvDesc);

            addView(contentLl);

            // 3. Tier & Status column
            LinearLayout statusLl = new LinearLayout(context);
            statusLl.setOrientation(LinearLayout.VERTICAL);
            statusLl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            tvTier = new TextView(context);
            tvTier.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvTier.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            statusLl.addView(tvTier);

            tvStatus = new TextView(context);
            tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvStatus.setTypeface(Typeface.MONOSPACE);
            statusLl.addView(tvStatus);

            addView(statusLl);
        }

        /**
         * Fills every view from the item, so a recycled row shows nothing from its previous item.
         * Any tier other than SAFE or CAUTION is shown as NEVER TOUCH.
         */
        public void bind(FireTvDebloatManager.DebloatItem item) {
            this.boundItem = item;
            tvName.setText(item.friendlyName + " (" + item.packageName + ")");
            tvDesc.setText(item.description);

            if (item.tier == FireTvDebloatManager.Tier.SAFE) {
                tvTier.setText("SAFE");
                tvTier.setTextColor(COLOR_ACCENT_GREEN);
            } else if (item.tier == FireTvDebloatManager.Tier.CAUTION) {
                tvTier.setText("CAUTION");
                tvTier.setTextColor(COLOR_ACCENT_YELLOW);
            } else {
                tvTier.setText("NEVER TOUCH");
                tvTier.setTextColor(COLOR_ACCENT_RED);
            }

            // Not Installed takes priority over the disabled flag; an installed item shows
            // Disabled or Active from isCurrentlyDisabled.
            if (!item.isInstalled) {
                tvStatus.setText("Not Installed");
                tvStatus.setTextColor(COLOR_TEXT_SECONDARY);
            } else if (item.isCurrentlyDisabled) {
                tvStatus.setText("\u25CF Disabled");
                tvStatus.setTextColor(COLOR_ACCENT_YELLOW);
            } else {
                tvStatus.setText("\u25CF Active");
                tvStatus.setTextColor(COLOR_ACCENT_GREEN);
            }

            updateCheckState();
        }

        private void updateCheckState() {
            // Guards against clicks or calls before the first bind.
            if (boundItem == null) return;
            if (boundItem.tier == FireTvDebloatManager.Tier.NEVER_TOUCH) {
                tvCheck.setText("\uD83D\uDD12"); // Lock icon
                tvCheck.setTextColor(COLOR_ACCENT_RED);
            } else if (boundItem.isSelected) {
                tvCheck.setText("[\u2714]");
                tvCheck.setTextColor(COLOR_ACCENT_TEAL);
            } else {
                tvCheck.setText("[ ]");
                tvCheck.setTextColor(COLOR_TEXT_SECONDARY);
            }
        }
    }

    private int dp(int dp) {
        // Converts density-independent pixels to pixels for the current screen; the cast
        // truncates. For example, at density 2.0, dp(24) gives 48 and at 1.5 dp(1) gives 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
