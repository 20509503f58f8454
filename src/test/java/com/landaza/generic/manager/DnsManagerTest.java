/*
 * Exercises DnsManager.findUrlFromDns through a callback that writes each answer into a list, URLs
 * as they are and errors as code then message. Defaults answer at once, looked-up records take
 * their place, and a key with no usable record, or a missing connection, ends in a coded error.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private final GetUrlCallback callback = new GetUrlCallback() {
        @Override
        public void onUrlFound(String url) {
            answers.add(url);
        }

        @Override
        public void onError(String message, int code) {
            // Joining code and message into one string lets a single equality check both.
            answers.add(code + " " + message);
        }
    };

    @Before
    public void lookUpInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private List<String> findAfterLookup(String key) {
        answers.clear();
        DnsManager.getInstance().findUrlFromDns(context, key, callback);
        // Drains the main looper so answers posted there reach the callback before the list is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    @Test
    public void answersAtOnceFromTheDefaults() {
        // No looper idle here: the default answer arrives within the call itself.
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.MY_ACCOUNT_URL, callback);
        assertEquals(List.of("https://www.portal.example/page.php?id=-200"), answers);
    }

    @Test
    public void dnsRecordsJoinTheCache() {
        assertEquals(List.of("https://dns.portal.example/news.php"), findAfterLookup("newsUrl"));
        answers.clear();
        // SERVER_URL now answers from the records the lookup above stored, immediately and without
        // idling.
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.SERVER_URL, callback);
        assertEquals(List.of("https://dns.portal.example/"), answers);
    }

    @Test
    public void keyMissingOrEmptyEndsInError() {
        // Each of these keys yields code -2 with a message naming the key and the looked-up
        // domain.
        for (String key : List.of("unknownUrl", "emptyUrl", "otherUrl"))
            assertEquals(List.of("-2 No URL for " + key + " in the DNS records of config.urls.example"), findAfterLookup(key));
        // With no active network the request ends in code -1 instead.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(List.of("-1 No Internet connection"), findAfterLookup("unknownUrl"));
    }
}
