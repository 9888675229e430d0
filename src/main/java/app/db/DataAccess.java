/*
 * Stores and reads the app's local data in one SQLite database: news items, user profiles, server
 * members, chat notification counts, per-server lookup lists (locations, languages, categories)
 * and keyed long values. open() must run before any other method, because every method goes
 * through the static handle it sets. closeDatabase() stops the worker thread before closing that
 * handle. Reads follow one pattern: query, build objects from the cursor, log and swallow any
 * exception, and close the cursor in finally, so a failed read yields null or an empty result.
 * Single-row writes look up an existing row and then update or insert, the replace methods delete
 * a server's rows and bulk-insert them in a transaction, and run() is a worker loop that drains a
 * shared task queue while the running flag is set.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.NotificationEntry;
import at.meldalin.quatscha.entities.Member;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.Profile.Gender;
import at.meldalin.quatscha.entities.Profile.Orientation;

import app.model.ActivityEventCategory;
import app.model.ContactEntry;
import app.model.Language;
import app.model.Location;
import app.model.NewsItem;

import app.billing.Logger;
import app.billing.NewsManager;
import app.billing.SessionManager;

import app.util.KeyValueHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Local SQLite storage for news, users, categories, server users and notification data.
 * Also runs queued database tasks on its own thread.
 */
public class DataAccess  implements Runnable {
	/**
	 * All of this state is static, so every DataAccess instance shares one helper, one database
	 * handle and one worker; constructing another instance replaces the helper for all of them.
	 */
	private static AppDatabaseHelper helper;
	private static Thread thread;
	/**
	 * Loop flag for run(); it is cleared by stopThread and by run's own error handler.
	 */
	private static boolean running;
	/**
	 * Pending tasks for run(); it takes the last element first, so the newest task runs before
	 * older ones.
	 */
	private static Vector<Runnable> queue;
	/**
	 * The handle every query and write uses; it stays null until open() succeeds.
	 */
	private static SQLiteDatabase db;	
	
	public DataAccess(Context context) {
		// Only the file name and version 61 are kept here; no connection exists until open() asks
		// the helper for a database.
		helper = new AppDatabaseHelper(context, "quatscha.db", null, DATABASE_VERSION);
	}
	
    /**
     * Closes any previous handle first, so calling open twice does not leave two connections open.
     */
    public final void open() {
    	closeDatabase();
    	try{
			db = helper.getWritableDatabase();
		} catch (SQLException se){
			Logger.logWarning("DB notWriteable!");
			db = helper.getReadableDatabase();
		} catch (Exception e) {
			Logger.logError("open DB", e);
		}
    }
    
    /**
     * Checks both null (open never succeeded) and the handle's own state (closed by
     * closeDatabase).
     */
    public final boolean isOpen() {
    	return db != null && db.isOpen();
    }
    
    /**
     * The worker is told to stop before the handle is closed. The db field is not cleared, so
     * afterwards it holds a closed handle and isOpen returns false.
     */
    public final void closeDatabase() {
        stopThread();
    	SQLiteDatabase tempdb=null;
		try {
			tempdb = db;
			if(tempdb != null) {
				tempdb.close();
			}
		} catch (Exception e) {
			Logger.logError("DB close " +e.toString(), e);
		}
    }

	/**
	 * Empties eight tables. The news, serveruser, notification_pm and aecategories tables are left
	 * as they are.
	 */
	public synchronized void clearAll() {
		db.delete("locations", null, null);
		db.delete("languages", null, null);
		db.delete("users", null, null);
		db.delete("longvalues", null, null);
		db.delete("user_details", null, null);
		db.delete("user_details_loveat", null, null);
		db.delete("userlists", null, null);
		db.delete("qzcategories", null, null);

	    // Clear cache
	    File[] dirf = QuatschaApp.getAppContext().getCacheDir().listFiles();
	    // Only top-level cache entries are deleted. File.delete does not remove a non-empty
	    // directory. listFiles gives null when the directory can't be read.
	    if(dirf != null) {
	        for(File file : dirf) {
	            file.delete();
	        }
	    }
    }

    /*
     * Keine Transaction zb notwendig dann macht man einfach folgendes
     */
	public final void markNewsRead(int serverAppId, Set<Integer> newsIds) {
		// Each id gets its own update, and statusFlag is set to 1 outright, replacing any other
		// bits stored there. Example: ids {4, 9} for server 2 run two updates, and count is the
		// total number of rows changed, which is 0 for any id not stored.
		ContentValues values = new ContentValues(1);
		values.put("statusFlag", "1");
		int count=0;
		Iterator<Integer> iter = newsIds.iterator();
		while(iter.hasNext()) {
			int i = iter.next();
			count += db.update("news", values, "serverID=? AND newsID=?", new String[]{""+serverAppId,""+i});
		}
		Logger.logInfo("updated news: "+count);
	}
	
