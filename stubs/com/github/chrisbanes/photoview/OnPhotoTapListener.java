/*
 * Stand-in for PhotoView's tap listener (the library is not served here; see PhotoView).
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /** x and y: where the tap fell, as a fraction of the view's width and height. */
    void onPhotoTap(ImageView view, float x, float y);
}
