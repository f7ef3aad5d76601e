/*
 * Shows where one media item was taken on a Google map. onCreate loads the item from MediaDatabase
 * using the id extra and requests the map asynchronously. onMapReady then adds a marker made from
 * the item's cached thumbnail and animates the camera to the item's coordinates.
 */
package com.oblatix.sports.gallery;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.oblatix.gallery.app.AppContext;
import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.widget.Topbar;
import com.geonaute.geyeconnect.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity extends RootActivity implements OnMapReadyCallback {

    private GoogleMap googleMap;

    private FileItem fileItem = null;

    /**
     * Renders the map_marker layout into a bitmap. The view is measured without limits so it takes
     * its natural size, laid out at that size, and its drawing cache is copied with createBitmap.
     * Returns null when the thumbnail is not cached, and then no marker is added.
     */
    private Bitmap createMarkerBitmap() {
        Bitmap mapMarkerPhoto = Util.loadCachedThumbnail(((AppContext)getApplication()).getThumbCache(), fileItem);
        if (mapMarkerPhoto == null) {
            return null;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.map_marker, null);
        ((ImageView)view.findViewById(R.id.img_marker)).setImageBitmap(mapMarkerPhoto);
        view.setDrawingCacheEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0,
                view.getMeasuredWidth(),
                view.getMeasuredHeight());
        view.buildDrawingCache();
        return Bitmap.createBitmap(view.getDrawingCache());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (fileItem != null) {
            LatLng latlng = new LatLng(fileItem.latitude, fileItem.longitude);

            Bitmap markerBitmap = createMarkerBitmap();
            if (markerBitmap != null) {
                // Anchor (0.5, 1) places the bottom centre of the bitmap on the item's coordinate.
                this.googleMap.addMarker(new MarkerOptions()
                        .position(latlng)
                        .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                        .anchor(0.5f, 1.0f));
            }

            // The camera moves to the item even when no marker could be built.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latlng)
                    .zoom(14.0f)
                    .build();
            // Animates over 1000 ms to zoom 14, with no completion callback.
            this.googleMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(cameraPosition),
                    1000,
                    null);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The id defaults to 0 when the extra is absent.
        long mediaId = getIntent().getLongExtra("id", 0);

        fileItem = MediaDatabase.getInstance().getMediaStoreItem(mediaId);
        if(fileItem == null){
            finish();
        }

        setContentView(R.layout.mapview);

        Topbar topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setTitle("");
        topbar.setOnTopbarClickListener(new Topbar.OnTopbarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {
            }
        });

        SupportMapFragment fragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, after fileItem has been set above.
        fragment.getMapAsync(this);
    }
}