	/**
	 * Inserts the notification data of a chat or, if an entry for the group or sender exists, updates it.
	 * @param item
	 */
	public final void saveNotifData(NotificationEntry item){
		// Group entries are matched by server and group id, private ones by server and sender id.
		// On update the count comes from the stored row, so the item's own newMsgCount is
		// overwritten (stored 3 becomes 4). On insert the item's count is written as it is.
		NotificationEntry stored;
		if(item.isGroup && (stored = getGroupNotifData(item.second, item.groupId)) != null) {
		    Logger.logInfo("update group Notifdata_Msgs ");
			// The stored row's count is raised by one and written with the new item.
			item.newMsgCount = stored.newMsgCount + 1;
            db.update("notification_pm", item.toContentValues(), "serverappid = ? AND groupid = ?", new String[]{""+item.second, ""+item.groupId});
		} else if(!item.isGroup && (stored = getPmNotifData(item.second, item.senderId)) != null) {
            Logger.logInfo("update pm Notifdata_Msgs ");
            item.newMsgCount = stored.newMsgCount + 1;
            db.update("notification_pm", item.toContentValues(), "serverappid = ? AND senderid = ?", new String[]{""+item.second, ""+item.senderId});
        }  else {
			Logger.logInfo("insert Notifdata_Msgs ");
			db.insert("notification_pm", null, item.toContentValues());
		}
	}
	
	/**
	 * Each member is keyed on application id and nickname and costs one lookup plus one write,
	 * with no transaction around the loop.
	 */
	public final void saveServerUsers(ArrayList<Member> list){
		for(Member member : list) {
		    if(getServerUser(member.applicationId, member.getNickname()) == null) {
		        db.insert("serveruser", null, member.toContentValues());
		    } else {
		        db.update("serveruser", member.toContentValues(), "applicationid = ? AND nickname = ?", new String[]{""+member.applicationId, member.getNickname()});
		    }
		}
	}
	
	/**
	 * If several rows match, the loop keeps the last one read; the result is null when none match
	 * or the query fails, and that null makes saveNotifData insert.
	 */
	public final NotificationEntry getGroupNotifData(int serverAppId, int groupId) {
	    NotificationEntry entry = null;
        Cursor  cursor = null;
        try {
            cursor = db.query("notification_pm", null, "serverappid = ? AND groupid = ?", new String[]{""+serverAppId, ""+groupId}, null, null, null);
            while(cursor.moveToNext()){
            	entry = new NotificationEntry(cursor);
            }
        } catch (Exception e) {
        	Logger.logError("getGroupNotifdata", e);
        } finally {
            if(cursor != null) {
                try { cursor.close(); } catch (Exception e) {
                }}
        }
        return entry;
    }
	
	/**
	 * Same as getGroupNotifData but matched on sender id: the last matching row wins, and null
	 * means no match or a failed query.
	 */
	public final NotificationEntry getPmNotifData(int serverAppId, int senderId){
	    NotificationEntry entry = null;
        Cursor  cursor = null;
        try {
            cursor = db.query("notification_pm", null, "serverappid = ? AND senderid = ?", new String[]{""+serverAppId, ""+senderId}, null, null, null);
            while(cursor.moveToNext()){
            	entry = new NotificationEntry(cursor);
            }
        } catch (Exception e) {
        	Logger.logError("getPMNotifdata", e);
        } finally {
            if(cursor != null) {
                try { cursor.close(); } catch (Exception e) {
                }}
        }
        return entry;
    }
	
	/**
	 * Id 0 returns every stored member; any other id returns that application's members plus those
	 * stored under id 0. Example: 7 gives the rows with applicationid 7 or 0, sorted by pos.
	 */
	public final ArrayList<Member> getServerUsers(int applicationid)
    {
        ArrayList<Member> list = new ArrayList<Member>();
        Cursor  cursor = null;
        try {
            if(applicationid == 0) cursor = db.query("serveruser", null, null, null, null, null, "pos ASC");
            else cursor = db.query("serveruser", null, "applicationid = ? OR applicationid = ?", new String[]{""+applicationid, "0"}, null, null, "pos ASC");
            while(cursor.moveToNext()){
                list.add(new Member(cursor));
            }
        } catch (Exception e) {
            Logger.logError("getServerUser", e);
        } finally {
            if(cursor != null) {
                try { cursor.close(); } catch (Exception e) {
                }}
        }
        return list;       
    }
	
	/**
	 * Returns null when no row matches; saveServerUsers relies on that null to choose insert over
	 * update.
	 */
	public final Member getServerUser(int applicationid, String nickname){
	    Member member = null;
        Cursor  cursor = null;
        try {
            cursor = db.query("serveruser", null, "applicationid = ? AND nickname = ?", new String[]{""+applicationid, nickname}, null, null, null);
            while(cursor.moveToNext()){
            	member = new Member(cursor);
            }
        } catch (Exception e) {
            Logger.logError("getServerUser", e);
        } finally {
            if(cursor != null) {
                try { cursor.close(); } catch (Exception e) {
                }}
        }
        return member;
    }
	
	public final void deleteServerUser(Member member){
        db.delete("serveruser", "applicationid = ? AND nickname = ?", new String[]{""+member.applicationId, member.getNickname()});
    }
	
	/**
	 * Removes every notification entry for the server app, so the next saveNotifData for any chat
	 * starts a fresh row.
	 */
	public final void deleteNotifData(int applicationid){
	    db.delete("notification_pm", "serverappid = ? ", new String[]{""+applicationid});
	}
	
