// Stand-in for Google Maps' GoogleMap: a plain light view with no tiles. It keeps the camera and
// the info-window adapter the app sets, draws each marker's icon (content description: its title)
// where the camera puts it (linear projection, 256 * 2^zoom pixels per 360 degrees), shows info
// windows as real maps do (adapter's getInfoWindow, then getInfoContents, else title and snippet)
// on showInfoWindow() or a tap on the marker, and answers snapshot() with a drawing of the view.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final MapView view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private InfoWindowAdapter adapter;
    private View infoWindow;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    public Marker addMarker(final MarkerOptions options) {
        final Marker marker = new Marker(m -> showInfoWindow(m, options));
        ImageView icon = new ImageView(view.getContext());
        icon.setImageBitmap(options.getIcon().getBitmap());
        icon.setContentDescription(options.getTitle());
        icon.setTag(options);
        icon.setOnClickListener(v -> marker.showInfoWindow());
        view.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    private void showInfoWindow(Marker marker, MarkerOptions options) {
        View v = adapter == null ? null : adapter.getInfoWindow(marker);
        if (v == null) {
            View contents = adapter == null ? null : adapter.getInfoContents(marker);
            if (contents == null) {
                if (options.getTitle() == null) {
                    return;
                }
                TextView text = new TextView(view.getContext());
                text.setText(options.getSnippet() == null ? options.getTitle() : options.getTitle() + "\n" + options.getSnippet());
                contents = text;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(12, 12, 12, 12);
            frame.addView(contents);
            v = frame;
        }
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoWindow = v;
        v.setTag(options);
        // The view is added live, while the real map draws an info window as a still image.
        view.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.adapter = adapter;
    }

    public void clear() {
        view.removeAllViews();
        infoWindow = null;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
            target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
            double fit = (Math.min(update.width, update.height) - 2 * update.padding) * 360 / (256 * span);
            zoom = (float) Math.min(21, Math.log(fit) / Math.log(2));
        }
        if (update.target != null) {
            target = update.target;
        }
        // An explicit zoom is taken as given, while the real map clamps it to its minimum and
        // maximum zoom.
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        view.requestLayout();
    }

    /**
     * The camera jumps at once here; the real map animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The duration is ignored and onFinish runs at once, so onCancel never comes, unlike on the
     * real map.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Only the permission check is kept; once it passes nothing is drawn, whereas the real map
     * shows the device's location.
     */
    public void setMyLocationEnabled(boolean enabled) {
        Context c = view.getContext();
        if (enabled && c.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && c.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }

    // The map's view: markers and the info window placed by the camera, each anchored at the
    // bottom centre of its point, the info window just above its marker's icon.
    final class MapView extends FrameLayout {
        MapView(Context context) {
            super(context);
            setBackgroundColor(0xFFE5E3DF);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            double pixelsPerDegree = 256 * Math.pow(2, zoom) / 360;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                MarkerOptions options = (MarkerOptions) child.getTag();
                LatLng p = options.getPosition();
                int x = (int) ((right - left) / 2 + (p.longitude - target.longitude) * pixelsPerDegree);
                // Latitude maps linearly here, while the real map uses the Mercator projection, so
                // far points sit at other heights.
                int y = (int) ((bottom - top) / 2 - (p.latitude - target.latitude) * pixelsPerDegree);
                if (child == infoWindow) {
                    y -= options.getIcon().getBitmap().getHeight();
                }
                int w = child.getMeasuredWidth();
                child.layout(x - w / 2, y - child.getMeasuredHeight(), x - w / 2 + w, y);
            }
        }
    }
}
