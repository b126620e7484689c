// Stand-in for Google Maps (play-services-maps): keeps the markers, camera and listeners and shows
// them on a plain surface: each marker is its icon, placed by a Mercator projection around the
// camera target; a drag pans the camera; taps on a marker, its info window or the map call the
// listeners. Every camera move ends in the camera-idle callback on the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final Map<Marker, BitmapDescriptor> markers = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private Surface surface;
    private Marker info;
    private View infoView;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClick;
    private OnMarkerClickListener onMarkerClick;
    private OnMapClickListener onMapClick;
    private OnCameraIdleListener onCameraIdle;

    GoogleMap() {
    }

    View surface(Context context) {
        surface = new Surface(context);
        render();
        return surface;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::changed);
        markers.put(marker, options.getIcon());
        render();
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** The camera is at its new place at once; the callback and the idle listener follow. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        if (update.position != null) {
            camera = update.position;
        } else if (update.target != null) {
            camera = new CameraPosition(update.target, camera.zoom, camera.tilt, camera.bearing);
        } else {
            // Before the surface has been laid out, its width and height are 0, so the ratio is 0
            // or negative and its log gives -Infinity or NaN. The test below then fails and the
            // zoom becomes 2, where the real map throws IllegalStateException for newLatLngBounds
            // at map size 0.
            double[] sw = world(update.bounds.southwest), ne = world(update.bounds.northeast);
            int w = surface == null ? 0 : surface.getWidth(), h = surface == null ? 0 : surface.getHeight();
            double zoom = Math.log(Math.min((w - 2 * update.padding) / (ne[0] - sw[0]),
                    (h - 2 * update.padding) / (sw[1] - ne[1])) / scale(0)) / Math.log(2);
            camera = new CameraPosition(latLng((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2),
                    zoom >= 2 ? (float) Math.min(21, zoom) : 2, 0, 0);
        }
        if (surface != null) surface.requestLayout();
        settle(callback);
    }

    private void settle(CancelableCallback callback) {
        handler.post(() -> {
            if (callback != null) callback.onFinish();
            if (onCameraIdle != null) onCameraIdle.onCameraIdle();
        });
    }

    /** One plain surface serves every map type. */
    public void setMapType(int type) {
    }

    /** No location layer is drawn here. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClick = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdle = listener;
    }

    /** One info window at a time; it is asked of the adapter again each time it is shown. */
    private void changed(Marker marker) {
        if (marker.isInfoWindowShown()) {
            if (info != null && info != marker) info.hideInfoWindow();
            info = marker;
            infoView = null;
        } else if (marker == info) {
            info = null;
        }
        render();
    }

    private void render() {
        if (surface == null) return;
        surface.removeAllViews();
        Context context = surface.getContext();
        for (Map.Entry<Marker, BitmapDescriptor> entry : markers.entrySet()) {
            Marker marker = entry.getKey();
            ImageView icon = new ImageView(context);
            // A marker without an icon shows an empty image here, where the real map draws its
            // default pin.
            if (entry.getValue() != null) entry.getValue().applyTo(icon);
            icon.setTag(marker);
            icon.setContentDescription(marker.getTitle());
            icon.setOnClickListener(v -> {
                if (onMarkerClick == null || !onMarkerClick.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    marker.showInfoWindow();
                }
            });
            surface.addView(icon, WRAP, WRAP);
        }
        if (info == null) return;
        if (infoView == null) {
            // A view from getInfoContents is shown bare here, without the default window frame
            // that the real map draws around it.
            if (infoWindowAdapter != null) infoView = infoWindowAdapter.getInfoWindow(info);
            if (infoView == null && infoWindowAdapter != null) infoView = infoWindowAdapter.getInfoContents(info);
            if (infoView == null) {
                TextView text = new TextView(context);
                text.setText(info.getSnippet() == null ? info.getTitle() : info.getTitle() + "\n" + info.getSnippet());
                text.setBackgroundColor(Color.WHITE);
                text.setPadding(16, 8, 16, 8);
                infoView = text;
            }
        }
        Marker shown = info;
        infoView.setOnClickListener(v -> {
            if (onInfoWindowClick != null) onInfoWindowClick.onInfoWindowClick(shown);
        });
        // The info window is a live view here, so clicks reach its child views; the real map draws
        // it as an image that takes only whole-window clicks.
        surface.addView(infoView, WRAP, WRAP);
    }

    /** Pixels across the whole world at a zoom. */
    private static double scale(double zoom) {
        return 256 * Resources.getSystem().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** Web Mercator, both axes 0..1. */
    private static double[] world(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return new double[]{(point.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    private static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    /**
     * Only one-finger panning is handled: there is no pinch zoom, rotation or tilt gesture, and
     * tilt and bearing play no part in the projection.
     */
    private final class Surface extends FrameLayout {
        private float lastX, lastY;
        private boolean panned;

        Surface(Context context) {
            super(context);
            setBackgroundColor(0xFFE8E4DA);
        }

        private LatLng at(float x, float y) {
            double[] c = world(camera.target);
            double scale = scale(camera.zoom);
            return latLng(c[0] + (x - getWidth() / 2f) / scale, c[1] + (y - getHeight() / 2f) / scale);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            double[] c = world(camera.target);
            double scale = scale(camera.zoom);
            int anchor = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Marker marker = child == infoView ? info : (Marker) child.getTag();
                double[] p = world(marker.getPosition());
                int x = (int) ((right - left) / 2 + (p[0] - c[0]) * scale);
                int y = child == infoView ? anchor : (int) ((bottom - top) / 2 + (p[1] - c[1]) * scale);
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                child.layout(x - w / 2, y - h, x - w / 2 + w, y);
                if (marker == info) anchor = y - h;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float dx = event.getX() - lastX, dy = event.getY() - lastY;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    panned = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (panned || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        panned = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        camera = new CameraPosition(at(getWidth() / 2f - dx, getHeight() / 2f - dy),
                                camera.zoom, camera.tilt, camera.bearing);
                        lastX = event.getX();
                        lastY = event.getY();
                        requestLayout();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (panned) {
                        settle(null);
                    } else {
                        if (info != null) info.hideInfoWindow();
                        if (onMapClick != null) onMapClick.onMapClick(at(event.getX(), event.getY()));
                    }
                    break;
            }
            return true;
        }
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        /**
         * Never called here, since every camera move finishes at once and none can be interrupted.
         */
        void onCancel();
    }
}
