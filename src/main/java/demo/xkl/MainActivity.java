package demo.xkl;

import android.app.Activity;
import android.os.Bundle;

import app.helper.BuglyHelper;
import app.helper.JsBridge;
import app.helper.NativeHelper;
import bridge.smallpack.SpackBridge;
import bridge.swap.SwapBridge;

/**
 * The start: sets up the helpers in the order they need, then loads the game page from the assets.
 */
public class MainActivity extends Activity {
    static final String GAME_PAGE = "file:///android_asset/game/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BuglyHelper.initBugly(this);
        SwapBridge.initialize(this);
        WebViewGame webView = new WebViewGame(this);
        setContentView(webView);
        JsBridge.initialize(this, webView);
        NativeHelper.setActivity(this);
        SpackBridge.initialize(this);
        webView.loadUrl(GAME_PAGE);
    }
}
