/*
 * Starts camera photo or video capture once the storage and media permissions are granted, then
 * turns the captured or picked media into a ContentObject with name, size, MIME type and rotation.
 * The start methods create an empty target file and keep its Uri and File in static fields. When
 * no Uri is passed, createContentObject() falls back to that pending capture, so it is meant to
 * run after the capture activity returns. Only one capture can be pending, because each new start
 * overwrites the static state. While permissions are missing, a start method only requests them
 * and must be called again.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.billing.Logger;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.erotiknd.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaCapture
{
    /**
     * Type codes for createMediaFile() that choose the file prefix and extension.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * The intent builders set this Uri and pass it to the capture app as EXTRA_OUTPUT;
     * createContentObject() reads it later.
     */
    private static Uri pendingUri;

    /**
     * The file behind pendingUri, or null when none could be created.
     */
    private static File pendingFile;

    public static void startImageCapture(Activity activity, int requestCode)
    {
        // Read permissions are checked first. While any is missing, the method only requests them,
        // and the grant result arrives under the same requestCode as the later capture result.
        String[] permissions = requiredStoragePermissions();
        if (permissions != null)
        {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return;
        }

        // From API 23 the write permission is checked at runtime too; on earlier versions it is
        // granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(),
                                                             Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(activity,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        requestCode);
        } else
        {
            activity.startActivityForResult(MediaCapture.createImageCaptureIntent(activity),
                                            requestCode);
        }
    }

    /**
     * Follows the same flow as the Activity variant, but the fragment receives the permission
     * results.
     */
    public static void startImageCapture(Fragment fragment, int requestCode)
    {
        String[] permissions = requiredStoragePermissions();
        if (permissions != null)
        {
            fragment.requestPermissions(permissions, requestCode);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(),
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            fragment.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        } else
        {
            fragment.startActivityForResult(
                    MediaCapture.createImageCaptureIntent(fragment.getContext()),
                    requestCode);
        }
    }

    /**
     * Unlike the image variants, the permission requests here use request code 0 rather than
     * requestCode.
     */
    public static void startVideoCapture(Fragment fragment, int requestCode)
    {
        String[] permissions = requiredStoragePermissions();
        if (permissions != null)
        {
            fragment.requestPermissions(permissions, 0);
        } else if (ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(),
                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            fragment.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        } else
        {
            fragment.startActivityForResult(
                    createVideoCaptureIntent(fragment.getContext()),
                    requestCode);
        }
    }

    /**
     * The output Uri must exist before the intent is sent because the camera app writes into it;
     * the read grant lets that app open a content Uri.
     */
    private static Intent createImageCaptureIntent(Context context)
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = createCaptureUri(context, MEDIA_TYPE_IMAGE);
        // create a file to save the image
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // set the image file
                                                       // name
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Stored so that createContentObject() can find the capture when the result comes back
        // without a Uri.
        pendingUri = uri;

        return intent;
    }

    public static Uri getPendingUri()
    {
        return pendingUri;
    }

    /**
     * Returns the read permissions that are still missing, or null when none is needed. Below API
     * 16 nothing is checked and below API 33 READ_EXTERNAL_STORAGE is used; from 33 on, images and
     * video are checked separately. E.g. images granted and video denied yields only
     * READ_MEDIA_VIDEO.
     */
    public static String[] requiredStoragePermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            {
                if (ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(),
                                                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                }
            } else
            {
                if (ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(),
                                                            Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
                {
                    if (ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(),
                                                                Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)
                    {
                        return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                                            Manifest.permission.READ_MEDIA_VIDEO};
                    } else
                    {
                        return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                    }
                } else if (ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(),
                                                            Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)
                {
                    return new String[]{Manifest.permission.READ_MEDIA_VIDEO};
                }
            }

        }

        return null;

    }

    /**
     * Resolve image rotation from the EXIF orientation tag.
     *
     * @return 0, 90, 180 or 270 (falls back to 0)
     */
    private static int readRotationDegrees(String path) throws IOException
    {
        // Opening the file may throw IOException, and a non-numeric tag makes parseInt throw; the
        // only caller catches both.
        ExifInterface exif = new ExifInterface(path);
        String value = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        if (value != null)
        {
            int orientation = Integer.parseInt(value);
            // Only the three pure rotations map to degrees; normal, flipped and transposed
            // orientations all fall through to 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                return 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                return 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                return 270;
        }

        return 0;

    }

    private static File createMediaFile(int type)
    {

        // Files go into a fixed subfolder of the shared Pictures directory; if it cannot be
        // created, null is returned and no file is made.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Quatscha");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists())
        {
            if (!mediaStorageDir.mkdirs())
            {
                Logger.logDebug("failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds a generated part after the timestamp prefix and creates the empty
        // file, so two captures in the same second still get distinct names. An IOException or an
        // unknown type leaves the result null.
        File mediaFile = null;
        try
        {
            if (type == MEDIA_TYPE_IMAGE)
            {
                mediaFile = File.createTempFile("IMG_" + timeStamp, ".jpg", mediaStorageDir);
            } else if (type == MEDIA_TYPE_VIDEO)
            {
                mediaFile = File.createTempFile("VID_" + timeStamp, ".mp4", mediaStorageDir);
            }
        } catch (IOException e)
        {
            Logger.logError("", e);
        }
        return mediaFile;
    }

    private static Uri createCaptureUri(Context ctx, int type)
    {
        // pendingFile is overwritten even when file creation failed, so it becomes null after a
        // failed attempt.
        File file = createMediaFile(type);
        pendingFile = file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return FileProvider.getUriForFile(ctx,
                                                          "at.meldalin.quatscha.erotiknd.provider",
                                                          file);
        } else
        {
            return Uri.fromFile(file);
        }
    }

    private static Intent createVideoCaptureIntent(Context context)
    {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Uri uri = createCaptureUri(context, MEDIA_TYPE_VIDEO);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // set the video file
        // name

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pendingUri = uri;

        return intent;
    }

    /**
     * Builds a ContentObject for the given Uri, or for the pending capture when none is passed.
     * Without a MIME type a toast is shown and the object is returned with neither uri nor isLocal
     * set, so callers must check it.
     */
    public static ContentObject createContentObject(Context context, Uri... _uri)
    {
        // notify the system that the media scanner should scan the new file
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The scan broadcast always targets the pending capture, even when an explicit Uri is passed.
        mediaScanIntent.setData(pendingFile != null ? Uri.fromFile(pendingFile)
                                                    : MediaCapture.getPendingUri());
        context.sendBroadcast(mediaScanIntent);

        ContentObject obj = new ContentObject();
        Uri uri = null;

        // Only the first Uri is used.
        if (_uri != null && _uri.length > 0)
        {
            uri = _uri[0];
        } else
        {
            uri = MediaCapture.getPendingUri();
        }

        // file uri's have a different meaning for Android, so we have to handle
        // them a little different
        if (uri.toString().startsWith("file:"))
        {
            File file = new File(uri.toString().substring(7));

            obj.setFileName(file.getName());
            obj.setFileSize(file.length());

            int index = file.getName().lastIndexOf('.');
            if (index != -1)
            {
                obj.setMimeType(ContentObject
                                        .getMimeTypeFromExtension(file.getName().substring(index + 1)));
            }
        } else
        {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try
            {
                // The projection order fixes the indexes read below: 0 is the display name and 1
                // the size. Only the first row is used.
                cursor = cr.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                                                    MediaStore.MediaColumns.SIZE,}, null, null, null);

                if (cursor != null && cursor.moveToFirst())
                {
                    obj.setFileName(cursor.getString(0));
                    obj.setFileSize(cursor.getLong(1));

                    // The type from the extension is preferred; the resolver's reported type is
                    // the fallback for names without a dot.
                    int index = obj.getFileName().lastIndexOf('.');
                    if (index != -1)
                    {
                        obj.setMimeType(ContentObject.getMimeTypeFromExtension(obj.getFileName()
                                                                                       .substring(index + 1)));
                    } else
                    {
                        obj.setMimeType(cr.getType(uri));
                    }
                }
            } finally
            {
                // Closed in finally so that an exception from the query or the getters does not
                // leak the cursor.
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        if (obj.getMimeType() != null)
        {
            obj.uri     = uri;
            obj.isLocal = true;

            Cursor c    = null;
            try
            {
                // now we fix the rotation
                if (obj.isImage())
                {
                    // Queries through the application context rather than the context passed in.
                    c = QuatschaApp.getAppContext().getContentResolver().query(obj.uri,
                                                                               new String[]{MediaStore.Images.Media.ORIENTATION},
                                                                               null,
                                                                               null,
                                                                               null);

                    // A null cursor, or one without the orientation column, falls back to reading
                    // EXIF from the file path. EXIF failures leave the rotation unset.
                    if (c != null && c.getColumnIndex(MediaStore.Images.Media.ORIENTATION) != -1)
                    {
                        if (c.moveToFirst())
                        {
                            // The MediaStore orientation column already holds degrees, so it is
                            // stored as is.
                            obj.setRotation(c.getInt(0));
                        }
                    } else
                    {
                        File f = obj.uri.equals(pendingUri) && pendingFile != null ? pendingFile
                                : new File(obj.uri.toString().replace("file://", ""));
                        // add piece to rotate the image based on EXIF data
                        try
                        {
                            obj.setRotation(readRotationDegrees(f.getCanonicalPath()));
                        } catch (Exception ignored)
                        {
                        }
                    }
                }
            } catch (Exception e)
            {
                // Rotation failures are only logged; the object is still returned with its MIME
                // type and uri set.
                Logger.logError("orientation", e);
            } finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        } else
        {
            Toast.makeText(context, R.string.upload_unknownfile, Toast.LENGTH_LONG).show();
        }
        return obj;
    }
}
