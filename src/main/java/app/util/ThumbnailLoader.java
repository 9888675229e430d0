/*
 * Loads thumbnails for content objects into image views off the main thread and keeps recent
 * results in a small memory cache. loadInto stores the requested width and scaling flag, then
 * either shows a cached bitmap directly or tags the view with a new task and runs it on a thread
 * pool. The task picks a decode path by whether the content is local and whether it is an image.
 * When it finishes, it caches the bitmap and sets it only if the view's tag still names that task.
 * All tasks share the width and scaling fields and read them when they run, so these reflect the
 * latest loadInto call.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import app.billing.BitmapUtils;
import app.billing.Logger;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ContentObject;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader {
	/**
	 * Access-ordered map capped at 50 entries by the override below, so the least recently read or
	 * written entry is evicted first. Soft references also let the garbage collector free bitmaps,
	 * which getCachedBitmap treats as a miss.
	 */
	private final HashMap<ContentObject, SoftReference<Bitmap>> cache;
	private ExecutorService executor;
	private int thumbnailWidth;
	private boolean scaleEnabled;
	
	public ThumbnailLoader() {
		cache = new LinkedHashMap<ContentObject, SoftReference<Bitmap>>(25, 0.75f, true) {
		    @Override
		    protected boolean removeEldestEntry(Map.Entry<ContentObject, SoftReference<Bitmap>> eldest) {
		        return size() > 50;
		    }
		};
		// A cached pool lets several thumbnails decode at once, because startLoad uses
		// executeOnExecutor instead of the default AsyncTask executor.
		executor = Executors.newCachedThreadPool();
	}
	/**
	 * Null results are never stored, so a failed load is tried again on the next request.
	 */
	private void cacheBitmap(ContentObject c, Bitmap bitmap) {
		if(bitmap == null)
			return;
		synchronized (cache) {
			cache.put(c, new SoftReference<Bitmap>(bitmap));
        }
	}
	class ThumbnailTask extends AsyncTask<ContentObject, Void, Bitmap> {
        /**
         * Weak so that a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> viewRef;
        private final Context appContext;
        private ContentObject content;
        public ThumbnailTask(Context context, ImageView view) {
            viewRef = new WeakReference<ImageView>(view);
            appContext = context;
        }

        @Override protected Bitmap doInBackground(ContentObject... params) {
            Bitmap bitmap = null;
            // Kept so onPostExecute can cache the result under the same key.
            content = params[0];
    		if(isCancelled())
    			return null;
    		
            try {
    	    	if(content.isLocal) {
    	    		if(content.isImage()) {
    	    			InputStream in = null;
    	    			try {
    	                    in = QuatschaApp.getAppContext().getContentResolver().openInputStream(content.uri);
    	                	
    	                } catch (FileNotFoundException e) {
    	                	in = null;
    	                } catch (Exception e) {
    						Logger.logError("getFileAsStreamURI ", e);
    						in = null;
    				    }
    	                if(in != null) {
    	                	try {
    	                	// Decodes with -1 for both target sizes and passes whether the content
    	                	// is not visible; the finally block closes the stream even if decoding
    	                	// throws.
    	                	bitmap = BitmapUtils.decodeSampled(in, -1, -1, !content.isVisible());
    	                	} finally {
    	                		try { in.close(); } catch (Exception e) { }
    	                	}
    	                	if(content.getRotationDegrees() != 0 && bitmap != null) {
        	                	bitmap = BitmapUtils.rotate(bitmap, content.getRotationDegrees());
        	                }
    	                }     
    	    		}
    	    		else {
    	    			Uri uri = content.uri;
    	    			
    	    			if(uri != null) {
    	    				String path = uri.toString();
    	    				try {
    	    					// The id is the text after the last slash, so a uri ending in
    	    					// "/42" gives 42. A parse or lookup failure is swallowed and
    	    					// leaves the bitmap null. inSampleSize 2 halves each dimension of
    	    					// the mini thumbnail.
    	    					Long id = Long.parseLong(path.substring(path.lastIndexOf("/") + 1, path.length()));
    	    					BitmapFactory.Options o = new BitmapFactory.Options();
    	    					o.inSampleSize = 2;
    	    					bitmap = MediaStore.Video.Thumbnails.getThumbnail(QuatschaApp.getAppContext().getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, o);
    	    				}
    	    				catch(Exception ex) {
    	    				}
    	    			}
    	    		}
    	    	}
    	    	else if(content.isImage()) {
    	    		if(content.entityId <= 0) {
    					Cursor cursor = null;
    					try {
    						final String[] projection = {
    								MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION };
    						final String s = "_data = ? ";
    						cursor = QuatschaApp.getAppContext().getContentResolver().query(
    								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    								projection,
    								s,
    								new String[] { content.uri
    										.toString().replace(
    												"file://", "") },
    								"_id DESC");
    						if (cursor != null && cursor.moveToNext()) {
    							content.entityId = cursor.getInt(0);
    							content.setRotation(cursor.getInt(1));
    						}
    					} finally {
    						if (cursor != null)
    							cursor.close();
    						cursor = null;
    					}
    	    		}
    	    		
					// Out-of-memory and other failures here are logged and leave the bitmap null;
					// out-of-memory also requests a garbage collection.
					try {
						BitmapFactory.Options o = new BitmapFactory.Options();
    	    			o.inSampleSize = 2;
						bitmap = MediaStore.Images.Thumbnails.getThumbnail(
    								appContext.getContentResolver(), content.entityId,
    								MediaStore.Images.Thumbnails.MINI_KIND,
    								o);
					} catch (OutOfMemoryError ex) {
						System.gc();
						Logger.logError("", ex);
						bitmap = null;
					} catch (Exception e1) {
						Logger.logError("", e1);
						bitmap = null;
					}
					if(content.getRotationDegrees() != 0 && bitmap != null) {
	                	bitmap = BitmapUtils.rotate(bitmap, content.getRotationDegrees());
	                }
					
					// Scaling runs only when requested with a positive width. If scaling runs out
					// of memory, the unscaled bitmap is kept.
					if(scaleEnabled && bitmap != null && thumbnailWidth > 0) {
						try {
							bitmap = BitmapUtils.scaleBitmap(bitmap, thumbnailWidth, -1);
						}
						catch (OutOfMemoryError e) {
	                        System.gc();
	                        Logger.logError("", e);
	                    }
					}
    	    	}
    	    	else {
    	    		// Same path lookup as for images, but only the id is read. The video thumbnail
    	    		// is then fetched without sampling options and is never rotated.
    	    		if(content.entityId <= 0) {
    	    			Cursor cursor = null;
        				try {
            				final String[] projection = { MediaStore.Video.VideoColumns._ID };
            				final String s = "_data = ? ";
            				cursor = QuatschaApp.getAppContext().getContentResolver().query(
            						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, s, new String[] {
            								content.uri.toString().replace("file://", "") },
            						"_id DESC");
            				if (cursor != null && cursor.moveToNext()) {
            					content.entityId = cursor.getInt(0);
            				}
        				} finally {
        					if (cursor != null)
        						cursor.close();
        					cursor = null;
        				}
    				}
					try {
						bitmap = MediaStore.Video.Thumbnails.getThumbnail(appContext.getContentResolver(), content.entityId, MediaStore.Video.Thumbnails.MINI_KIND, null);
					} catch (OutOfMemoryError ex) {
						System.gc();
						Logger.logError("", ex);
						bitmap = null;
					} catch (Exception e1) {
						Logger.logError("", e1);
						bitmap = null;
					}
					if(scaleEnabled && bitmap != null && thumbnailWidth > 0) {
						try {
							bitmap = BitmapUtils.scaleBitmap(bitmap, thumbnailWidth, -1);
						}
						catch (OutOfMemoryError e) {
	                        System.gc();
	                        Logger.logError("", e);
	                    }
					}
    	    	}
    	    	
        		// Cancellation is checked again after the slow work, so a task cancelled meanwhile
        		// yields null.
        		if(isCancelled())
        			return null;
        		if(bitmap == null)
        			return null;        		
        		if(isCancelled())
        			return null;
                
        		return bitmap;
            } catch(Exception e) {
                // Any other failure is logged and becomes a null result.
                Logger.logError("imagefetcher", e);
                return null;
            } 
        }

        @Override protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled())
            	bitmap = null;
            
            if(bitmap == null)
            	return;
            
            cacheBitmap(content, bitmap);
            final ImageView view = viewRef.get();
            if (view != null) {
            	// startLoad puts a new task in the tag on each request, and a cache hit clears the
            	// tag, so only the latest request for this view may set its image. An older task
            	// still caches its bitmap.
            	final ThumbnailTask task = getTask(view);
            	if(this == task)
                    view.setImageBitmap(bitmap);
            }
        }
    }
	static class TaskHolder {
		private final WeakReference<ThumbnailTask> taskRef;
		public TaskHolder(ThumbnailTask task) {
			taskRef = new WeakReference<ThumbnailTask>(task);
		}
		public ThumbnailTask getTask() {
			return taskRef.get();
		}
	}
	/**
	 * Returns null when the view is null, its tag is not a TaskHolder, or the task reference has
	 * been cleared.
	 */
	private static ThumbnailTask getTask(ImageView imageView) {
	    if (imageView != null) {
	        final Object tag = imageView.getTag();
	        if (tag instanceof TaskHolder) {
	        	TaskHolder holder = (TaskHolder)tag;
	            return holder.getTask();
	        }
	    }
	    return null;
	}
	/**
	 * executeOnExecutor needs API level 11.
	 */
	@TargetApi(11)
	private void startLoad(ContentObject o, ImageView view) {
		// A null content clears the image and starts no task.
		if(o == null) {
            view.setImageDrawable(null);
            return;
        }
		
		final ThumbnailTask task = new ThumbnailTask(view.getContext(), view);
		view.setTag(new TaskHolder(task));
		view.setMinimumWidth(thumbnailWidth);
        task.executeOnExecutor(executor, o);
	}
	private Bitmap getCachedBitmap(ContentObject o) {
		synchronized (cache) {
			final SoftReference<Bitmap> ref = cache.get(o);
			if (ref != null) {
				final Bitmap bitmap = ref.get();
				if (bitmap != null)
					return bitmap;
			}
		}
		
		return null;
	}
	public void clearCache() {
		cache.clear();
	}
	/**
	 * Width and scale are stored before the lookup because a task started here reads them when it
	 * runs. On a hit the tag is cleared, so an earlier task for this view will not replace the
	 * cached image.
	 */
	public void loadInto(ContentObject o, ImageView view, int width, boolean scale) {
		thumbnailWidth = width;
		scaleEnabled = scale;
		Bitmap b = getCachedBitmap(o);
		
		if(b == null)
			startLoad(o, view);
		else {
			view.setTag(null);
			view.setImageBitmap(b);
		}
		
	}
}
