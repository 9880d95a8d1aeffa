/*
 * Keeps the app's LauncherActivity in front by watching window changes and the HOME key through an
 * accessibility service. When a window from either stock launcher package comes forward, a delayed
 * redirect is scheduled; any other window, or an allowlisted or settings activity, cancels it.
 * Only one redirect is pending at a time, held in pendingRedirect and run on the main-looper
 * handler, and lastLaunchTime throttles how often those redirects actually launch.
 */
package com.custom.tvcleaner;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

public class TvHomeAccessibilityService extends AccessibilityService {

    private static final String AMAZON_TV_LAUNCHER_PKG = "com.amazon.tv.launcher";
    private static final String GOOGLE_TV_LAUNCHER_PKG = "com.google.android.apps.tv.launcherx";

    /**
     * Every redirect runs on the main looper after its delay, and removeCallbacks on this same
     * handler is what cancels it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastLaunchTime = 0;
    private Runnable pendingRedirect = null;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        // The service info is replaced as a whole here, so these values govern events and key
        // filtering from now on. onKeyEvent only receives keys because of
        // FLAG_REQUEST_FILTER_KEY_EVENTS.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Listen to window state changes to detect when the Amazon/Google TV launcher comes to the front
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Request key event filtering and access to interactive windows
        info.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS |
                     AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        info.notificationTimeout = 50; // Low timeout for fast detection of home screen window changes

        setServiceInfo(info);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // The allowlist and settings checks run before the package test, so a matching activity
        // cancels the redirect even when it belongs to a stock launcher package.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence packageName = event.getPackageName();
            CharSequence className = event.getClassName();

            // 1. Allowlisted activities (freeplay, dialogs, search, live): cancel any redirect
            if (isFreeplayOrAllowedActivity(className)) {
                cancelPendingRedirect();
                return;
            }

            // 2. Native Fire TV Settings or quick-settings interface: do not hijack the launch stack
            if (isFireTvSettingsActivity(className)) {
                cancelPendingRedirect();
                return;
            }

            // 3. Normal Redirection checks
            if (packageName != null && AMAZON_TV_LAUNCHER_PKG.contentEquals(packageName)) {
                scheduleCleanHome(50); // bring CleanHome back almost instantly once the Amazon launcher shows
            } else if (packageName != null && GOOGLE_TV_LAUNCHER_PKG.contentEquals(packageName)) {
                scheduleCleanHome(400); // Small delay for Google TV Launcher X
            } else {
                // If we are in any other foreground application (e.g. Prime Video, Alarm, YouTube),
                // we cancel any pending redirect immediately so we don't interrupt the user
                cancelPendingRedirect();
            }
        }
    }

    private boolean isFreeplayOrAllowedActivity(CharSequence className) {
        // A null class name matches nothing, so the event falls through to the next checks.
        if (className == null) return false;
        String name = className.toString();
        // Allow page, dialog, search, live and freeplay activities to run freely
        return name.contains("PageActivity") || 
               name.contains("ModalDialogActivity") || 
               name.contains("SearchTextInputActivity") ||
               name.contains(".live.") ||
               name.contains("fullscreeneducation") ||
               name.contains("freeplay");
    }

    /**
     * Because matching uses contains, SettingsActivity alone already covers MainSettingsActivity,
     * and any class under a .settings. or .hud. package segment also matches.
     */
    private boolean isFireTvSettingsActivity(CharSequence className) {
        if (className == null) return false;
        String name = className.toString();
        // Native Fire TV settings and HUD activities
        return name.contains("MainSettingsActivity") || 
               name.contains("SettingsActivity") ||
               name.contains("QuickSettingsProxyActivity") ||
               name.contains(".settings.") ||
               name.contains("HudActivity") ||
               name.contains(".hud.");
    }

    private void scheduleCleanHome(long delayMs) {
        // Cancelling first means a new launcher event restarts the delay rather than queuing a
        // second runnable.
        cancelPendingRedirect();
        pendingRedirect = new Runnable() {
            @Override
            public void run() {
                long currentTime = SystemClock.elapsedRealtime();
                // Throttle relaunches to prevent repeated launches and flicker
                if (currentTime - lastLaunchTime > 300) {
                    lastLaunchTime = currentTime;
                    launchCleanHome();
                }
            }
        };
        handler.postDelayed(pendingRedirect, delayMs);
    }

    private void cancelPendingRedirect() {
        if (pendingRedirect != null) {
            handler.removeCallbacks(pendingRedirect);
            // Cleared after removal so that a later cancel does nothing.
            pendingRedirect = null;
        }
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Consume HOME key on both down and up; launch on up
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            // Launching only on ACTION_UP gives one launch per press. Cancelling first stops a
            // queued redirect from launching a second time right after.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Cancel any pending redirect and launch CleanHome immediately
                cancelPendingRedirect();
                launchCleanHome();
            }
            // Returning true consumes the event, stopping it from dispatching to the TV OS launcher.
            return true;
        }
        // All other keys go to the default handling, which does not consume them.
        return super.onKeyEvent(event);
    }

    private void launchCleanHome() {
        // NEW_TASK is required to start an activity from a service. Together with CLEAR_TOP and
        // SINGLE_TOP, an existing LauncherActivity at the top of its task is reused rather than
        // stacked again.
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onInterrupt() {
        // Drops any queued redirect when the system interrupts the service; lastLaunchTime is
        // kept.
        cancelPendingRedirect();
    }
}
