package demo.xkl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app as started, seen from its page: calls through the "Native" interface, and the messages
 * the page gets.
 */
public class Page {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final WebViewGame webView = (WebViewGame) shadowOf(activity).getContentView();
    private final List<JSONObject> received = new ArrayList<>();
    private String lastScript;

    public String call(String className, String methodName, Object... args) throws Exception {
        WebViewGame bridge = (WebViewGame) shadowOf(webView).getJavascriptInterface("Native");
        return bridge.call(className, methodName, new JSONArray(args).toString());
    }

    /** Runs what waits on the main thread a task at a time, keeping each window.postMessage. */
    public List<JSONObject> received() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != lastScript) {
                lastScript = script;
                received.add(new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1)));
            }
        }
        return received;
    }

    public JSONObject lastMessage() throws Exception {
        List<JSONObject> messages = received();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Each received message's tag, and its filename where it has one. */
    public List<String> tags() throws Exception {
        List<String> tags = new ArrayList<>();
        for (JSONObject message : received()) {
            JSONObject data = message.getJSONObject("data");
            tags.add(data.getString("tag") + (data.has("filename") ? " " + data.getString("filename") : ""));
        }
        return tags;
    }
}
