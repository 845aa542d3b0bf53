package bridge.swap;

public class UrlBuilder {

    /**
     * The file's URL under the base URL, with one "/" between the two.
     */
    public static String build(String baseUrl, String file) {
        if (baseUrl.endsWith("/")) {
            return baseUrl + file;
        }
        return baseUrl + "/" + file;
    }
}
