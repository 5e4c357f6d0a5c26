// Stand-in for the Android-Image-Cropper library's view (com.theartofdev.edmodo.cropper): shows the
// image and cuts from it the largest centred rectangle of the asked aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private Bitmap bitmap;
    private int aspectX;
    private int aspectY;

    public CropImageView(Context context) {
        super(context);
        setAdjustViewBounds(true);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /** 0 for either part crops nothing away. */
    public void setAspectRatio(int x, int y) {
        // The library throws IllegalArgumentException for a part of 0 or less, and setting a ratio
        // also turns on a fixed aspect ratio. This stub accepts any value and fixes nothing.
        aspectX = x;
        aspectY = y;
    }

    /** 1200x800 at 3:1 gives the 1200x400 middle band; 300x300 at 3:1 the 300x100 one. */
    public Bitmap getCroppedImage() {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) w = h * aspectX / aspectY;
            else h = w * aspectY / aspectX;
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
    }
}
