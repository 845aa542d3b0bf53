/*
 * Holds the app-wide FileChecker; fileChecker stays null until initialize runs.
 */
package bridge.swap;

import android.content.Context;

public class SwapBridge {
    public static FileChecker fileChecker;

    public static void initialize(Context context) {
        fileChecker = new FileChecker(context);
    }
}
