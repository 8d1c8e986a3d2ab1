package ir.drarero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startsTheWebAppAndAsksItForACapture() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://app.example/", web.getUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith(".capture()"));
    }
}
