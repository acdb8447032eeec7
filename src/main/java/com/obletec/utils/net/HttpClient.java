/*
 * Builds a new DefaultHttpClient on each call. When App.getInstance returns a cookies manager, the
 * client gets a cookie store seeded from the manager's saved cookies. Every later add or clear on
 * that store is written through to the manager. Locks are taken in the order store first, then
 * manager.
 */
package com.obletec.utils.net;

import com.obletec.utils.App;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the HTTP clients of the app. Their cookies are kept by the application's CookiesManager,
 * so every client sends the cookies that the earlier ones received.
 */
public class HttpClient {

    /**
     * In milliseconds; used for both the connection timeout and the socket read timeout.
     */
    private static final int TIMEOUT = 30 * 1000;

    public static DefaultHttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        DefaultHttpClient client = new DefaultHttpClient(params);

        // Without a manager the client keeps its default in-memory store, so its cookies last only
        // as long as the client.
        final CookiesManager manager = App.getInstance();
        if (manager != null) {
            CookieStore store = new BasicCookieStore() {
                @Override
                public synchronized void addCookie(Cookie cookie) {
                    super.addCookie(cookie);
                    synchronized (manager) {
                        // Passes the full set of cookies after each addition, not only the new
                        // one, under the manager's lock so saves from clients running at the same
                        // time do not interleave.
                        manager.saveCookies(new ArrayList<Cookie>(getCookies()));
                    }
                }

                @Override
                public synchronized void clear() {
                    super.clear();
                    synchronized (manager) {
                        manager.clearCookies();
                    }
                }
            };
            // Seeding goes through the overridden addCookie, so each seeded cookie also triggers a
            // save back to the manager. The list is copied first because those saves may change
            // the manager's list while it is being iterated.
            synchronized (manager) {
                for (Cookie cookie : new ArrayList<Cookie>(manager.getCookies()))
                    store.addCookie(cookie);
            }
            client.setCookieStore(store);
        }
        return client;
    }

    public interface CookiesManager {

        public List<Cookie> getCookies();

        public void saveCookies(List<Cookie> cookies);

        public void clearCookies();
    }
}
