/*
 * Sends GET and form POST requests through a single OkHttp client, which keeps a session across
 * calls once a cookie handler is set. Both entry points build a Request for httpExecute to
 * enqueue, and deliver posts each outcome to the main looper.
 */
package io.cynodex.app.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieManager;

/**
 * Asynchronous HTTP on one OkHttp client. Every result reaches its listener on the main thread.
 */
public class InetUtils {
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");

    /**
     * One client per instance, so the cookie handler and connection pool apply to every call.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void setCookieManager(CookieManager cookieManager) {
        client.setCookieHandler(cookieManager);
    }

    public void httpGet(String url, IReadTaskListener listener) {
        httpExecute(new Request.Builder().url(url).build(), listener);
    }

    /**
     * params is an already encoded form body, e.g. "a=1&b=x".
     */
    public void httpPost(String url, String params, IReadTaskListener listener) {
        httpExecute(new Request.Builder().url(url).post(RequestBody.create(FORM, params)).build(), listener);
    }

    /**
     * This returns at once; the listener runs later.
     */
    public void httpExecute(Request request, final IReadTaskListener listener) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Transport errors arrive as code -1 with the exception's message.
                deliver(listener, new HttpResult(-1, e.getMessage()));
            }

            @Override
            public void onResponse(Response response) {
                HttpResult result;
                try {
                    // HTTP error statuses count as responses, e.g. 404 arrives with code 404. The
                    // body is read whole, and a read failure also becomes -1.
                    result = new HttpResult(response.code(), response.body().string());
                } catch (IOException e) {
                    result = new HttpResult(-1, e.getMessage());
                }
                deliver(listener, result);
            }
        });
    }

    private void deliver(final IReadTaskListener listener, final HttpResult result) {
        // OkHttp callbacks run on its worker threads, so the result is posted to the main looper
        // before the listener sees it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetContent(result);
            }
        });
    }
}
