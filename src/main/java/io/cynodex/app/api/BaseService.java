/*
 * Base class that gives services a Context and the shared ApiService instance.
 */
package io.cynodex.app.api;

import android.content.Context;

public class BaseService {

    final protected Context context;
    final protected ApiService api;

    public BaseService(Context context) {
        this.context = context;
        this.api = ApiService.getInstance();
    }
}
