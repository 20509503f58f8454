/*
 * Resolves service URLs by key, answering from a built-in default map first and then refreshing
 * that map from DNS TXT records. getInstance seeds the static map once, and findUrlFromDns answers
 * from it at once when it holds a non-empty value. Either way, findUrlFromDns starts a background
 * TXT lookup whose parsed key|value pairs are merged into the map. Each request's callback fires
 * once: from the map, from the lookup result, or as an error. Failed lookups retry recursively
 * with a fresh resolver cache.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {
    /**
     * Counts extra attempts after the first, so a lookup that keeps returning nothing runs up to
     * 11 times.
     */
    private static final int retryCount = 10;

    private static DnsManager instance;

    /**
     * Shared by every caller and never cleared, so values refreshed from DNS replace the defaults
     * and persist for the life of the process.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager() {
    }

    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Defaults are added only when the instance is first created, so later calls never overwrite
     * values already refreshed from DNS.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();

            addDefaultUrlsToCache();
        }

        return instance;
    }

    /**
     * Each default is put only if its string is non-empty, then all are merged through
     * updateCache.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> startupCache = new HashMap<>();
        if (!TextUtils.isEmpty("https://www.portal.example/login_site.php#creation?webViewMode=1"))
            startupCache.put(ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");

        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1"))
            startupCache.put(SERVER_API_URL, "https://www.portal.example/gestion/api/v1");

        if (!TextUtils.isEmpty("https://www.portal.example/"))
            startupCache.put(SERVER_URL, "https://www.portal.example/");

        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1.1"))
            startupCache.put(SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");

        if (!TextUtils.isEmpty("https://www.portal.example/oublie_login.php?webViewMode=1"))
            startupCache.put(FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");

        if (!TextUtils.isEmpty("https://www.portal.example/meyclub_autoconnect.php"))
            startupCache.put(MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php");

        if (!TextUtils.isEmpty("https://www.portal.example/page.php?id=-200"))
            startupCache.put(MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");

        updateCache(startupCache);
    }

    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        // A non-empty cached value answers the callback immediately; this flag stops the lookup
        // result from answering a second time.
        final boolean completionCalled = !TextUtils.isEmpty(cache.get(urlKey));
        if (completionCalled) {
            callback.onUrlFound(cache.get(urlKey));
        }

        // The lookup runs even on a cache hit, so the shared map is refreshed for later calls.
        new DnsManager.DnsSpotifyAsyncTask(new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> records) {

                // The result is merged only if it has a non-empty value for the requested key;
                // otherwise every record it holds is discarded, even valid ones for other keys.
                if (records.containsKey(urlKey) && !TextUtils.isEmpty(records.get(urlKey))) {
                    DnsManager.updateCache(records);
                    if (!completionCalled) {
                        callback.onUrlFound(records.get(urlKey));
                    }
                } else if (!completionCalled) {
                    // Error code -2 means the device is online but the key is missing or empty; -1
                    // means there is no connection.
                    if (NetworkUtils.isConnected(context))
                        callback.onError(context.getString(R.string.dns_missing_url, urlKey, "config.urls.example"), -2);
                    else
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);

                }
            }
        }).execute(new Pair<>(context, "config.urls.example"));
    }

    /**
     * putAll overwrites matching keys, while keys absent from the records keep their previous
     * values.
     */
    private static void updateCache(Map<String, String> records) {
        cache.putAll(records);
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            String uri = params[0].second;
            // Null or empty results become an empty map, so onRefreshFinished always receives a
            // non-null map.
            if (uri == null)
                return new HashMap<>();

            List<String> records = lookupForTXT(params[0].first, uri, retryCount);
            if (records == null)
                return new HashMap<>();

            Map<String, String> services = new HashMap<>();
            for (String record : records) {
                // TXT records are formatted as "key|value"
                String[] elements = record.replace("\"", "").split("\\|");
                // A record such as "|" splits to an empty array because trailing empty strings are
                // dropped, so it lands here.
                if (elements.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + record);
                } else if (elements.length < 2) {
                    services.put(elements[0], "");
                } else if (elements[1].matches("https://([\\w-]+\\.)*portal\\.example(/.*)?")) {
                    services.put(elements[0], elements[1]);
                }
            }
            return services;
        }

        @Override
        protected void onPostExecute(Map<String, String> records) {
            super.onPostExecute(records);
            // onPostExecute runs on the main thread, so the callback and the cache update happen
            // there rather than on the worker.
            mRefreshDnsCallback.onRefreshFinished(records);
        }

        /**
         * Returns null when the query is 3 characters or fewer, which doInBackground turns into an
         * empty map.
         */
        private List<String> lookupForTXT(Context context, String query, int remainingRetry) {
            Log.i("DNS", "performLookup for " + query);

            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> records = new ArrayList<>();

            // A new Cache per attempt, cleared after use, keeps each retry from reusing an earlier
            // attempt's answer.
            Cache cache = new Cache();
            try {
                Lookup lookup = new Lookup(query, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);

                // Any error from the lookup is caught below and leaves the records list empty.
                Record[] results = lookup.run();

                if (null != results) {
                    Log.i("DNS", "Number of records found: " + results.length);
                    for (Record data : results) {
                        Log.i("DNS", data.rdataToString());
                        records.add(data.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            cache.clearCache();

            // Failures and empty answers look the same here, so both use up a retry; with
            // remainingRetry at 0 the possibly empty list is returned.
            if (records.isEmpty() && remainingRetry > 0) {
                return lookupForTXT(context, query, remainingRetry - 1);
            } else {
                return records;
            }
        }
    }
}
