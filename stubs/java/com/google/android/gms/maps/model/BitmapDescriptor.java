/* Stand-in for Google Play services' BitmapDescriptor: only the members this app calls. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker: a drawable resource id or a bitmap. */
public final class BitmapDescriptor {
	final int resourceId;
	final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}
}
