// Stand-in for Google Play services' maps BitmapDescriptorFactory (not available here): wraps a bitmap for a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) throw new IllegalArgumentException("null bitmap");
        return new BitmapDescriptor(image);
    }
}
