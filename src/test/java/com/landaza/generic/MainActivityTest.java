/*
 * Launches MainActivity twice and reads the text each launch shows: the first shows the built-in
 * server URL, the second the one from DNS, so the looked-up result outlasts the first activity.
 */
package com.landaza.generic;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Takes the first child of the content frame, which is the TextView onCreate set as content
     * view.
     */
    private String shownUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void showsTheBuiltInServerUrlThenTheOneFromDns() {
        // AsyncTask work runs in place on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertEquals("https://www.portal.example/", shownUrl());
        assertEquals("https://dns.portal.example/", shownUrl());
    }
}