	 /**
	  * Rows come back in no set order; the list is empty when none match or the query fails.
	  */
	 public final ArrayList<NotificationEntry> getNotifMessages(int applicationid)
	    {
	        ArrayList<NotificationEntry> list = new ArrayList<NotificationEntry>();
	        Cursor  cursor = null;
	        try {
	            cursor = db.query("notification_pm", null, "serverappid = ? ", new String[]{""+applicationid}, null, null, null);
	            while(cursor.moveToNext()){
	                list.add(new NotificationEntry(cursor));
	            }
	        } catch (Exception e) {
	            Logger.logError("getNotifdataMsgs", e);
	        } finally {
	            if(cursor != null) {
	                try { cursor.close(); } catch (Exception e) {
	                }}
	        }
	        return list;       
	    }
	
	/**
	 * Global values are stored with sessionUserId 0, which keeps them in the same table as
	 * per-user values without their keys overlapping.
	 */
	public final Long getGlobalLongValue(int serverId, int idOne, long idTwo) {
		return getLongValue(serverId, 0, idOne, idTwo);
	}
	
	public final void saveGlobalLongValue(int serverId, int idOne, long idTwo, long value) {
		saveLongValue(serverId, 0, idOne, idTwo, value);
	}
	
	public final synchronized boolean insertNews(int appIndentficator, Collection<NewsItem> data) {
	    // Existing ids are looked up under appIndentficator with language 0. Items whose id is
	    // already stored are set aside and updated only after the transaction has ended.
	    Set<Integer> ids = getNewsIds(appIndentficator, 0);
	    ArrayList<NewsItem> doubleResults = new ArrayList<NewsItem>();
		// One statement is compiled for each new item and closed in the inner finally.
		SQLiteStatement s = null;
		try {
			db.beginTransaction();
			for(NewsItem item : data) {
			    if(ids.contains(item.id)) {
			        doubleResults.add(item);
			    } else {
			        // A failed insert is logged and skipped; the loop and the transaction go on,
			        // so the other items are still committed.
			        try {
	                    s = db.compileStatement("INSERT INTO news (serverID,userID,newsID,statusFlag,timestamp,type,title,message,contentImageType,contentImageID,actionType,livecontentID,classiccontentID,surveyURL,blogURL,senderID,rawString) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
	                    s.bindLong(1, appIndentficator);
	                    s.bindLong(2, 0);
	                    s.bindLong(3, item.id);
	                    s.bindLong(4, item.flags);
	                    s.bindLong(5, item.timestamp);
	                    s.bindLong(6, item.kind);
	                    s.bindString(7, item.title);
	                    s.bindString(8, item.message);
	                    s.bindLong(9, item.mediaType);
	                    s.bindLong(10, item.contentImageId);
	                    s.bindLong(11, item.command);
	                    // Extras key 1 goes to livecontentID, 2 to classiccontentID, 3 to
	                    // surveyURL, 5 to blogURL and 4 to senderID. A missing key stores 0 or an
	                    // empty string instead of NULL.
	                    if(item.extras.get(1) != null) s.bindLong(12, (Integer) item.extras.get(1));
	                    else s.bindLong(12, 0);
	                    if(item.extras.get(2) != null) s.bindLong(13, (Integer) item.extras.get(2));
	                    else s.bindLong(13, 0);
	                    if(item.extras.get(3) != null) s.bindString(14, (String) item.extras.get(3));
	                    else s.bindString(14, "");
	                    if(item.extras.get(5) != null) s.bindString(15, (String) item.extras.get(5));
	                    else s.bindString(15, "");
	                    if(item.extras.get(4) != null) s.bindLong(16, (Integer) item.extras.get(4));
	                    else s.bindLong(16, 0);
	                    s.bindString(17, item.rawParams != null ? item.rawParams : "");

	                    s.execute();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                    Logger.logError(e.getMessage(),e);
	                } finally {
	                    if(s != null){
	                        s.close();
	                    }
	                }
			    }
			}
			// Reached even when single inserts failed, since those are caught inside the loop;
			// only an exception outside the loop rolls the batch back.
			db.setTransactionSuccessful();
		} catch (Exception e){
			Logger.logError("", e);
			e.printStackTrace();
		} finally {
			db.endTransaction();
			if(s != null){
				s.close();
			}
		}
		// These updates run outside the transaction, one statement per already-stored item. The
		// method returns true whatever happened.
		for(NewsItem update : doubleResults) {
		    Logger.logInfo("UPDATE: UPDATE newsId="+update.id);
		    updateNews(appIndentficator, update);
		}
		return true;
	}
	
	/**
	 * Replaces the whole statusFlag value; nothing changes when the news id is not stored for that
	 * server.
	 */
	public final void updateNewsStatus(int appIndentficator, int newsID, int statusFlag) {
        ContentValues values = new ContentValues(1);
        values.put("statusFlag", statusFlag);
        db.update("news", values, "newsID=? AND serverID=?", 
                new String[]{""+newsID,""+appIndentficator});
    }
	
	/**
	 * Only status, timestamp, title, message and raw string are rewritten; type, image, action and
	 * extras columns keep their inserted values. A null rawParams is stored as NULL here, whereas
	 * insertNews stores an empty string.
	 */
	public final void updateNews(int appIndentficator, NewsItem item) {
        ContentValues values = new ContentValues(5);
        values.put("statusFlag", item.flags);
        values.put("timestamp", item.timestamp);
        values.put("title", item.title);
        values.put("message", item.message);
        values.put("rawString", item.rawParams);
        int i = db.update("news", values, "newsID=? AND serverID=?", 
                new String[]{""+item.id,""+appIndentficator});
        Logger.logInfo("Updated "+i+" NEWS: newsId="+item.id+", statusFlag="+item.flags+", timestamp="+item.timestamp+", title="+item.title+", message= "+item.message+", rawString="+item.rawParams);
    } 

    /**
     * The filter text from NewsManager is appended directly after serverID=?. Rows are sorted by
     * statusFlag ascending, then newest first. The result is null, not an empty cursor, when
     * nothing matches or the query fails; otherwise the cursor is already on its first row and the
     * caller must close it.
     */
    public final Cursor getNewsCursor(int appIndentficator, int language) {
		Cursor dc = null;
	    try {
			dc = db.query("news", null, "serverID=?"+NewsManager.buildTypeFilter(language,true), 
			        new String[]{""+appIndentficator}, null, null, 
			        "statusFlag,timestamp desc", null);

			if (!dc.moveToFirst()){
			     try {
			        dc.close();
			    } catch (Exception ex) {
			    }
			    return null;
			}
		}catch(Exception ex) {
			if(dc!= null) {
				try {
					dc.close();
				} catch (Exception e) {
				}
			}
			return null;
		}
		return dc;
	}
    
    /**
     * The projection is one string naming three columns, which SQLite reads as three result
     * columns; they are read by index 0 to 2, and a stored notify of 1 becomes true.
     */
    public final ArrayList<ContactEntry> getQzCategories(int serverid)
    {
        ArrayList<ContactEntry> list = new ArrayList<ContactEntry>();
        Cursor  cursor = null;
        try {
            cursor = db.query("qzcategories", new String[]{"categoryId, name, notify"}, "serverID=?", new String[]{""+serverid}, null, null, null);
            while(cursor.moveToNext()){
                list.add(new ContactEntry(serverid, cursor.getInt(0), cursor.getString(1), cursor.getInt(2) == 1));
            }
        } catch (Exception e) {
            Logger.logError("getAllLiveCategories", e);
        } finally {
            if(cursor != null) {
                try { cursor.close(); } catch (Exception e) {
                }}
        }
        return list;       
    }
	
	/**
	 * insertNews uses this set to tell new items from stored ones; the set is empty on error, and
	 * then every item counts as new.
	 */
	public final Set<Integer> getNewsIds(int appIndentficator, int language) {
		Set<Integer> ret = new HashSet<Integer>(); 
		Cursor  cursor = null;
		try {
			cursor = db.query("news", new String[]{ "newsID" }, "serverID=?"+NewsManager.buildTypeFilter(language, false), new String[]{""+appIndentficator}, null, null, null);
			while(cursor.moveToNext()){
				ret.add(cursor.getInt(0));
			}
		} catch (Exception e) {
			Logger.logError("getAllNewsIDs", e);
		} finally {
			if(cursor != null) {
				try { cursor.close(); } catch (Exception e) {
				}
			}
		}
		return ret;
	}
	
	/**
	 * A row is unread when bit 1 of statusFlag is clear. Example: statusFlag 2 gives 2 & 1 = 0, so
	 * it is unread; 3 gives 1, so it is read.
	 */
	public final Set<Integer> getUnreadNewsIds(int appIndentficator) {
		Set<Integer> ret = new HashSet<Integer>(); 
		Cursor  cursor = null;
		try {
			cursor = db.query("news", new String[]{ "newsID" }, "serverID=? AND (statusFlag & ?) = 0", new String[]{""+appIndentficator,"1"}, null, null, null);
			while(cursor.moveToNext()){
				ret.add(cursor.getInt(0));
			}
		} catch (Exception e) {
			Logger.logError("getIDsUnreadNews", e);
		} finally {
			if(cursor != null) {
				try { cursor.close(); } catch (Exception e) {
				}
			}
		}
		return ret;
	}
	
	/**
	 * Counts the same unread condition in SQL and returns 0 when the query fails.
	 */
	public final int getUnreadNewsCount(int appIndentficator)
    {
        int ret = 0;
        Cursor  cursor = null;
        try {
            cursor = db.query("news", new String[]{ "count(*)" }, "serverID=? AND (statusFlag & ?) = 0", new String[]{""+appIndentficator,"1"}, null, null, null);
            if(cursor.moveToNext()){
                ret = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.logError("getNumberOfUnreadNews", e);
        } finally {
            if(cursor != null) {
                try { cursor.close(); } catch (Exception e) {
                }
            }
        }
        return ret;
    }
	
	/**
	 * Columns are looked up by name, so a missing column throws; the error is logged and the
	 * categories read so far are returned.
	 */
	public final ArrayList<ActivityEventCategory> getActivityEventCategories(int appIndentficator) {
	    ArrayList<ActivityEventCategory> ret = new ArrayList<ActivityEventCategory>(); 
	    Cursor  cursor = null;
	    try {
	        cursor = db.query("aecategories", null, "serverID=?", new String[]{""+appIndentficator}, null, null, null);
	        while(cursor.moveToNext()){
	            ret.add(new ActivityEventCategory(cursor.getInt(cursor.getColumnIndexOrThrow("catid")),
	                    cursor.getString(cursor.getColumnIndexOrThrow("title")),
	                    cursor.getString(cursor.getColumnIndexOrThrow("text")),
	                    cursor.getInt(cursor.getColumnIndexOrThrow("flag")),
	                    appIndentficator));
	        }
	    } catch (Exception e) {
	        Logger.logError("getAllActivityEventCategories", e);
	    } finally {
	        if(cursor != null) {
	            try { cursor.close(); } catch (Exception e) {
	            }
	        }
	    }
	    return ret;
	}
	
	/**
	 * Keeps at most one separator per server: an existing row of type 10 ends the method at once.
	 * If this check throws, the error is logged and the insert still runs.
	 */
	public final void insertNewsSeparator(int appIndentficator) {
	    Cursor cursor = null;
        try {
            cursor = db.query("news", new String[]{ "newsID" }, "serverID=? AND type=?", new String[]{""+appIndentficator,"10"}, null, null, null);
            if(cursor != null && cursor.moveToFirst()){
                return;
            }
        } catch (Exception e) {
            Logger.logError("insertSeparatorItem", e);
        } finally {
            if(cursor != null) {
                try { cursor.close(); } catch (Exception e) {
                }
            }
        }
        
	    SQLiteStatement s = null;
        try {
            db.beginTransaction();
            try {
                    s = db.compileStatement("INSERT INTO news (serverID,statusFlag,type,timestamp) VALUES (?,?,?,?)");
                        s.bindLong(1, appIndentficator);
                        // statusFlag 1 counts as read, so the separator stays out of unread ids
                        // and counts. Under getNewsCursor's sort, its far-future timestamp puts it
                        // first among the read rows, right after the unread ones. The offset is
                        // 100L*365*24*60*60*1000 = 3,153,600,000,000 ms; the long literal keeps
                        // the product from overflowing int.
                        s.bindLong(2, 1);
                        s.bindLong(3, 10);
                        // separator is dated 100 years ahead
                        s.bindLong(4, (System.currentTimeMillis()+100L*365*24*60*60*1000));
                    s.execute();
            } catch (Exception e) {
                Logger.logError("", e);
            } finally {
                if(s != null){
                    s.close();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e){
            Logger.logError("", e);
        } finally {
            db.endTransaction();
            if(s != null){
                s.close();
            }
        }
    }
	
	/**
	 * Returns the first matching value, or null when no row matches, so callers can tell a value
	 * that isn't stored from a stored 0. On a "no such table" error it runs recreateDatabase and
	 * still returns null.
	 */
	private Long getLongValue(int serverId, int sessionUserId, int idOne, long idTwo) {
		Cursor dc = null;
		try {
			dc = db.query("longvalues", new String[]{ "value"}, "serverID=? AND sessionUserId=? AND idOne=? AND idTwo=?", new String[]{""+serverId, ""+sessionUserId, ""+idOne, ""+idTwo}, null, null, null);
			while(dc.moveToNext()){
				return dc.getLong(0);
			}
		} catch (Exception e) {
			Logger.logError("getLongValue", e);
			if(e.getMessage() != null && e.getMessage().contains("no such table")) {
				recreateDatabase();
			}
		} finally {
			if(dc != null) {
				try { dc.close(); } catch (Exception e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * Checks first, then inserts or updates. The four key columns are also in values, so an update
	 * writes them again with the same numbers.
	 */
	private void saveLongValue(int serverId, int sessionUserId, int idOne, long idTwo, long value) {
		ContentValues values = new ContentValues(4);
		values.put("serverID", serverId);
		values.put("sessionUserId", sessionUserId);
		values.put("idOne", idOne);
		values.put("idTwo", idTwo);
		values.put("value", value);
		
		if(getLongValue(serverId, sessionUserId, idOne, idTwo) == null) {
			db.insert("longvalues", null, values);
		} else {
			try {
				db.update("longvalues", values, "serverID=? AND sessionUserId=? AND idOne=? AND idTwo=?", new String[]{""+serverId, ""+sessionUserId, ""+idOne, ""+idTwo});
			} catch (SQLiteConstraintException e) {
				Logger.logError("insert Long value ex",e);
			}
		}
	}
	
	/**
	 * Uses the same "no such table" recovery as getLongValue; the list comes back empty when the
	 * read fails.
	 */
	public final List<Location> getLocations(int serverId) {
		ArrayList<Location> ret = new ArrayList<Location>();
		Cursor dc = null;
		try {
			dc = db.query("locations", new String[]{ "locationId, name, shortName"}, "serverID=?", new String[]{""+serverId}, null, null, null);
			while(dc.moveToNext()){
				ret.add(new Location(serverId, dc.getInt(0), dc.getString(1), dc.getString(2)));
			}
		} catch (Exception e) {
			Logger.logError("getAllLocations", e);
			if(e.getMessage() != null && e.getMessage().contains("no such table")) {
				recreateDatabase();
			}
		} finally {
			if(dc != null) {
				try { dc.close(); } catch (Exception e) {
				}
			}
		}
		return ret;
	}
	
	/**
	 * The column order here fixes the indexes readUser reads: 0 name, 1 imgID, 2 sex, 3 age, 4
	 * locationID, 5 flags, 6 mottoOne, 7 mottoTwo, 8 loadLevel, 9 chatroomID, 10 chatroomName, 11
	 * orientation, 12 userID, 13 permission, 14 nameAddon, 15 color. Exceptions are not caught
	 * here, and only the first row is used.
	 */
	private Profile queryUser(int serverId, String where, String[] params) {
		Profile user = null;
		Cursor dc = null;
		try {
			dc = db.query("users", new String[]{ "name", "imgID", "sex", "age", "locationID", "flags", "mottoOne", "mottoTwo", "loadLevel", "chatroomID", "chatroomName", 
					"orientation", "userID", "permission", "nameAddon", "color"}, where, params, null, null, null);
			if(dc.moveToNext()){
				user = readUser(null, serverId, dc, true);
			}
		} finally {
			if(dc != null) {
				try { dc.close(); } catch (Exception e) {
				}
			}
		}
		return user;
		
	}
	

	
	/**
	 * Fills the given profile, or a new one when it is null. A sex value that matches neither the
	 * Female nor the Male ordinal becomes Unknown, and the orientation is left unset when no
	 * ordinal matches. Index 13 (permission) is not read.
	 */
	private Profile readUser(Profile profile, int serverId, Cursor dc, boolean detail) {
		final Profile user = profile == null ? new Profile() : profile;
		
		user.setUserId(dc.getInt(12));
		user.setTitle(dc.getString(14));
		user.rank = dc.getInt(15);
		user.setNickname(dc.getString(0));
		user.setPhotoId(dc.getInt(1));
		if(dc.getInt(2) == Gender.Female.ordinal()) user.setGender(Gender.Female);
		else if(dc.getInt(2) == Gender.Male.ordinal()) user.setGender(Gender.Male);
		else user.setGender(Gender.Unknown);
		user.setAge(dc.getInt(3));
		user.setLocationId(dc.getInt(4));
		user.setFlags(dc.getInt(5));
		user.setCity(dc.getString(6));
		user.setRegion(dc.getString(7));
		user.setLoadState(dc.getInt(8));
		user.setMatchId(dc.getInt(9));
		user.setSubtitle(dc.getString(10));

		final int orientationInt = dc.getInt(11);
		for(Orientation orientation : Orientation.values()) {
			if(orientation.ordinal() == orientationInt) { 
				user.setOrientation(orientation);
				break;
			}
		}
		// Both detail tables are queried, ordered by orderNr, only when detail is set and the load
		// level is 5 or more.
		if(detail && user.getLoadState() >= 5) {
			Cursor dc2 = null;
			try {
				dc2 = db.query("user_details", new String[]{ "key", "value"}, "serverID=? AND userID=?", new String[]{""+serverId, ""+user.getUserId()}, null, null, "orderNr");
				while(dc2.moveToNext()){
					//TODO Values
				}
			} finally {
				if(dc2 != null) {
					try { dc2.close(); } catch (Exception e) {
					}
				}
			}
		}
		if(detail && user.getLoadState() >= 5) {
			Cursor dc2 = null;
			try {
				dc2 = db.query("user_details_loveat", new String[]{ "key", "value"}, "serverID=? AND userID=?", new String[]{""+serverId, ""+user.getUserId()}, null, null, "orderNr");
				while(dc2.moveToNext()){
					//TODO Values
				}
			} finally {
				if(dc2 != null) {
					try { dc2.close(); } catch (Exception e) {
					}
				}
			}
		}
		return user;
	}
	
	/**
	 * Columns are filled by load level, each level adding to the lower ones. Example: level 3
	 * writes userID, name, imgID, permission, nameAddon, color, sex, flags and age, plus serverID,
	 * timestamp and loadLevel. The detail lists are set only from level 5; below that getValue()
	 * returns null.
	 */
	private KeyValueHolder<ContentValues, List<ContentValues>[]> buildUserValues(int serverId, Profile user, Profile oldUser){
		final int index = user.getLoadState();
		final ContentValues values = new ContentValues();
		final KeyValueHolder<ContentValues, List<ContentValues>[]> valueHolder = new KeyValueHolder<ContentValues, List<ContentValues>[]>();
		valueHolder.setKey(values);
		final long currentTimestamp = System.currentTimeMillis();

		// the load level decides which columns are filled
		if(index >= 1) {
			values.put("userID", user.getUserId());
			values.put("name", user.getNickname());
			values.put("imgID", user.getPhotoId());
			values.put("permission",0);
			final String title = user.getTitle();
			values.put("nameAddon", title);
			values.put("color", user.rank);
		}
		if(index >= 2) {
			values.put("sex", user.getGender().ordinal());
		}
		if(index >= 3) {
			values.put("flags", user.getFlags());
			values.put("age", user.getAge());
		}
		if(index >= 4) {
			values.put("locationID", user.getLocationId());
		}
		if(index >= 5) {
			values.put("mottoOne", user.getCity());
			values.put("mottoTwo", user.getRegion());
			values.put("chatroomID", user.getMatchId());
			values.put("chatroomName", user.getSubtitle());
			values.put("orientation", user.getOrientation() != null ? user.getOrientation().ordinal() : 0);
			
			List<ContentValues> details = new ArrayList<ContentValues>(0);
			List<ContentValues> details2 = new ArrayList<ContentValues>(0);
			valueHolder.setValue(new List[]{details, details2});
		}
		values.put("serverID", serverId);
		values.put("timestamp", currentTimestamp);
		// The stored level is the higher of old and new, so a partial update never lowers it: old
		// 5 and new 2 store 5.
		if(oldUser != null) {
			values.put("loadLevel", Math.max(oldUser.getLoadState(),user.getLoadState()));
		} else {
			values.put("loadLevel", index);
		}
		return valueHolder;
	}
	
	/**
	 * An existing user is found by id, or by nickname when the id is -1. Any exception, including
	 * one from the lookups, is logged and the call returns without writing the users row.
	 */
	public final void insertOrUpdateUser(int serverId, Profile user, int sessionId) {
		KeyValueHolder<ContentValues,List<ContentValues>[]> valueHolder = null;
		try {
			final Profile existingUser;
			if(user.getUserId() != -1){
				existingUser = getUserById(serverId, user.getUserId());
			} else {
				existingUser = getUserByName(serverId, user.getNickname());
			}
			valueHolder = buildUserValues(serverId, user, existingUser);
			
			// Replace the detail tables
			if(valueHolder.getValue() != null) {
				List<ContentValues>[] detailValues = valueHolder.getValue();
				if(detailValues[0] != null) {
					// The old detail rows are deleted before the new ones go in, so old and new
					// rows never mix. With the empty lists buildUserValues makes, the user's
					// detail rows end up removed.
					db.delete("user_details", "serverID=? AND userID=?", new String[]{""+serverId, ""+user.getUserId()});
					for(final ContentValues values : detailValues[0]) {
						db.insert("user_details", null, values);
					}
				}
				if(detailValues[1] != null) {
					db.delete("user_details_loveat", "serverID=? AND userID=?", new String[]{""+serverId, ""+user.getUserId()});
					for(final ContentValues values : detailValues[1]) {
						db.insert("user_details_loveat", null, values);
					}
				}
			}
			
			if(existingUser == null) {
				db.insert("users", null, valueHolder.getKey());
				return;
			} 
			// A user known only by name has no id to key the update on, so the stored row is left
			// unchanged.
			if(user.getUserId() == -1) {
				return;
			}
			try {
				db.update("users", valueHolder.getKey(), "serverID=? AND userID=?", new String[]{""+serverId, ""+user.getUserId()});
			} catch (Exception e) {}
		} catch (Exception e) {
			Logger.logError("insertOrUpdate", e);
		}
	}
	
	
	/**
	 * Returns null for a null or empty name without querying.
	 */
	public final Profile getUserByName(int serverId, String name) {
		if(name == null || name.length() <= 0) {
			return null;
		}
		return queryUser(serverId, "serverID=? AND name=?", new String[]{""+serverId, name});
	}
	
	public final Profile getUserById(int serverId, int userId) {
		return queryUser(serverId, "serverID=? AND userID=?", new String[]{""+serverId, ""+userId});
	}
	
	public final void deleteNewsById(int i, int appIndentficator) {
		db.delete("news", "newsID=? AND serverID=?", new String[]{""+i, ""+appIndentficator});
	}
	
	/**
	 * Deletes with the same filter getNewsIds builds when its flag is false.
	 */
	public final void deleteNewsOfServer(int appIndentficator, int language) {
		db.delete("news", "serverID=?"+NewsManager.buildTypeFilter(language,false), new String[]{""+appIndentficator});
	}
	
	/**
	 * Clearing running ends run's loop after the current task, and the interrupt wakes it from
	 * wait or sleep.
	 */
	private final synchronized void stopThread() {
		if(thread != null) {
			running = false;
			thread.interrupt();
			thread = null;
		}
	}
	
	

	/**
	 * The delete happens before the transaction and on its own, so it stays committed even if
	 * every insert fails. Rows are stored under entry.serverId, not appIndentficator.
	 */
	public final void replaceQzCategories(int appIndentficator, List<ContactEntry> data) {
		db.delete("qzcategories", "serverID=?", new String[]{""+appIndentficator});
		
		SQLiteStatement s = null;
		try {
			db.beginTransaction();
			for(ContactEntry entry : data) {
				try {
						s = db.compileStatement("INSERT INTO qzcategories (serverID,categoryId,name,notify) VALUES (?,?,?,?)");
							s.bindLong(1, entry.serverId);
							s.bindLong(2, entry.id);
							s.bindString(3, entry.name);
							s.bindLong(4, entry.notify ? 1: 0);
						s.execute();
				} catch (Exception e) {
					Logger.logError("", e);
				} finally {
					if(s != null){
						s.close();
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e){
			Logger.logError("", e);
		} finally {
			db.endTransaction();
			if(s != null){
				s.close();
			}
		}
	}
	
	/**
	 * Same delete-then-insert pattern as replaceQzCategories; rows are stored under item.serverId,
	 * and item.code goes to the shortName column.
	 */
	public final void replaceLocations(int appIndentficator, Collection<Location> data) {
		db.delete("locations", "serverID=?", new String[]{""+appIndentficator});
		
		SQLiteStatement s = null;
		try {
			db.beginTransaction();
			for(Location item : data) {
				try {
						s = db.compileStatement("INSERT INTO locations (serverID,locationId,name,shortName) VALUES (?,?,?,?)");
							s.bindLong(1, item.serverId);
							s.bindLong(2, item.id);
							s.bindString(3, item.name);
							s.bindString(4, item.code);
						s.execute();
				} catch (Exception e) {
					Logger.logError("", e);
				} finally {
					if(s != null){
						s.close();
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e){
			Logger.logError("", e);
		} finally {
			db.endTransaction();
			if(s != null){
				s.close();
			}
		}
	}
	
	/**
	 * The insert names serverid in lower case; SQLite column names are case-insensitive, so it is
	 * the same column as serverID in the delete and in the query.
	 */
	public final void replaceActivityEventCategories(int appIndentficator, List<ActivityEventCategory> data) {
        db.delete("aecategories", "serverID=?", new String[]{""+appIndentficator});
        
        SQLiteStatement s = null;
        try {
            db.beginTransaction();
            for(ActivityEventCategory item : data) {
                try {
                        s = db.compileStatement("INSERT INTO aecategories (catid,serverid,title,text,flag) VALUES (?,?,?,?,?)");
                            s.bindLong(1, item.id);
                            s.bindLong(2, item.serverId);
                            s.bindString(3, item.name);
                            s.bindString(4, item.description);
                            s.bindLong(5, item.flags);
                        s.execute();
                } catch (Exception e) {
                    Logger.logError("", e);
                } finally {
                    if(s != null){
                        s.close();
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e){
            Logger.logError("", e);
        } finally {
            db.endTransaction();
            if(s != null){
                s.close();
            }
        }
    }
	
	/**
	 * Same delete-then-insert pattern; item.index is stored in the ind column.
	 */
	public final void replaceLanguages(int appIndentficator, Collection<Language> data) {
		db.delete("languages", "serverID=?", new String[]{""+appIndentficator});
		
		SQLiteStatement s = null;
		try {
			db.beginTransaction();
			for(Language item : data) {
				try {
						s = db.compileStatement("INSERT INTO languages (serverID,ind,name,abbreviation) VALUES (?,?,?,?)");
							s.bindLong(1, item.serverId);
							s.bindLong(2, item.index);
							s.bindString(3, item.name);
							s.bindString(4, item.abbreviation);
						s.execute();
				} catch (Exception e) {
					Logger.logError("", e);
				} finally {
					if(s != null){
						s.close();
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e){
			Logger.logError("", e);
		} finally {
			db.endTransaction();
			if(s != null){
				s.close();
			}
		}
	}
	
	/**
	 * Runs the helper's upgrade step for the current database version.
	 */
	public final void recreateDatabase() {
		// Passes 61 as both the old and the new version. getLongValue and getLocations call this
		// on a "no such table" error, and any exception is only logged.
		try {
			helper.onUpgrade(db, DATABASE_VERSION, DATABASE_VERSION);
		} catch (Exception ex) {
		    Logger.logError("DB delete", ex);
		}
	}
	
	@Override
	public void run() {
		try {
			while(running) {
				if(queue.size() > 0){
					// Tasks run one at a time on this thread, newest first.
					final Runnable r = queue.lastElement();
					queue.remove(r);
					r.run();
					try {
						// 50 ms pause between tasks.
						Thread.sleep(THREAD_SLEEP_TIME);	
					} catch (InterruptedException e) {
					}
				} else {
					try {
						// Waits on the thread object's monitor until a notify or an interrupt
						// arrives; after stopThread's interrupt, the cleared running flag ends the
						// loop.
						synchronized (DataAccess.thread) {
							DataAccess.thread.wait();
						}
		            } catch( InterruptedException e ) { 
		            }
				}
			}
		} catch (Exception ex)	{
	        // An exception from a task ends the worker: pending tasks are dropped and the thread
	        // reference is cleared.
	        Logger.logError("DATAACCESS THREAD RUN ", ex);
	        queue.clear();
	        synchronized (DataAccess.this) {
	            thread = null;
	            running = false;
	        }
		}
	}
	
	/**
	 * Milliseconds run() sleeps after each task.
	 */
	private final static int THREAD_SLEEP_TIME = 50;
	/**
	 * Passed to the helper in the constructor and used as both versions in recreateDatabase.
	 */
	private final static int DATABASE_VERSION = 61;

}
