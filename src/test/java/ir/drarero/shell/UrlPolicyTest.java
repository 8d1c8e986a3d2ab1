/*
 * Checks UrlPolicy's three rules against edge urls: null, hostless or unparsable input, look-alike
 * hosts, and which http urls appUrl turns into https.
 */
package ir.drarero.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    @Test public void httpsTrustedAndAppUrlRules() {
        assertTrue(UrlPolicy.https("https://cdn.other/a.mp3"));
        assertFalse(UrlPolicy.https(null));
        assertFalse(UrlPolicy.https("http://app.example/a.mp3"));
        // Three slashes leave the URI with no host.
        assertFalse(UrlPolicy.https("https:///a.mp3"));
        // The spaces make URI parsing fail, so the url counts as not https.
        assertFalse(UrlPolicy.https("https://app example/ a"));

        assertTrue(UrlPolicy.trusted("https://app.example/"));
        assertTrue(UrlPolicy.trusted("https://media.app.example/a.mp3"));
        // evilapp.example ends in app.example but lacks the dot that marks a subdomain.
        assertFalse(UrlPolicy.trusted("https://evilapp.example/"));
        assertFalse(UrlPolicy.trusted("https://app.example.evil/"));
        assertFalse(UrlPolicy.trusted("http://app.example/"));
        assertFalse(UrlPolicy.trusted(null));

        assertEquals("", UrlPolicy.appUrl(null));
        // Only the scheme changes; path and query are kept.
        assertEquals("https://app.example/a.mp3?x=1", UrlPolicy.appUrl("http://app.example/a.mp3?x=1"));
        assertEquals("http://cdn.other/a.mp3", UrlPolicy.appUrl("http://cdn.other/a.mp3"));
        assertEquals("https://app.example/a.mp3", UrlPolicy.appUrl("https://app.example/a.mp3"));
    }
}
