/*
 * Checks the started app: the game page is loaded from the assets with JavaScript on, and a
 * JsBridge.sendToWeb call reaches the page as code 0, with the tag placed in the data beside the
 * sender's own fields.
 */
package demo.xkl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.helper.JsBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheGamePageAndSendsItMessages() throws Exception {
        // Page builds MainActivity through its full setup, so onCreate has already loaded the
        // page.
        Page page = new Page();
        assertEquals("file:///android_asset/game/index.html", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());

        JsBridge.sendToWeb("Test.Hello", new JSONObject().put("score", 3));
        JSONObject message = page.lastMessage();
        assertEquals(0, message.getInt("code"));
        assertEquals(3, message.getJSONObject("data").getInt("score"));
        assertEquals("Test.Hello", message.getJSONObject("data").getString("tag"));
    }
}
