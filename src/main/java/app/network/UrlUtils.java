/*
 * Scheme test that sendRequest uses to choose the HTTPS connection type.
 */
package app.network;

public final class UrlUtils {


    public static boolean isHttpsUrl(String urlString) {
        String lowerTrimmedUrl = urlString.toLowerCase().trim();
        return lowerTrimmedUrl.startsWith("https");
    }
}
