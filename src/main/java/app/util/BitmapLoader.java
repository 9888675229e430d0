/*
 * Downloads an image from a URL on a background AsyncTask, resizes it to fit a square box, and
 * hands it to a listener on the main thread. Construction starts the download at once. The
 * listener is the only way to get the bitmap, and it receives null when loading fails.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapLoader {

    private OnBitmapLoadedListener listener;

    /**
     * The listener is stored before execute() so that onPostExecute sees it.
     */
    public BitmapLoader(String url,OnBitmapLoadedListener listener){
        this.listener = listener;
        LoadTask hiBitmapTask = new LoadTask();
        hiBitmapTask.execute(url);
    }

    private class LoadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            InputStream in = null;
            try {
                URL url = new URL(params[0]);
                in = (InputStream) url.getContent();
                Drawable d = Drawable.createFromStream(in , "name");
                // Any failure other than an IOException, such as a drawable that is not a
                // BitmapDrawable, lands in the generic catch and yields null.
                bitmap = ((BitmapDrawable) d).getBitmap();
                float maxSize = UiHelper.dpToPx(120);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                float scaleWidth = maxSize / (float)width;
                float scaleHeight = maxSize / (float)height;
                // The smaller ratio keeps the aspect ratio and fits both sides: with maxSize 240
                // and a 480x240 image, 0.5 beats 1.0, giving 240x120. Smaller images are scaled
                // up.
                float scale = scaleWidth <= scaleHeight ? scaleWidth : scaleHeight;
                // CREATE A MATRIX FOR THE MANIPULATION
                Matrix matrix = new Matrix();
                // RESIZE THE BIT MAP
                matrix.postScale(scale, scale);
                // "RECREATE" THE NEW BITMAP
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                bitmap = null;
            }finally {
                try {
                    if(in != null){
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the main thread; with a null listener the result is dropped.
            if(listener != null){
                listener.onBitmapLoaded(bitmap);
            }
        }

    }

    public interface OnBitmapLoadedListener{
        public void onBitmapLoaded(Bitmap bitmap);
    }

}
