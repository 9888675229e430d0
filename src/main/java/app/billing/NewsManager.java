package app.billing;

import at.meldalin.quatscha.QuatschaApp;

import app.model.ItemList;
import app.model.NewsItem;

import app.request.IdSetRequest;
import app.request.LogoutRequest;
import app.request.UserIdSetRequest;

import app.util.KeyValueHolder;

import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;

import app.events.NewsChangedEvent;

import response.NewsResult;

import network.ResponseEvent;
import network.ResultCallback;

import app.model.BillingHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class NewsManager implements ResultCallback {

    private static NewsManager instance = null;
    private boolean busy = false;

    private NewsManager() {
    }

    public static ItemList[] parseNews(HashMap params) {

        int myId = SessionManager.getInstance().getUserId();

        ArrayList<MediaItem> notPrepared = new ArrayList<MediaItem>();
        ArrayList<MediaItem> prepared = new ArrayList<MediaItem>();

        int cnt = Integer.parseInt((String) params.get("cnt"));

        for (int i = 0; i < cnt; i++) {
            int status = Integer.parseInt((String) params.get("status" + i));
            int contentId = Integer.parseInt((String) params.get("contentid" + i));
            int type = Integer.parseInt((String) params.get("type" + i));
            String msg = (String) params.get("msg" + i);
            boolean highlight = Integer.parseInt((String) params.get("hori" + i)) == 1 ? true : false;
            MediaItem mediaItem = new MediaItem(type == 1 ? MultimediaContentType.LiveImage : MultimediaContentType.LiveVideo, contentId);
            mediaItem.setMediaId(myId);
            mediaItem.premium = highlight;
            mediaItem.message = msg;

            if (status == 2) {
                prepared.add(mediaItem);
            } else {
                notPrepared.add(mediaItem);
            }
        } //for

        ItemList[] lists = new ItemList[]{new ItemList(prepared), new ItemList(notPrepared)};
        return lists;
    } //parseNews

    public static NewsManager getInstance() {

        if (instance == null) {
            instance = new NewsManager();
        }//if
        return instance;
    }//getInstance

    private class PendingRequest {

        private ResultCallback listener;
        private Object token;
        private int userId;
        private int type;

        private PendingRequest(ResultCallback listener, Object token, int userId, int type) {
            this.listener = listener;
            this.token = token;
            this.userId = userId;
            this.type = type;
        }//PendingRequest

    }//class PendingRequest

    public AtomicInteger unreadCount = new AtomicInteger();

    public static String buildTypeFilter(int mode, boolean addName) {
        String name = "10 OR type = ";
        String subName = " OR type = ";
        switch (mode) {
            default:
                return "";
            case 1:
                return " AND (type = " + (addName ? name : "") + "13" + subName + "11" + subName + "1" + subName + "9" + subName + "12" + subName + "2)";
            case 2:
                return " AND (type = " + (addName ? name : "") + "15" + subName + "33" + subName + "20" + subName + "14)";
            case 3:
                return " AND (type = " + (addName ? name : "") + "29" + subName + "27" + subName + "28" + subName + "30" + subName + "31)";
            case 4:
                return " AND (type = " + (addName ? name : "") + "7" + subName + "8" + subName + "3" + subName + "32" + subName + "16" + subName + "4" + subName + "5)";
        }//switch
    }//buildTypeFilter

    private int queryCount(int serverKind) {
        if (serverKind != -1)
            return QuatschaApp.getChatConnection().getUnreadNewsCount(serverKind);
        else
            return 0;
    }//queryCount

    private boolean deleteNewsIn(Collection<NewsItem> ids, int serverKind) {
        if (serverKind != -1)
            return QuatschaApp.getChatConnection().insertNews(serverKind, ids);
        else
            return false;
    }//deleteNewsIn

    private boolean startTask(int serverKind, ResultCallback l, Object t, boolean force, boolean regular) {
        if (t == null) t = new Object();
        if (!busy || force) {
            QuatschaApp.getConnectionManager().sendRequest(new UserIdSetRequest(QuatschaApp.getChatConnection().getNewsIds(serverKind, 0), regular, l, t));
            busy = true;
            return true;
        } else {
            return false;
        }//else
    }//startTask

    public static void reset() {
        instance = null;
    }//reset


    public void clearProfilePicFlag(NewsItem item) {
        try {
            Profile profile = SessionManager.getInstance().getUser();
            if (profile != null && profile.photoChanged && profile.getPhotoId() > 0) {

                int picId = profile.getPhotoId();
                //check for done state
                item.parseParams();
                HashMap params = item.params;
                int size = Integer.parseInt((String) params.get("cnt"));
                for (int i = 0; i < size; i++) {
                    int state = Integer.parseInt((String) params.get("status" + i));
                    int id = Integer.parseInt((String) params.get("contentid" + i));
                    if (state == 2 && id == picId) {
                        profile.photoChanged = false;
                    }//if
                }//for
            }//if
        } catch (Exception ex) {
            Logger.logError("checkProfilePic", ex);
        }//catch
    }//clearProfilePicFlag

    @Override
    public synchronized void onResult(ResponseEvent res) {

        if (!res.isFailed() && res.getSize() == 15108) {
            ResponseEvent callbackEvt = null;
            NewsResult response = (NewsResult) res.getData();
            PendingRequest pendingRequest = (PendingRequest) res.getState();

            //for each received news do
            try {
                if (((UserIdSetRequest) res.getRequest()).all) {
                    QuatschaApp.getChatConnection().deleteNewsOfServer(pendingRequest.userId, 0);
                }//if
                deleteNewsIn(response.news, pendingRequest.userId);
                QuatschaApp.getChatConnection().insertNewsSeparator(SessionManager.getInstance().getServerKind());

                boolean refreshNeedsFeed = false;
                boolean refreshNeedsCredit = false;
                for (NewsItem newsItem : response.news) {
                    if (newsItem.kind == 2) {
                        clearProfilePicFlag(newsItem);
                        refreshNeedsFeed = true;
                    }//if

                    if (newsItem.kind == 33) {
                        refreshNeedsCredit = true;
                    }//if
                }//for

                if (refreshNeedsFeed) {
                    EntityCache.getInstance().clear();
                }//if

                if (refreshNeedsCredit) {
                    BillingHelper.resetState();
                    SessionManager.getInstance().getUser().markHighlighted();
                }//if

            } catch (Exception ex) {

                Logger.logError("insertNewNews", ex);
            }//catch

            try {
                //for each updated news do
                for (KeyValueHolder<Integer, Integer> updateItem : response.pairs) {
                    QuatschaApp.getChatConnection().updateNewsStatus(pendingRequest.userId, updateItem.getKey(), updateItem.getValue());
                }//for
            } catch (Exception ex) {

                Logger.logError("updateNews", ex);
            }//catch

            try {
                //for each deleted news do
                for (Integer id : response.ids) {
                    QuatschaApp.getChatConnection().deleteNewsById(id, pendingRequest.userId);
                }//for
            } catch (Exception ex) {

                Logger.logError("deleteNews", ex);
            } //catch

            unreadCount.set(queryCount(pendingRequest.userId));
            EventBus.getDefault().post(new NewsChangedEvent());

            if (pendingRequest.listener != null) {
                if (pendingRequest.type == 15108) {
                    if (pendingRequest.userId == -1) {
                        callbackEvt = new ResponseEvent(this, null, -1, pendingRequest.token, 15108);
                    } else
                        callbackEvt = new ResponseEvent(this, null, res.getResponseCode(), pendingRequest.token, 15108);
                } else if (pendingRequest.type == 5) {
                    if (pendingRequest.userId == -1) {
                        callbackEvt = new ResponseEvent(this, -1, -1, pendingRequest.token, 5);
                    } else
                        callbackEvt = new ResponseEvent(this, queryCount(pendingRequest.userId), res.getResponseCode(), pendingRequest.token, 5);
                }//else
                pendingRequest.listener.onResult(callbackEvt);
            }//if

        } else if (res.getSize() == 15109) {
            unreadCount.set(queryCount(SessionManager.getInstance().getServerKind()));
            EventBus.getDefault().post(new NewsChangedEvent());
        } else if (res.getRequest() instanceof LogoutRequest) {
            Logger.logInfo("got NewsPush");
            load(null, null, true, false);
        }//else
    }//onResult

    public void deleteAll(int kind) {
        try {
            int userId = SessionManager.getInstance().getServerKind();
            Set<Integer> ids = QuatschaApp.getChatConnection().getNewsIds(userId, kind);
            if (ids.size() > 0) {
                QuatschaApp.getChatConnection().deleteNewsOfServer(userId, kind);
                QuatschaApp.getConnectionManager().sendRequest(new IdSetRequest(2, ids, this, new Object()));
            }//if
        } catch (Exception ex) {
            Logger.logError("deleteAllNews", ex);
        }//catch
    }//deleteAll



    public void refresh() {
        load(null, null, true, true);
    }//refresh

    public synchronized void load(ResultCallback l, Object t, boolean nows, boolean regular) {
        int serverKind = SessionManager.getInstance().getServerKind();
        boolean task = startTask(serverKind, NewsManager.this, new PendingRequest(l, t, serverKind, 15108), nows, regular);

        if (l != null) {
            ResponseEvent callbackEvt = null;
            if (serverKind == -1)
                callbackEvt = new ResponseEvent(this, null, true, task, -1, t, 15108);
            else
                callbackEvt = new ResponseEvent(this, null, true, task, 100, t, 15108);
            l.onResult(callbackEvt);
        }//if
    }//load

    public synchronized void loadCount(ResultCallback l, Object t) {
        int serverKind = SessionManager.getInstance().getServerKind();
        int mySize = queryCount(serverKind);
        boolean task = startTask(serverKind, NewsManager.this, new PendingRequest(l, t, serverKind, 5), false, false);

        if (l != null) {
            ResponseEvent callbackEvt = null;
            if (serverKind == -1)
                callbackEvt = new ResponseEvent(this, mySize, true, task, -1, t, 5);
            else
                callbackEvt = new ResponseEvent(this, mySize, true, task, 100, t, 5);
            l.onResult(callbackEvt);
        }//if
    }//loadCount

    public void markAllAsRead(Set<Integer> ids) {
        try {
            if (ids == null) ids = QuatschaApp.getChatConnection().getUnreadNewsIds(SessionManager.getInstance().getServerKind());
            if (ids.size() > 0) {
                int userId = SessionManager.getInstance().getServerKind();
                QuatschaApp.getChatConnection().markNewsRead(userId, ids);
                QuatschaApp.getConnectionManager().sendRequest(new IdSetRequest(1, ids, this, new Object()));
                EventBus.getDefault().post(new NewsChangedEvent());
            }//if
        } catch (Exception ex) {
            Logger.logError("markAllAsRead", ex);
        }//catch
    }//markAllAsRead

}//class NewsManager
