/*
 * Turns the outcome of an enqueued OkHttp GET into Rx events for the subscriber that
 * JBLHttpClient.get creates on each subscription. A transport failure reaches onError as the
 * IOException, a non-200 status becomes an APIServerError carrying the code, and a 200 response is
 * emitted once before completing.
 */
package de.ralteto.proscan;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import rx.Subscriber;

class GetResponseCallback implements Callback {

    final JBLHttpClient client;
    final Subscriber<? super Response> subscriber;

    GetResponseCallback(JBLHttpClient httpClient, Subscriber<? super Response> subscriber)
    {
        this.client = httpClient;
        this.subscriber = subscriber;
    }

    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e)
    {
        subscriber.onError(e);
    }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response)
    {
        // Only exactly 200 counts as success, so 201 or 204 also end in an error here.
        if (response.code() != HttpURLConnection.HTTP_OK) {
            String txt = String.format(
                    "HTTP API call failed with status code %d (%s)",
                    response.code(), response.message()
            );

            Log.w("JBLHttpClient", txt);
            // The body of a failed answer is never read, so it is closed here to free the connection.
            response.close();
            subscriber.onError(new APIServerError(new Exception(txt), response.code()));
        }
        else {
            // The body is handed on unread; the downstream flatMap reads it as a string, which
            // also closes it.
            subscriber.onNext(response);
            subscriber.onCompleted();
        }
    }
}
