package demo.xkl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.helper.BuglyHelper;
import app.helper.NativeHelper;
import bridge.smallpack.SpackBridge;
import bridge.smallpack.SpackDownloadComponent;
import bridge.swap.SwapBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's view. The page reaches the native helpers through the JavaScript interface "Native"
 * and gets their answers as message events.
 */
public class WebViewGame extends WebView {
    private static final String ASSET_URL = "file:///android_asset/";
    private static final Class<?>[] HELPERS = {NativeHelper.class, BuglyHelper.class, SpackDownloadComponent.class};

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebViewGame(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "Native");
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // A game file downloaded into the root folder stands in for the asset of that path.
                if (url.startsWith(ASSET_URL)) {
                    File file = new File(SwapBridge.fileChecker.getRootDir() + url.substring(ASSET_URL.length()));
                    try {
                        if (file.isFile()) {
                            return new WebResourceResponse(URLConnection.guessContentTypeFromName(file.getName()),
                                    null, new FileInputStream(file));
                        }
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
                return null;
            }
        });
    }

    /**
     * The page receives a message event whose data is {"code": code, "data": data}.
     */
    public void postMessage(int code, JSONObject data) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("code", code);
        message.put("data", data);
        evaluateJavascript("window.postMessage(" + message + ", \"*\");", null);
    }

    /**
     * Called by the page: runs the public method methodName of NativeHelper, BuglyHelper (static)
     * or SpackDownloadComponent (on SpackBridge.component) with the values of the JSON array
     * argsJson, on the main thread, and returns its result as a string, null for none.
     */
    @JavascriptInterface
    public String call(final String className, final String methodName, final String argsJson) throws Exception {
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return invoke(className, methodName, new JSONArray(argsJson));
            }
        });
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
        return task.get();
    }

    private static String invoke(String className, String methodName, JSONArray args) throws Exception {
        for (Class<?> type : HELPERS) {
            if (!type.getSimpleName().equals(className)) {
                continue;
            }
            for (Method method : type.getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (method.getName().equals(methodName) && types.length == args.length()) {
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        values[i] = types[i] == int.class ? (Object) args.getInt(i)
                                : types[i] == boolean.class ? (Object) args.getBoolean(i)
                                : args.isNull(i) ? null : args.getString(i);
                    }
                    Object target = type == SpackDownloadComponent.class ? SpackBridge.component : null;
                    Object result = method.invoke(target, values);
                    return result == null ? null : result.toString();
                }
            }
        }
        return null;
    }
}
