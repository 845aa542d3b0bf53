/*
 * Gives the game's web layer static access to device services (clipboard, locale, app version,
 * store and browser links, vibration) and a way to send messages back to the page. Before the
 * device calls are used, initialize must store the activity, and messages reach the page only once
 * it has stored a web view. Each outgoing message is a JSON object whose "tag" field names the
 * event, and it is delivered on the main thread.
 */
package app.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import demo.xkl.WebViewGame;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    /**
     * Set by initialize and read by the clipboard, locale, version, store, browser and vibration
     * calls, so those need initialize to have run first.
     */
    public static Activity activity;

    private static Vibrator vibrator;
    /**
     * The only target of postToWebView; while it is null, posted messages are dropped when they
     * run.
     */
    private static WebViewGame webView;
    public static void copyToClipboard(final String text) {
        final Context context = activity;
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Looked up inside the runnable so the clipboard is touched on the UI thread;
                    // setText replaces the whole clipboard content with plain text.
                    ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setText(text);
                }
            };
            activity.runOnUiThread(runnable);
        } catch (Exception ex) {
            // Only a failure while posting the runnable is caught here; errors inside run happen
            // later on the UI thread.
            ex.printStackTrace();
        }
    }

    public static void sendToWeb(String tag, JSONObject data) {
        JSONObject json = null;
        if (data != null) {
            // The caller's object is used as it is, so the tag field added below also ends up in
            // that object.
            json = data;
        } else {
            json = new JSONObject();
        }
        try {
            // A data field already named tag is overwritten by the event name.
            json.put("tag", tag);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        postToWebView(0, json);
    }

    /**
     * Returns the Chinese code from getChineseLocale when there is one. Otherwise it joins
     * language and country with a dash, such as en-US, and a locale without a country gives a
     * trailing dash, such as fr-.
     */
    public static String getLanguage() {
        Locale locale = null;
        // From API 24 the configuration holds a locale list, and its first entry is the user's top
        // preference; older versions expose a single locale.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = activity.getResources().getConfiguration().getLocales().get(0);
        } else{
            locale = activity.getResources().getConfiguration().locale;
        }

        String zh_locale = getChineseLocale();
        String language = null;
        if (zh_locale == null) {
            language = locale.getLanguage() + "-" + locale.getCountry();
        } else {
            language = zh_locale;
        }
        return language;
    }

    /**
     * Maps every Chinese locale to one of two codes and returns null for any other language.
     * Example: zh-Hant-CN contains Hant and gives zh-TW, zh-HK matches a listed tag and gives
     * zh-TW, and zh-SG matches neither and gives zh-CN.
     */
    public static String getChineseLocale() {
        Locale locale = null;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = activity.getResources().getConfiguration().getLocales().get(0);
        } else{
            locale = activity.getResources().getConfiguration().locale;
        }

        if (locale.getLanguage().equals("zh")) {
            String tags = locale.toLanguageTag();
            if (tags != null && (locale.toLanguageTag().contains("Hant") ||
                    tags.equals("zh-TW") || tags.equals("zh-HK") ||
                    tags.equals("zh-MO"))) {
                return "zh-TW";
            } else {
                return "zh-CN";
            }
        }
        return null;
    }

    public static String getAppVersion() {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Used when the package manager cannot find this app's own package, so callers always
            // get a string.
            return "0.0.0";
        }
    }

    public static void openMarket(String pkg){
        try {
            // Any failure, including no app handling market links, is swallowed, so the call then
            // does nothing.
            Uri uri = Uri.parse("market://details?id=" + pkg);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(goToMarket);
        }catch (Exception e){}
    }

    /**
     * Replaces any earlier activity and web view; the other calls use whatever was stored last.
     */
    public static void initialize(Activity owner, WebViewGame webViewGame) {
        activity = owner;
        webView = webViewGame;
    }

    public static void vibrate(int value , int v1 , int v2){
        // The service is fetched again on each call and kept in the static field.
        vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator.hasVibrator()){
            // Stops any vibration still running so calls do not overlap. With -1 the pattern plays
            // once: a 10 ms wait, then 120 ms of vibration.
            vibrator.cancel();
            long[] pattern = {10, 120}; // 停止 开启
            vibrator.vibrate(pattern,-1);
        }
    }

    public static void openBrowser(final String url) {
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse(url));
        // The stock browser is asked for first. Where it is absent, any app that opens the link
        // takes it.
        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent.setComponent(null);
            activity.startActivity(intent);
        }
    }

    /**
     * Returns at once, and the message is delivered later on the main thread, where WebView calls
     * must be made. Because data is read only when the runnable runs, changes the caller makes to
     * it in the meantime are sent too.
     */
    public static void postToWebView(final int code, final JSONObject data) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, not when it is posted, so a web view that
                // initialize stores in between still receives the message.
                if (webView != null) {
                    try {
                        webView.postMessage(0, data);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }
}
