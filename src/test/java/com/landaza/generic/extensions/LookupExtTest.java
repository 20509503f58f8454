/*
 * Checks the Lookup.prepare extension: a lookup keeps its preset TCP resolver while the active
 * network lists no DNS servers, and is pointed at the listed servers once there are some. The
 * result code of running the lookup shows which resolver served it.
 */
package com.landaza.generic.extensions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

@RunWith(RobolectricTestRunner.class)
public class LookupExtTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private int preparedLookup() throws Exception {
        Lookup lookup = new Lookup("config.urls.example", Type.TXT);
        SimpleResolver resolver = new SimpleResolver();
        resolver.setTCP(true);
        // A fresh cache keeps an answer stored by the first run from satisfying the second lookup
        // without any query.
        lookup.setCache(new Cache());
        lookup.setResolver(resolver);
        // The Kotlin top-level extension is called from Java as a static method on LookupExtKt,
        // with the receiver passed first.
        LookupExtKt.prepare(lookup, context);
        lookup.run();
        return lookup.getResult();
    }

    @Test
    public void prepareKeepsTheResolverUnlessTheNetworkListsDnsServers() throws Exception {
        assertEquals(Lookup.SUCCESSFUL, preparedLookup());

        // Nothing answers on 127.0.0.9:53, so the lookup fails once it is pointed there.
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.9"));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
        // TRY_AGAIN means no server gave an answer, which shows the resolver was replaced by one
        // aimed at 127.0.0.9.
        assertEquals(Lookup.TRY_AGAIN, preparedLookup());
    }
}
