package de.ralteto.proscan;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * This class implements a simple convenience wrapper for executing GET, POST and PUT requests via
 * RxJava.
 *
 */

public class JBLHttpClient {

    // timeout for OkHttp client
    private static final long REGISTRATION_TIMEOUT = 3000L;
    private static final long WAIT_TIMEOUT = 30000L;

    private OkHttpClient httpClient;

    private Context context;

    private static final String TAG = "JBLHttpClient";

    /**
     * Every instance builds its own OkHttpClient. Only the connect timeout is set (3 s), and read
     * and write timeouts keep OkHttp's defaults.
     */
    public JBLHttpClient(Context context) {
        this.context = context;
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(REGISTRATION_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * With the system property proscan.api.base set (e.g. http://127.0.0.1:8080), a request goes
     * to its scheme, host and port instead of the ones in the URL.
     */
    private static String route(String url) {
        String base = System.getProperty("proscan.api.base");
        if (base == null) return url;
        HttpUrl target = HttpUrl.get(base);
        return HttpUrl.get(url).newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().toString();
    }

    /**
     * HTTP Basic credentials are "username:password" in Base64. NO_WRAP is required because a line
     * break would corrupt the header value. Example: "a:b" becomes "YTpi".
     */
    private String getBase64Credentials() {
        final JBLAccountAPI jblAccountAPI = JBLAccountAPI.getInstance();

        final String toEncode = jblAccountAPI.getAccountUsername() + ":" + jblAccountAPI.getAccountPassword();
        return Base64.encodeToString(toEncode.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Download (GET) from network, authorized with the given username and password.
     */
    public Observable<String> get(String url, String username, String password) {
        // Same encoding as getBase64Credentials(), but with explicitly given credentials instead
        // of the configured account.
        String toEncode = username + ":" + password;
        String credentials = Base64.encodeToString(toEncode.getBytes(), Base64.NO_WRAP);
        return get(url, credentials);
    }

    /**
     * Download (GET) from network. If authentication or authorization is required, everything
     * will be automatically done.
     * @param url A fully qualified URL to query.
     * @param authenticationNeeded An authenticated account must be configured and available for
     * this property to matter.
     * @return An observable that emits response string from network or emits an error if call
     *          was unsuccessful
     */
    public Observable<String> get(String url, boolean authenticationNeeded) {
        // null credentials means the request carries no Authorization header.
        String credentials = null;

        if (authenticationNeeded)
            credentials = getBase64Credentials();

        return get(url, credentials);
    }

    private Observable<String> get(String url, String credentials) {
        Request.Builder builder = new Request.Builder()
                .url(route(url))
                .addHeader("Accept", "application/json")
                .addHeader("Accept-Charset", "UTF-8")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .get();

        Request request = builder.build();

        // Basic authentication is added only when credentials were given.
        if (credentials != null) {
            request = request.newBuilder()
                    .addHeader("Authorization", "Basic " + credentials)
                    .build();
        }

        final Call call = httpClient.newCall(request);

        // enqueue runs the request on OkHttp's dispatcher. The callback emits the response, or an
        // error for failures and for any status other than 200. Each subscription enqueues a
        // fresh copy of the call, so a retry sends the request again.
        return Observable.<Response>create(emitter -> {
            GetResponseCallback callback = new GetResponseCallback(this, emitter);
            call.clone().enqueue(callback);
        })
        .subscribeOn(Schedulers.io())
        .flatMap(response -> {
            try {
                // string() reads the whole body into memory and closes it. Read failures,
                // including AssertionError, become stream errors instead of escaping.
                String result = response.body().string();
                return Observable.just(result);
            } catch (IOException e) {
                return Observable.error(e);
            } catch (AssertionError e) {
                return Observable.error(e);
            }
        });
    }

    public enum Method
    {
        POST,
        PUT
    }

    public Observable<String> putJsonToUrl(String json, String url, boolean authenticationNeeded) {
        return postPutJsonToUrl(json, url, authenticationNeeded, Method.PUT);
    }

    public Observable<String> postJsonToUrl(String json, String url, boolean authenticationNeeded) {
        return postPutJsonToUrl(json, url, authenticationNeeded, Method.POST);
    }

    private Observable<String> postPutJsonToUrl(String json, String url,
                                                boolean authenticationNeeded, Method method)
    {
        Request.Builder builder = new Request.Builder()
                .url(route(url))
                .addHeader("Accept", "application/json")
                .addHeader("Accept-Charset", "UTF-8")
                .addHeader("Content-Type", "application/json; charset=UTF-8");

        // A null JSON string is sent as an empty body.
        if (json == null) json = "";

        // The String overload encodes the body as UTF-8.
        RequestBody body = RequestBody.create(json, MediaType.parse("application/json"));

        // Any method other than POST is sent as PUT.
        Request.Builder r = (method == Method.POST)
                ? builder.post(body)
                : builder.put(body);

        Request request = r.build();

        if (authenticationNeeded) {
            request = request.newBuilder()
                    .addHeader("Authorization", "Basic " + getBase64Credentials())
                    .build();
        }

        final Call call = httpClient.newCall(request);

        return Observable.<Response>create(emitter -> {
            PostPutResponseCallback callback = new PostPutResponseCallback(this, emitter);
            call.clone().enqueue(callback);
        })
        .subscribeOn(Schedulers.io())
        .flatMap(response -> {
            try {
                String result = response.body().string();
                return Observable.just(result);
            } catch (IOException e) {
                return Observable.error(e);
            } catch (AssertionError e) {
                return Observable.error(e);
            }
        });
    }
}
