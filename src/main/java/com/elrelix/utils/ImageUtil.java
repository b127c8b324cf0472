/*
 * Loads an image from a content or file URI as a bitmap reduced toward a requested size and turned
 * upright. Loading takes two passes over the stream: one reads only the dimensions, the second
 * decodes with a whole-number sample size. The rotation comes from the media store's orientation
 * column for content URIs or from the EXIF tag for file URIs and is applied with a matrix.
 */
package com.elrelix.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    public static Bitmap loadPrescaled(Uri imgUri, ContentResolver contentResolver, int requestedWidth, int requestedHeight) throws Exception {
        Bitmap b = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // In bounds-only mode decodeStream fills outWidth and outHeight without allocating pixels
        // and normally returns null, so the recycle below rarely runs.
        opts.inJustDecodeBounds = true;
        InputStream is = null;
        try {
            is = contentResolver.openInputStream(imgUri);
            b = BitmapFactory.decodeStream(is, null, opts);
        } finally {
            if (is != null)
                is.close();
        }
        if (b != null)
            b.recycle();

        int imageWidth = opts.outWidth;
        int imageHeight = opts.outHeight;

        // The smaller of the two integer ratios is used, so neither side drops below the request:
        // a 4000x3000 image asked for 1000x1000 gives min(4, 3) = 3. A value of 1 or less decodes
        // at full size.
        int scale = Math.min(imageWidth / requestedWidth, imageHeight / requestedHeight);
        Matrix m = new Matrix();
        // The rotation is read before decoding so the matrix is ready to apply in the same
        // createBitmap call.
        float rot = rotationForImage(contentResolver, imgUri);
        if (rot != 0.0f)
            m.preRotate(rot);
        try {
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = scale;
            opts.inPurgeable = true;

            is = contentResolver.openInputStream(imgUri);
            b = BitmapFactory.decodeStream(is, null, opts);

            // createBitmap applies the rotation matrix with filtering on, producing a new bitmap
            // sized to the rotated dimensions.
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);

        } finally {
            if (is != null)
                is.close();
        }

        return b;
    }


    /**
     * Content URIs use the orientation column, file URIs read EXIF, and any other scheme, an empty
     * cursor or an EXIF read error all give 0.
     */
    public static float rotationForImage(ContentResolver contentResolver, Uri uri) {
        if (uri.getScheme().equals("content")) {
            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
            Cursor c = contentResolver.query(uri, projection, null, null, null);
            try {
                if (c.moveToFirst()) {
                    // The orientation column already holds degrees, so it is returned without
                    // conversion.
                    return c.getInt(0);
                }
                return 0;
            } finally {
                c.close();
            }
        } else if (uri.getScheme().equals("file")) {
            try {
                ExifInterface exif = new ExifInterface(uri.getPath());
                return exifOrientationToDegrees(
                        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL));
            } catch (IOException e) {
                Log.e("EXIF", "Error checking exif", e);
            }
        }

        return 0f;
    }

    /**
     * Only the three plain rotation tags map to degrees; normal, mirrored and unknown values all
     * give 0.
     */
    private static float exifOrientationToDegrees(int exifOrientation)
    {
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            return 180;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            return 270;
        }
        return 0;
    }
}
