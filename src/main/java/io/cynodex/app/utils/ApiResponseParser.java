package io.cynodex.app.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.cynodex.app.models.ApiResult;

/**
 * Reads an API body into ApiResult. Gson's default Date handling accepts ISO-8601 dates such as
 * "2024-05-01T15:30:00.000Z", the format YamFormatUtils.DateToJSON writes.
 */
public class ApiResponseParser {
    private static final String TAG = "ApiParser";
    private static final Gson gson = new Gson();

    /**
     * Never returns null: an empty or malformed body gives a result whose error says so.
     */
    public static ApiResult parseResult(String json) {
        ApiResult result = null;
        try {
            result = gson.fromJson(json, ApiResult.class);
        } catch (JsonParseException e) {
            Log.e(TAG, "parseResult: " + e.getMessage());
        }
        if (result == null) {
            result = new ApiResult();
            result.error = "Invalid server response";
        }
        return result;
    }
}
