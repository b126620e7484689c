/*
 * Receives an HTTP result; InetUtils delivers it on the main thread.
 */
package io.cynodex.app.utils;

public interface IReadTaskListener {
    void onGetContent(HttpResult result);
}
