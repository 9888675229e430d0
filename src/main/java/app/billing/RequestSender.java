/*
 * Static helpers that wrap their arguments in request objects and pass them to the connection
 * manager, returning whether sendRequest accepted them. The three fetch...OrCached methods first
 * look in EntityCache. On a hit with a callback, they answer the callback at once with a locally
 * built ResponseEvent instead of sending anything. A null callback always takes the network path,
 * since a cached result would have nowhere to go.
 */
package app.billing;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.SortFilter;

import app.request.ArrayRequest;
import app.request.BoolPairRequest;
import app.request.BooleanStringRequest;
import app.request.MediaItemRequest;
import app.request.EntityListQueryRequest;
import app.request.MediaCommentsRequest;
import app.request.MediaTextRequest;
import app.request.IntPairBoolRequest;
import app.request.PlaceListRequest;
import app.request.RemoveItemsRequest;
import app.request.StatsUploadRequest;
import network.ResponseEvent;
import network.ResultCallback;
import app.model.ItemList;
import app.model.ResponseBody;

import java.util.ArrayList;

public class RequestSender {
    public static boolean sendIdAndText(int id, String message, ResultCallback callback, Object token) {
        return QuatschaApp.getConnectionManager().sendRequest(new BooleanStringRequest(id, message, callback, token));
    }

    public static boolean sendIdsAndText(int[] ids, String message, ResultCallback callback, Object token) {
        MediaTextRequest req = new MediaTextRequest(ids, message, callback, token);
        return QuatschaApp.getConnectionManager().sendRequest(req);
    }

    public static boolean sendTwoIds(int id1, int id2, ResultCallback callback, Object token) {
        return QuatschaApp.getConnectionManager().sendRequest(new IntPairBoolRequest(id1, id2, callback, token));
    }

    public static boolean sendIds(int[] ids, ResultCallback callback, Object token) {
        return QuatschaApp.getConnectionManager().sendRequest(new RemoveItemsRequest(ids, callback, token));
    }

    public static boolean sendIdsWithValue(int[] ids, int value, ResultCallback callback, Object token) {
        return QuatschaApp.getConnectionManager().sendRequest(new StatsUploadRequest(ids, value, callback, token));
    }

    public static boolean sendIdPair(int id1, int id2, ResultCallback callback, Object token) {
        return QuatschaApp.getConnectionManager().sendRequest(new BoolPairRequest(id1, id2, callback, token));
    }

    public static boolean fetchListOrCached(int ownerId, boolean onlyAct, ResultCallback callback, Object token) {
        // The request is built before the cache lookup because the locally built ResponseEvent
        // carries it.
        EntityListQueryRequest request = new EntityListQueryRequest(ownerId, onlyAct, callback, token);
        // Only the current user's onlyAct list can hit; any other owner always goes to the server.
        ArrayList<ResponseBody> list = EntityCache.getInstance().getList(ownerId, onlyAct);
        if (list == null || callback == null) {
            return QuatschaApp.getConnectionManager().sendRequest(request);
        }
        callback.onResult(new ResponseEvent(request, list, true, false, 100, token, 15167));
        return true;
    }

    public static boolean sendEntityRequest(MediaItem item, int lvl, int viewType, ResultCallback callback, Object token) {
        return QuatschaApp.getConnectionManager().sendRequest(new MediaCommentsRequest(lvl, viewType, 0, item, callback, token));
    }

    /**
     * item must be non-null, since its getLevel() is the cache key. When comments are requested, a
     * cached item whose items is null counts as a miss. forceServer skips the cache entirely, and
     * the cached copy is then ignored.
     */
    public static boolean fetchEntityOrCached(MediaItem item, boolean comments, boolean forceServer, ResultCallback callback, Object token) {
        MediaItemRequest request = new MediaItemRequest(item, comments, callback, token);
        MediaItem cached = EntityCache.getInstance().getItem(item.getLevel());
        if (comments && cached != null && cached.items == null) {
            Logger.logInfo("NO COMMNETS IN CACHE");
            forceServer = true;
        }
        if (cached == null || callback == null || forceServer) {
            Logger.logInfo("UGC CONTENT FROM SERVER");
            return QuatschaApp.getConnectionManager().sendRequest(request);
        }
        callback.onResult(new ResponseEvent(request, cached, true, false, 100, token, 15169));
        Logger.logInfo("UGC CONTENT FROM CACHE");
        return true;
    }

    public static boolean fetchPageOrCached(SortFilter filter, int pageCount, ResultCallback callback, Object token) {
        PlaceListRequest request;
        // If the request cannot be built, the stack trace is printed and false is returned without
        // touching the cache or the network.
        try {
            request = new PlaceListRequest(filter, pageCount, callback, token);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // getPage answers only for group or favorite filters with a fresh page that covers
        // pageCount; a null result falls through to the server request.
        ItemList page = EntityCache.getInstance().getPage(pageCount, filter);
        if (page != null && callback != null) {
            callback.onResult(new ResponseEvent(request, page, true, false, 100, token, 15166));
            return true;
        }
        return QuatschaApp.getConnectionManager().sendRequest(request);
    }

    public static boolean sendIdsOfType(int[] ids, ResultCallback callback, Object token) {
        return QuatschaApp.getConnectionManager().sendRequest(new ArrayRequest(ids, 3, callback, token));
    }
}
