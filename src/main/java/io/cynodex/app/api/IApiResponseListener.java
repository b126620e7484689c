/*
 * Success and error callbacks for every API request made through ApiService.
 */
package io.cynodex.app.api;

import io.cynodex.app.models.ApiResult;

public interface IApiResponseListener {
    public void onApiActionResponse(ApiResult result);
    public void onApiActionResponseError(String error);
}
