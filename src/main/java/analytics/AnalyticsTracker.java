/*
 * Runs one Google Analytics tracker session at a time and reports page views to it. startTracking
 * opens a session on the default account, and trackPageView switches to the page account whenever
 * an action is given, restarting the session as needed. The tracker and its account are held in
 * static fields, so calls made before startTracking, or after stopTracking, report nothing.
 */
package analytics;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import ralrarex.android.ui.IApplication;

public final class AnalyticsTracker {

    private static GoogleAnalyticsTracker tracker;
    private static String trackedAccount;
    private static String defaultAccount = "UA-XXXXXXXX-2";
    private static String pageAccount = "UA-XXXXXXXX-1";

    public static void startTracking() {
        startSession(defaultAccount);
    }

    /**
     * Any open session is stopped first, so only one tracker session is ever live and
     * trackedAccount always names its account.
     */
    private static void startSession(String account) {
        if (tracker != null) {
            stopTracking();
        }
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start(account, IApplication.getInstance());
        trackedAccount = account;
    }

    /**
     * The path is "/" plus the package name, the class name and then the action. For example,
     * className "Main" with action "buy" gives "/<package>/Main/buy" on the page account. A null
     * className becomes "/<package>/".
     */
    protected static void trackPageView(boolean page, String className, String action) {
        if (tracker != null) {
            IApplication application = IApplication.getInstance();
            String account = defaultAccount;
            if (action != null && action.length() > 0) {
                account = pageAccount;
            }
            if (trackedAccount == null || !trackedAccount.equals(account)) {
                startSession(account);
            }
            if (className == null) {
                className = "";
            }
            if (!className.startsWith("/")) {
                className = "/" + className;
            }
            className = "/" + application.getPackageName() + className;
            if (action != null && action.length() > 0) {
                tracker.b(action);
                className += "/" + action;
            }
            tracker.trackPageView(className);
            // Each page view is sent at once rather than left queued.
            dispatch();
        }
    }

    public static void stopTracking() {
        if (tracker != null) {
            tracker.stop();
        }
        tracker = null;
        trackedAccount = null;
    }

    public static void dispatch() {
        if (tracker != null) {
            tracker.dispatch();
        }
    }
}
