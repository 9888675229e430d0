/*
 * Decodes bitmaps from streams and resizes or rotates them with Matrix transforms; decodeSampled
 * hands a decoded image to scaleBitmap when a target size is given. Errors are caught, including
 * OutOfMemoryError: decoding then yields null and rotation yields the input bitmap.
 */
package app.billing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;

public class BitmapUtils {

    /**
     * Returns null for a null stream or a failed decode. Passing -1 for both reqWidth and
     * reqHeight returns the decoded bitmap unscaled.
     */
    public static Bitmap decodeSampled(InputStream fileName,
                                       int reqWidth,
                                       int reqHeight,
                                       boolean scaleToBounds) {

        try {
            Bitmap b = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (!scaleToBounds) {
                // Without scaleToBounds the image is decoded at a reduced resolution, about a
                // tenth of each side, before any scaling.
                options.inSampleSize = 10;
            }

            if (fileName != null) {
                try {
                    b = BitmapFactory.decodeStream(fileName, null, options);
                } catch (Exception e) {
                    b = null;
                }
            }

            if (b != null && (reqWidth != -1 || reqHeight != -1)) {
                return scaleBitmap(b, reqWidth, reqHeight);
            }

            return b;

        } catch (OutOfMemoryError e) {
            System.gc();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a new rotated copy, so a 90-degree turn swaps width and height. On any failure the
     * original bitmap is returned.
     */
    public static Bitmap rotate(Bitmap bitmap, int angle) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            Logger.logError("", e);
        } catch (OutOfMemoryError e) {
            System.gc();
            Logger.logError("", e);
        }
        return bitmap;
    }

    /**
     * For a landscape or square image with a width given, 800x600 scaled to width 400 gets height
     * 400/4*3 = 300, so the result is always 4:3. For a portrait image, 300x600 with width 400
     * gets height (int)(400*2.0)/2 = 400 and width 200, which keeps the source ratio at half the
     * width.
     */
    public static Bitmap scaleBitmap(Bitmap b, int imgWidth, int imgHeight) {
        int updatedSize = b.getWidth() >= b.getHeight() && imgWidth != -1 ? -1 : imgHeight;
        if (b.getHeight() > b.getWidth()) {
            updatedSize = (int) (imgWidth * (((double) b.getHeight()) / ((double) b.getWidth()))) / 2;
            imgWidth = imgWidth / 2;
        }
        if (imgWidth == -1) {
            // The integer division happens first, so a height of 100 yields a width of 33*4 = 132.
            imgWidth = ((updatedSize / 3) * 4);
        }
        if (updatedSize == -1) {
            updatedSize = ((imgWidth / 4) * 3);
        }

        int width = b.getWidth();
        int height = b.getHeight();

        float scaleWidth = ((float) imgWidth) / width;
        float scaleHeight = ((float) updatedSize) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);

    }

}
