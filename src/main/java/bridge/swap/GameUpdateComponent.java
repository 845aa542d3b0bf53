/*
 * Opens a URL connection with a 10-second connect timeout and a 30-second read timeout, so an
 * unresponsive server raises an IOException instead of blocking indefinitely.
 */
package bridge.swap;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class GameUpdateComponent {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    public static URLConnection openConnection(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }
}
