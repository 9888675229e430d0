/*
 * Builds and maintains the app's local SQLite schema through SQLiteOpenHelper. On a new database,
 * onCreate creates twelve tables and their indexes. On a version change, onUpgrade drops the same
 * twelve tables, empties the app cache directory, and then calls onCreate again. Because of this,
 * every upgrade discards all stored rows. Errors are logged through Logger; onCreate rethrows
 * them, while onUpgrade swallows them.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.Profile;

import java.io.File;

import app.billing.Logger;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passes everything straight to SQLiteOpenHelper; a dbVersion higher than the version stored
     * in the file makes the first open run onUpgrade instead of onCreate.
     */
    public AppDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int dbVersion) {
        super(context, name, factory, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All statements share one try, so a failure skips every later table and index; the error
        // is logged and then rethrown.
        try {
            // The composite keys start with serverID, so rows with the same id from different
            // servers sit side by side instead of replacing each other.
            db.execSQL("create TABLE locations (serverID INTEGER, locationId INTEGER, name TEXT, shortName TEXT, PRIMARY KEY (serverID, locationId))");
            db.execSQL("create TABLE languages (serverID INTEGER, ind INTEGER, name TEXT, abbreviation TEXT,PRIMARY KEY (serverID, abbreviation))");
            // One value per (serverID, sessionUserId, idOne, idTwo); idTwo and value are BIGINT,
            // so 64-bit values fit.
            db.execSQL("create TABLE longvalues (serverID INTEGER, sessionUserId INTEGER, idOne INTEGER, idTwo BIGINT, value BIGINT, PRIMARY KEY (serverID, sessionUserId, idOne, idTwo))");
            // The only key is the autoincrement _id, so inserting the same newsID twice stores two
            // rows rather than failing.
            db.execSQL("create TABLE news (" +
                    "_id integer primary key autoincrement," +
                    "serverID INTEGER, " +
                    "userID INTEGER, " +
                    "newsID INTEGER, " +
                    "statusFlag INTEGER, " +
                    "timestamp BIGINT, " +
                    "type INTEGER, " +
                    "title TEXT, " +
                    "message TEXT, " +
                    "contentImageType INTEGER, " +
                    "contentImageID INTEGER, " +
                    "actionType INTEGER, " +
                    "livecontentID INTEGER, " +
                    "classiccontentID INTEGER, " +
                    "surveyURL TEXT, " +
                    "blogURL TEXT, " +
                    "senderID INTEGER, " +
                    "rawString TEXT" +
                    ");");
            // The sex and orientation defaults are enum ordinals baked into the schema when the
            // table is created, so reordering those enums changes what existing defaults mean.
            // Because name is part of the key, one userID with two names gives two rows.
            db.execSQL("create TABLE users (serverID INTEGER, userID INTEGER, name TEXT, nameAddon TEXT, imgID INTEGER DEFAULT -1, " +
                    "sex INTEGER DEFAULT " + Profile.Gender.Unknown.ordinal() + ", " +
                    "age INTEGER, locationID INTEGER DEFAULT -1, flags INTEGER, mottoOne TEXT, mottoTwo TEXT, " +
                    "loadLevel INTEGER, chatroomID INTEGER DEFAULT -1, chatroomName TEXT, " +
                    "orientation INTEGER DEFAULT " + Profile.Orientation.Unknown.ordinal() + ", " +
                    "permission INTEGER DEFAULT 0, " +
                    "timestamp BIGINT, color INTEGER, " +
                    "PRIMARY KEY (serverID, userID, name))");
            // Together with user_details_loveat, it has the same layout: one key/value row per
            // orderNr for each user and server.
            db.execSQL("create TABLE user_details (serverID INTEGER, userID INTEGER, orderNr INTEGER, " +
                    "key TEXT, value TEXT, timestamp BIGINT, PRIMARY KEY (serverID, userID, orderNr))");
            db.execSQL("create TABLE user_details_loveat (serverID INTEGER, userID INTEGER, orderNr INTEGER, " +
                    "key TEXT, value TEXT, timestamp BIGINT, PRIMARY KEY (serverID, userID, orderNr))");
            db.execSQL("create TABLE qzcategories (serverID INTEGER, categoryId INTEGER, name TEXT, notify INTEGER, PRIMARY KEY (serverID, categoryId))");
            db.execSQL("create TABLE userlists (serverID INTEGER, sessionUserId INTEGER, list BIGINT, listindex INTEGER, userId INTEGER, " +
                    "userName TEXT, value INTEGER, PRIMARY KEY (serverID, sessionUserId, list, listindex))");
            db.execSQL("create TABLE serveruser(applicationid INTEGER, nickname TEXT, picid INTEGER, sex INTEGER, age INTEGER, pos INTEGER, cust INTEGER, loc INTEGER, PRIMARY KEY (applicationid, nickname))");
            // This table has no primary key, so repeated inserts for the same receiver are all
            // kept.
            db.execSQL("create TABLE notification_pm (receiver INTEGER, serverappid INTEGER, isgroup INTEGER, lastmessage TEXT, wearablestring TEXT, haspicmsg INTEGER, picmsgid INTEGER, picmsgurl TEXT, newmsgcount INTEGER, senderid INTEGER, sendername TEXT, senderpicid INTEGER, senderpicurl TEXT, sendersex INTEGER, groupid INTEGER, groupname TEXT, grouppicid INTEGER, grouppicurl TEXT)");
            db.execSQL("create TABLE aecategories (catid INTEGER, serverid INTEGER, title TEXT,text TEXT, flag INTEGER, PRIMARY KEY(catid, serverid))");

            // IF NOT EXISTS keeps these statements from failing if an index is already present;
            // the tables above have no such guard.
            db.execSQL("CREATE INDEX IF NOT EXISTS user_idx1 ON users(userID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS user_idx2 ON users(serverID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS userlist_idx1 ON userlists(userId);");
            db.execSQL("CREATE INDEX IF NOT EXISTS userlist_idx2 ON userlists(serverID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS userlist_idx3 ON userlists(sessionUserId);");
            db.execSQL("CREATE INDEX IF NOT EXISTS language_idx1 ON languages(serverID)");
            db.execSQL("CREATE INDEX IF NOT EXISTS livecat_idx1 ON qzcategories(serverID)");
            db.execSQL("CREATE INDEX IF NOT EXISTS location_idx1 ON locations(serverID)");
            db.execSQL("CREATE INDEX IF NOT EXISTS news_idx1 ON news(serverID)");
        }
        catch (Exception e) {
            Logger.logError("createTable", e);
            // Rethrowing makes the database open fail instead of returning a database with only
            // some of its tables.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not checked, so any version change drops every table. If
        // one drop throws, the later drops are skipped; the error is logged as "delDB" and the
        // upgrade goes on.
        try {
            db.execSQL("DROP TABLE IF EXISTS " + "locations");
            db.execSQL("DROP TABLE IF EXISTS " + "languages");
            db.execSQL("DROP TABLE IF EXISTS " + "longvalues");
            db.execSQL("DROP TABLE IF EXISTS " + "news");
            db.execSQL("DROP TABLE IF EXISTS " + "user_details");
            db.execSQL("DROP TABLE IF EXISTS " + "user_details_loveat");
            db.execSQL("DROP TABLE IF EXISTS " + "users");
            db.execSQL("DROP TABLE IF EXISTS " + "qzcategories");
            db.execSQL("DROP TABLE IF EXISTS " + "userlists");
            db.execSQL("DROP TABLE IF EXISTS " + "serveruser");
            db.execSQL("DROP TABLE IF EXISTS " + "notification_pm");
            db.execSQL("DROP TABLE IF EXISTS " + "aecategories");
        }
        catch (Exception e) { Logger.logError("delDB", e); }

        try {
            // The cache directory comes from the application context, not the context given to the
            // constructor. If listFiles returns null, the loop throws and the outer catch handles
            // it.
            File dir = QuatschaApp.getAppContext().getCacheDir();
            // Only direct children are removed; File.delete returns false for a non-empty
            // subdirectory and leaves it in place. The return value is ignored.
            for (File f : dir.listFiles()) { try { f.delete(); } catch (Exception e) { Logger.logError("delFile", e); } }
        }
        catch (Exception e) {
            // if even logging fails, give up without recreating the tables
            try { Logger.logError("delFiles", e); }
            catch (Exception e2) { Logger.logError("delDB", e2); return; }
        }

        // The create statements have no IF NOT EXISTS, so if a drop failed above, onCreate throws
        // on that table. The exception is logged here and onUpgrade still returns normally.
        try {
            // Runs even if some drops failed; onCreate logs and rethrows its own errors.
            onCreate(db);
            // Logged only when onCreate returns without an error.
            Logger.logInfo("DB UPGRADE DONE " + oldVersion + " " + newVersion);
        }
        catch (Exception e) { Logger.logError("delDB", e); }
    }

}
