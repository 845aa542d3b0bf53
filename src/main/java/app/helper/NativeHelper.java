/*
 * Static entry points for native helper calls, most of them forwarding to JsBridge. The class
 * keeps its own activity, set by setActivity, for the network check, while the other calls rely on
 * JsBridge's activity, so both setActivity and JsBridge.initialize must have run. sendAppParams
 * collects the version, network state, language and a channel number into one JSON message for the
 * web layer.
 */
package app.helper;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeHelper{

    static Activity activity;

    public NativeHelper(){

    }

    public static void copyToClipboard(String value){
        JsBridge.copyToClipboard(value);
    }

    /**
     * Answers with a message tagged Native.Helper.GetAppParams. network is sent as the string 1
     * when connected and 0 otherwise, and channelID as a fixed number. A JSONException only stops
     * the remaining fields from being added, and the message is still sent.
     */
    public static void sendAppParams(String value){
        String version = JsBridge.getAppVersion();
        // Uses the activity from setActivity, so this fails if setActivity has not been called.
        boolean state = isNetworkConnected(activity);
        JSONObject json = new JSONObject();
        try{
            json.put("appVersion" , version);
            json.put("network" , state ? "1" : "0");
            json.put("language" , JsBridge.getLanguage());
            json.put("channelID" , 101);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        JsBridge.sendToWeb("Native.Helper.GetAppParams", json);

    }

    public static void rateGame(String value) {
        // Ignores value and opens the store page of a fixed package name.
        JsBridge.openMarket("com.dfxhmnq.ysgame.meta");
    }

    public static void openMarket(String value){
        JsBridge.openMarket(value);
    }



    public static void openBrowser(String value) {
        JsBridge.openBrowser(value);
    }

    public static void vibrate(int value , int v1 , int v2) {
        JsBridge.vibrate(value , v1 , v2);
    }

    /**
     * Also calls JsBridge.getLanguage, which reads JsBridge's activity, so JsBridge.initialize has
     * to come before this call.
     */
    public static void setActivity(Activity act){
        activity = act;
        String logStr = "language = " + JsBridge.getLanguage(); 
    }

    public static boolean isNetworkConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as not
        // connected; a network that is still connecting also counts as not connected.
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }
}
