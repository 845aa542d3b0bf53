/*
 * Robolectric tests that start the app through Page and call each helper job by class name, method
 * name and arguments through the Native interface, as the page does. Each test then checks the
 * Android side that the job reaches: the clipboard, started intents, the vibrator, log lines, or
 * the message the page receives. The locale test instead calls JsBridge.getLanguage directly,
 * after changing the activity's configuration for each case.
 */
package app.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;

import demo.xkl.Page;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each helper job as the page calls it through the app's "Native" interface. */
@RunWith(RobolectricTestRunner.class)
public class HelperCallsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a freshly started app.
     */
    private final Page page = new Page();

    @Test
    public void copiesTextToTheClipboard() throws Exception {
        page.call("NativeHelper", "copyToClipboard", "invite code 42");
        ClipboardManager clip = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clip.getText().toString());
    }

    @Test
    public void sendsAppParamsToThePage() throws Exception {
        // The single empty string makes the argument array [""], so invoke picks a sendAppParams
        // that takes one parameter.
        page.call("NativeHelper", "sendAppParams", "");
        JSONObject data = page.lastMessage().getJSONObject("data");
        assertEquals("Native.Helper.GetAppParams", data.getString("tag"));
        assertEquals("1.0.0", data.getString("appVersion"));
        // With Robolectric's default active network the expected value is "1";
        // reportsNoNetworkAsZero removes that network to get "0".
        assertEquals("1", data.getString("network"));
        assertEquals("en-US", data.getString("language"));
        assertEquals(101, data.getInt("channelID"));
    }

    @Test
    public void opensTheStorePage() throws Exception {
        page.call("NativeHelper", "rateGame", "");
        Intent rate = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.dfxhmnq.ysgame.meta", rate.getDataString());
        page.call("NativeHelper", "openMarket", "org.example.other");
        assertEquals("market://details?id=org.example.other",
                shadowOf(page.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void opensTheBrowser() throws Exception {
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // resolve info registered next is what lets openBrowser's intent start.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news")), new ResolveInfo());
        page.call("NativeHelper", "openBrowser", "https://example.org/news");
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/news", intent.getDataString());
    }

    @Test
    public void vibratesWithTheFixedPattern() throws Exception {
        // Three ints reach a three-parameter vibrate through invoke's int conversion; the expected
        // pattern {10, 120} shares no number with them.
        page.call("NativeHelper", "vibrate", 1, 2, 3);
        Vibrator vibrator = (Vibrator) page.activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {10, 120}, shadowOf(vibrator).getPattern());
        // A repeat index of -1 means the pattern plays once.
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void reportsToBugly() throws Exception {
        page.call("BuglyHelper", "setBuglyUserId", "player-7");
        page.call("BuglyHelper", "reportError", "boom");
        page.call("BuglyHelper", "reportExportError", "export boom");
        assertEquals(1, countBuglyLogs("[user] set userId : player-7"));
        // Bugly handles a posted exception on its own threads.
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 s; two crash lines are expected, one for each reported
        // error.
        while (countBuglyLogs("[crash] a caught exception occur") < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(2, countBuglyLogs("[crash] a caught exception occur"));
    }

    /**
     * Counts lines logged under the CrashReportInfo tag that start with text, so details after the
     * prefix do not matter.
     */
    private static int countBuglyLogs(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashReportInfo")) {
            count += item.msg.startsWith(text) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void mapsTheLocaleToALanguage() {
        // Each pair is a locale tag and its expected language: the Traditional script and the TW,
        // HK and MO regions map to zh-TW, an explicit Hans script wins over HK, and a locale
        // without a country still gets the dash.
        String[][] cases = {
            {"zh-Hant-HK", "zh-TW"}, {"zh-TW", "zh-TW"}, {"zh-HK", "zh-TW"}, {"zh-MO", "zh-TW"},
            {"zh-CN", "zh-CN"}, {"zh-SG", "zh-CN"}, {"zh-Hans-HK", "zh-CN"}, {"pt-BR", "pt-BR"}, {"fr", "fr-"},
        };
        for (String[] c : cases) {
            Configuration config = page.activity.getResources().getConfiguration();
            config.setLocale(Locale.forLanguageTag(c[0]));
            page.activity.getResources().updateConfiguration(config, null);
            // The locale tag is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], JsBridge.getLanguage());
        }
    }

    @Test
    public void reportsNoNetworkAsZero() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        page.call("NativeHelper", "sendAppParams", "");
        assertEquals("0", page.lastMessage().getJSONObject("data").getString("network"));
    }
}
