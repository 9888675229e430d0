/*
 * Turns image requests into results delivered through ResultCallback, with the request and
 * drawable wrapped in an ImageHolder. loadImage always sends a network request. loadImageCached
 * first answers synchronously from the in-memory cache. On a miss it queues a task on a shared
 * static pool, which checks the cache by the same key and sends a network request only when that
 * lookup also misses.
 */
package app.billing;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.MultimediaContentType;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import app.model.ImageHolder;
import app.model.ImageRequest;
import app.request.MessageSendRequest;

import network.ResponseEvent;
import network.ResultCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {

    private static int cpuCount;
    private static final TimeUnit timeUnit = TimeUnit.SECONDS;
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

    private static ThreadPoolExecutor executor;

    static {
        cpuCount = Runtime.getRuntime().availableProcessors();
        // One thread per processor over an unbounded queue, so extra tasks wait instead of being
        // rejected. Because core and maximum sizes are equal, the one-second keep-alive never
        // retires threads.
        executor = new ThreadPoolExecutor(cpuCount, cpuCount, 1, timeUnit, workQueue);
    }

    /**
     * Sends at once with no cache lookup. maxSize fills the slot that loadImageCached uses for
     * maxHeight, with key null and maxWidth 0.
     */
    public static void loadImage(int id, ResultCallback callback, Object tag, MultimediaContentType type, int height, int saveTo, int userId, int rotate, int maxSize, int fetchFrom) {
        ImageRequest imageRequest = new ImageRequest(fetchFrom, id, type, saveTo, userId, height, rotate, null, 0, maxSize);
        QuatschaApp.getConnectionManager().sendRequest(new MessageSendRequest(imageRequest, callback, tag));
    }

    public static void loadImageCached(final int id, final ResultCallback callback, final Object tag, MultimediaContentType type, int height, int saveTo, int userId, int rotate, String key, int maxWidth, int maxHeight, int fetchFrom) {
        final ImageRequest imageRequest = new ImageRequest(fetchFrom, id, type, saveTo, userId, height, rotate, key, maxWidth, maxHeight);
        boolean validFile = QuatschaApp.getImageLoader().containsInMemoryCache(imageRequest.getCacheKey());

        // A hit invokes the callback on the caller's thread before returning. Any exception while
        // reading the hit falls through to the background path.
        if (validFile) {
            try {
                CacheableBitmapDrawable file = QuatschaApp.getImageLoader().getFromMemoryCache(imageRequest.getCacheKey());
                ImageHolder holder = new ImageHolder(imageRequest, file);

                ResponseEvent response = new ResponseEvent(null, holder, true, false, 100, tag);
                callback.onResult(response);
                return;
            } catch (Exception ignored) {
            }
        }

        try {

            // The holder carries the callback and tag, so both a cache hit and a network request
            // report back to the caller.
            final ImageHolder holder = new ImageHolder(imageRequest, null, callback, tag);

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Pool threads keep this lowered priority for every later task they run.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                        CacheableBitmapDrawable file = QuatschaApp.getImageLoader().get(holder.getSource().getCacheKey(), null);

                        if (file == null) {
                            // not available locally, request it from the server
                            QuatschaApp.getConnectionManager().sendRequest(new MessageSendRequest(holder.getSource(), holder.getMeta(), holder.getTag()));
                        } else {
                            holder.setDrawable(file);
                            // Here the callback runs on a pool thread, unlike the memory hit
                            // above, so UI work inside it needs a switch to the main thread.
                            if (holder.getDrawable() != null) {
                                if (holder.getMeta() != null) {
                                    ResponseEvent responseEvent = new ResponseEvent(null, holder, true, false, 100, holder.getTag());
                                    holder.getMeta().onResult(responseEvent);
                                }
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        // After an OutOfMemoryError the callback is never invoked.
                        System.gc();
                        Logger.logError("", e);
                    }
                }
            });

        } catch (Exception e) {
            Logger.logError("loadImage", e);
        }
    }
}
