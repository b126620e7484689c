// Stand-in for Google Places: the APIs a GoogleApiClient adds and the current-place detection.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
    public static final Api<Void> GEO_DATA_API = new Api<>();
    public static final Api<Void> PLACE_DETECTION_API = new Api<>();
    public static final PlaceDetectionApi PlaceDetectionApi = new PlaceDetectionApi();
}
