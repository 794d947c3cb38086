package com.valrirel.pysandroid.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.ByteArrayOutputStream;

public class BitMapHelper {

    /**
     * Re-encodes the decoded image as JPEG at quality 100. Returns null when the file can't be
     * decoded.
     */
    static public byte[] bitMapToByteArray(String filename) {
        byte[] bitmapData;
        Bitmap bm = BitmapFactory.decodeFile(filename);
        if (bm == null) {
            return null;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            bitmapData = baos.toByteArray();
            return bitmapData;
        }
    }


    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the size here, so no pixel memory is used. An undecodable file leaves the
        // sample size at 1 and the final decode returns null.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        final int height = options.outHeight;
        final int width = options.outWidth;
        // 2 bytes per pixel and no alpha channel, half of the default ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        int inSampleSize = 1;

        // Figure out the largest size we may use
        if (height > reqHeight) {
            inSampleSize = Math.round((float) height / reqHeight);
        }
        // The width check replaces the height result rather than combining with it. For a
        // 4000x3000 file and a 1000x1000 request, the height gives 3; 4000/3 = 1333 > 1000, so the
        // sample becomes 4.
        if (width / inSampleSize > reqWidth) {
            inSampleSize = Math.round((float) width / reqWidth);
        }
        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    // Get current API support size for a bitmap
    public static int byteSizeOf(Bitmap data) {
        int size = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
        //  Until API 12 (HONEYCOMB_MR1), this returns the number of bytes used in
        //  memory to represent this bitmap which is (bytes * height)
            size = data.getRowBytes() * data.getHeight();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        //  From 12 through 18, you can get size with getByteCount()
            size = data.getByteCount();
        } else {
        //  In API 19, you can get size with getAllocationByteCount()
            size = data.getAllocationByteCount();
        }
        return size;
    }   // byteSizeOf

}   // class Bitmap helper
