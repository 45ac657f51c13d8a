/*
 * Stand-in for the PersistentCookieJar library, which no registry here serves: a cookie jar that
 * can drop its session cookies or all of its cookies.
 */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
    void clearSession();

    void clear();
}
