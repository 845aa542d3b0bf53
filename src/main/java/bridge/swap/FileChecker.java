package bridge.swap;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Knows the game's root folder and the two file lists: the server's, fetched into the root folder,
 * and the one that ships in the assets. Each list is a JSON object keyed by paths under the root.
 */
public class FileChecker {
    private static final String MANIFEST = "game/manifest.json";
    private final Context context;

    public FileChecker(Context context) {
        this.context = context;
    }

    /**
     * Ends in a separator, so callers append paths to it directly.
     */
    public String getRootDir() {
        return context.getFilesDir().getPath() + File.separator;
    }

    /**
     * The server's list, or null while it has not been fetched.
     */
    public JSONObject getManifest() {
        try {
            return readJson(new FileInputStream(getRootDir() + MANIFEST));
        } catch (IOException | JSONException ex) {
            return null;
        }
    }

    /**
     * The list of the files that ship with the app, or null where there is none.
     */
    public JSONObject getLocalManifest() {
        try {
            return readJson(context.getAssets().open(MANIFEST));
        } catch (IOException | JSONException ex) {
            return null;
        }
    }

    private static JSONObject readJson(InputStream in) throws IOException, JSONException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            in.close();
        }
    }
}
