/*
 * Builds and keeps one shared REST client for the IAdvisor interface. It is an OkHttp client with
 * a cookie jar saved in shared preferences, a bearer-token header and 60-second timeouts, wrapped
 * by Retrofit with a snake_case Gson converter. getRestClientAdvisor builds the client on first
 * use through initRestclient, and the base URL comes from a system property or from whether the
 * package name marks a staging build. Logout clears WebView cookies and the cookie jar, then
 * closes the calling activity.
 */
package com.dev.com.advisorpro.global;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dev.com.advisorpro.client.IAdvisor;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A single instance is created when the class loads, and the private constructor keeps getInstance
 * the only way to reach it.
 */
public class Global {
    /**
     * The interceptor reads this on every request, so a token set after the client is built still
     * applies to later calls.
     */
    public static String token;
    private static Global INSTANCE = new Global();
    OkHttpClient okHttpClient;
    /**
     * Dates are read and written with a literal Z suffix, and field names map to lower snake case,
     * so a field firstName becomes first_name in JSON.
     */
    static Gson gson=new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .setLenient()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();
    /**
     * Each initRestclient call replaces this jar, and Logout checks it for null because it may run
     * before any client exists.
     */
    public static ClearableCookieJar cookieJarKidizz;
    IAdvisor restClientAdvisor;
    Boolean colisee;
    Boolean staging;
    public Boolean getArmonea(Context context) {

        this.staging = context.getPackageName().contains("armonea");

        return staging;
    }

    /**
     * Each of these checks is a substring test on the package name, so a package ending in
     * .staging gives true; the result is stored in a field as well as returned.
     */
    public Boolean getStaging(Context context) {

        this.staging = context.getPackageName().contains("staging");

        return staging;
    }

    public Boolean getColisee(Context context) {

        this.colisee = context.getPackageName().contains("colise");

        return colisee;
    }
    String appType;
    public String getAppType() {
        return appType;
    }
    public void setAppType(String type) {
        this.appType=type;
    }

    public  void Logout(Activity activity) {
        CookieSyncManager.createInstance(activity);
        // Clears the WebView cookie store as well as the OkHttp jar below, so both web pages and
        // API calls lose the session.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        if (cookieJarKidizz!= null) {
            cookieJarKidizz.clearSession();
            cookieJarKidizz.clear();
        }
        // Only the given activity is finished; other activities in the back stack stay open.
        activity.finish();
    }

    /**
     * Returns null until initRestclient has run.
     */
    public OkHttpClient  getOkHttpClient() {
        return okHttpClient;
    }

    private Global() {

    }

    public static Global getInstance() {
        return INSTANCE;
    }

    public IAdvisor getRestClientAdvisor(Context context) {
        // Built once, so later calls with another context get the same client.
        if (restClientAdvisor == null)
        {
            initRestclient(context);
        }
        return restClientAdvisor;
    }

    public String getServerAddress () {
        // The JVM system property advisor.server points the app at another server, such as the
        // stand-in on this machine.
        String address = System.getProperty("advisor.server");
        if (address != null) {
            return address;
        }
        // staging must already be set, for example by initRestclient, because a null Boolean
        // cannot be unboxed here.
        if (staging)
        {
            return   "https://api-staging.example";
        }else {
            return   "https://api.example";
        }

    }

    public void initRestclient(Context context) {
        // Set before getServerAddress is called further down, so the base URL matches this
        // package.
        staging = context.getPackageName().contains("staging");

        // Older Android versions need an updated security provider for TLSv1.2
        if (Build.VERSION.SDK_INT < 22) {
            // Failures are only printed, and the client is still built with the default provider.
            try {
                ProviderInstaller.installIfNeeded(context);
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } catch (GooglePlayServicesRepairableException /* GooglePlayServicesRepairableException indicates that Google Play Services is out-of-date, disabled, etc.*/ e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }



        okhttp3.OkHttpClient.Builder httpClient = new okhttp3.OkHttpClient.Builder();

        httpClient.addInterceptor(new KidizzRequestInterceptor());

        cookieJarKidizz = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));

        httpClient.cookieJar(cookieJarKidizz);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Write, read and connect each allow 60 seconds before the call fails.
        httpClient.writeTimeout(60, TimeUnit.SECONDS);
        httpClient.readTimeout(60, TimeUnit.SECONDS);
        httpClient.connectTimeout(60, TimeUnit.SECONDS);

        okHttpClient = httpClient.build();


        restClientAdvisor = new Retrofit.Builder()
                .baseUrl(    getServerAddress()    )
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build()
                .create(IAdvisor.class);
    }

    public class KidizzRequestInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {


            Request original = chain.request();

            // Request customization: add request headers
            Request.Builder requestBuilder = original.newBuilder();

            // addHeader appends rather than replaces, so a request that already has an
            // Authorization header would carry two.
            requestBuilder.addHeader("Authorization", "Bearer " + token);


            Request  request = requestBuilder.build();
            // The changed request goes on down the chain, so the cookie jar and the network layer
            // see the new header.
            return chain.proceed(request);
        }

    }
}
