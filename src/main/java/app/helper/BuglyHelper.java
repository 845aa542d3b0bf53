/*
 * Wraps Bugly crash reporting in static calls: initBugly starts the reporter for the given
 * activity and keeps that activity, setBuglyUserId attaches a user id to later reports, and both
 * error methods send a message as a caught exception.
 */
package app.helper;

import android.app.Activity;

import com.tencent.bugly.crashreport.CrashReport;

public class BuglyHelper {
    static Activity activity;

    public BuglyHelper() {
    }

    public static void reportExportError(String message) {
        reportError(message);
    }

    public static void setBuglyUserId(String userId) {
        CrashReport.setUserId(userId);
    }

    public static void initBugly(Activity act) {
        activity = act;
        CrashReport.initCrashReport(act, "YOUR_BUGLY_APP_ID", true);
    }

    public static void reportError(String message) {
        // The Throwable is only created and never thrown, so its recorded stack trace points at
        // the caller of reportError.
        Throwable throwable = new Throwable(message);
        CrashReport.postCatchedException(throwable);
    }
}
