/*
 * Decides which urls the app treats as its own and in which form the playback service stores them.
 * The app's own host is app.example; its subdomains count as the app's too.
 */
package ir.drarero.shell;

import java.net.URI;

public final class UrlPolicy {
    private static final String HOST = "app.example";

    private UrlPolicy() {}

    /** The url's URI, or null when it is null or doesn't parse. */
    private static URI parse(String url) {
        try {
            return url == null ? null : new URI(url);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean own(String host) {
        return host != null && (host.equalsIgnoreCase(HOST) || host.toLowerCase().endsWith("." + HOST));
    }

    /** An absolute https url with a host. */
    public static boolean https(String url) {
        URI uri = parse(url);
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
    }

    /** An https url on the app's own host or one of its subdomains. */
    public static boolean trusted(String url) {
        return https(url) && own(parse(url).getHost());
    }

    /** Null gives ""; the app's own host over http is given as https; anything else is unchanged. */
    public static String appUrl(String url) {
        if (url == null) return "";
        URI uri = parse(url);
        if (uri != null && "http".equalsIgnoreCase(uri.getScheme()) && own(uri.getHost())) {
            return "https" + url.substring(uri.getScheme().length());
        }
        return url;
    }
}
