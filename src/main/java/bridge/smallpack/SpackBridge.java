/*
 * Holds the single download component and turns its results into tagged messages for the web layer
 * through JsBridge.sendToWeb.
 */
package bridge.smallpack;

import android.app.Activity;

import app.helper.JsBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class SpackBridge {
    public static SpackDownloadComponent component;

    public static void initialize(Activity act) {
        // Each call creates a new component with empty lists; an earlier component is not
        // cancelled.
        component = new SpackDownloadComponent(act);
    }

    public static void onAllDownloadsSuccess() {
        // With null data, sendToWeb sends an object that holds only the tag.
        JsBridge.sendToWeb("Native.SpackDownloadAllSuccess", null);
    }

    public static void notifyFileResult(String filename, boolean isOk) {
        JSONObject json = new JSONObject();
        try {
            json.put("filename", filename);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // The filename sent is the relative local path, including any game/ prefix.
        if (isOk) {
            JsBridge.sendToWeb("Native.DlownloadGameFileSuccess", json);
        } else {
            JsBridge.sendToWeb("Native.DlownloadGameFileFail", json);
        }
    }

}
