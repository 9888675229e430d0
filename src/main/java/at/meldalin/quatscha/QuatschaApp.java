/*
 * Sets up process-wide services once and exposes them through static getters: the app context, a
 * bitmap cache with memory and disk tiers, a lazily opened database handle, the network manager
 * and a one-shot list of profiles passed between screens. onCreate must run before any getter is
 * used, since each getter reads a static that onCreate fills in. Order matters there: the image
 * cache directory is derived from appContext, which is assigned first. It also installs a crash
 * handler and an event bus, copies install-referrer campaign values into preferences while none is
 * stored, and listens for connectivity changes until onTerminate releases everything.
 */
package at.meldalin.quatscha;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.ClientNetwork;
import at.meldalin.quatscha.net.ConnectivityReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;

import app.util.CrashHandler;

import uk.co.senab.bitmapcache.BitmapLruCache;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.SessionManager;

import app.db.DataAccess;

import network.NetIOManager;

public class QuatschaApp extends Application
{
	private static Context appContext;

	private static BitmapLruCache imageLoader;

	private static DataAccess chatConnection;

	private static NetIOManager connectionManager;

	public static CrashHandler appTasks;

	private static ArrayList<Profile> pendingEntities;

	private static ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

	/**
	 * Empties the memory tier first, then deletes each entry directly inside the disk cache
	 * directory.
	 */
	public static void	clearImageCache()
	{
		imageLoader.trimMemory();
		File dir = getImageCacheDir();
		if (dir != null && dir.isDirectory())
		{
			for (File file : dir.listFiles())
			{
				Logger.logInfo("File " + file.getName());
				file.delete();
			}
		}
	}


	public static ClientNetwork getNetworkApi()
	{
		return connectionManager.getNetHandler();
	}

	/**
	 * Hands the list over once: the caller gets a copy and the field is cleared. A second call
	 * returns null until setPendingEntities is called again.
	 */
	public static ArrayList<Profile> takePendingEntities()
	{
		if (pendingEntities == null)
		{
			return null;
		}

		ArrayList<Profile> uce = new ArrayList<Profile>(pendingEntities);
		pendingEntities = null;
		return uce;
	}

	public static BitmapLruCache getImageLoader()
	{
		return imageLoader;
	}

	/**
	 * Calls mkdirs on every call, so callers get an existing path whenever creation succeeds. It
	 * needs appContext, so it only works once onCreate has assigned it.
	 */
	public static File getImageCacheDir()
	{
		File dir = new File(appContext.getCacheDir(), "quatscha-image-cache");
		dir.mkdirs();

		dir.isDirectory();

		return dir;
	}

	public static Context getAppContext()
	{
		return appContext;
	}

	/**
	 * Creates the DataAccess on first use and reopens it whenever it was closed, so callers
	 * receive an open handle.
	 */
	public static DataAccess getChatConnection()
	{
		if (chatConnection == null)
		{
			chatConnection = new DataAccess(appContext);
		}

		if (!chatConnection.isOpen())
		{
			chatConnection.open();
		}

		return chatConnection;
	}

	public static NetIOManager getConnectionManager()
	{
		return connectionManager;
	}

	private void initImageLoader()
	{
		long diskCacheSize;
		// The disk cache takes one fiftieth of free external space, with a 10 MB floor. For
		// example, 2 GiB free gives about 41 MiB. The 1 MB fallback from a failed query gives
		// about 20 KB, which is raised to 10 MB.
		diskCacheSize = getFreeDiskSpace() / 50;
		if (diskCacheSize < 10 * 1024 * 1024)
		{
			diskCacheSize = 10 * 1024 * 1024;
		}

		File dact = getImageCacheDir();
		BitmapLruCache.Builder builder = new BitmapLruCache.Builder(appContext);

		builder.setRecyclePolicy(BitmapLruCache.RecyclePolicy.ALWAYS);

		// The memory tier is capped at a quarter of the maximum heap, the same figure logged below
		// as the cache size.
		builder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize(0.25f);
		builder.setDiskCacheEnabled(true).setDiskCacheLocation(dact).setDiskCacheMaxSize(diskCacheSize);

		imageLoader = builder.build();

		int maxMemory = Math.round(0.25f * (Runtime.getRuntime().maxMemory()));
		Logger.logInfo("maxmemory: " + Runtime.getRuntime().maxMemory() + " cache size " + maxMemory);
		Logger.logInfo("FREE SD in MB: " + (getFreeDiskSpace() / 1024 / 1024) + ", DISKCACHE in MB: " + (diskCacheSize / 1024 / 1024));
	}

	private long getFreeDiskSpace()
	{
		long result;
		try
		{
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Casting before multiplying keeps the product in long range. For example, 1,000,000
			// blocks of 4096 bytes is about 4.1 billion, past the int maximum.
			result = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		}
		catch (Exception ex)
		{
			Logger.logError("sdcardfree", ex);
			result = 1024 * 1024; // 1 MB default
		}

		return result;
	}

	public static synchronized void trackScreen(String screenName)
	{
	}

	private void createNotificationChannels()
	{
		// Registers channels with ids "channel_news" and "channel_pm", which notifications must
		// name on API 26 and later. Running this on every start does not create duplicates, since
		// creating a channel with an existing id does not add a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// NotificationChannel exists only on API 26+

			ArrayList<NotificationChannel> channels = new ArrayList<NotificationChannel>();

			NotificationChannel newsChannel = new NotificationChannel("channel_news", getString(R.string.channel_news_name), NotificationManager.IMPORTANCE_HIGH);
			newsChannel.setDescription(getString(R.string.channel_news_desc));
			newsChannel.enableLights(true);
			newsChannel.enableVibration(true);
			newsChannel.setShowBadge(true);
			newsChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			channels.add(newsChannel);

			NotificationChannel pmChannel = new NotificationChannel("channel_pm", getString(R.string.channel_pm_name), NotificationManager.IMPORTANCE_HIGH);
			pmChannel.setDescription(getString(R.string.channel_pm_desc));
			pmChannel.enableLights(true);
			pmChannel.enableVibration(true);
			pmChannel.setShowBadge(true);
			pmChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			channels.add(pmChannel);

			// Get instance of Notification Manager
			NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			if (mNotificationManager != null)
			{
				// Create Channel
				mNotificationManager.createNotificationChannels(channels);
			}
		}
	}

	public static void setPendingEntities(ArrayList<Profile> uces)
	{
		pendingEntities = uces;
	}

	public static void trackEvent(String category, String action, String label, long value)
	{
		try
		{
			// Logging only starts once AppConfig has been initialized, which happens partway
			// through onCreate. Earlier calls, and any exception, are silently dropped.
			if (AppConfig.initialized)
			{
				Logger.logInfo("trackEvent " + category + " " + action + " " + label + " " + value);
			}
		}
		catch (Exception ex)
		{
		}
	}

	public static void setTrackingEnabled(boolean value)
	{
	}

	public static void unregisterConnectivityReceiver()
	{
		try
		{
			// unregisterReceiver throws if the receiver is not registered. The exception is
			// swallowed, so calling this more than once is allowed.
			appContext.unregisterReceiver(connectivityReceiver);
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		appContext = getApplicationContext();

		createNotificationChannels();

		initImageLoader();

		// force the overflow menu button even on devices with a hardware menu key
		try
		{
			// Any failure here, such as the field being absent, is ignored and startup continues.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ex)
		{
		}

		Logger.logDebug("OnQuatschaApp create");

		try
		{
			// The installed bus turns off no-subscriber logging, no-subscriber events and
			// subscriber-exception events. A failure here is logged and startup continues.
			EventBus.builder().logNoSubscriberMessages(false).sendSubscriberExceptionEvent(false).sendNoSubscriberEvent(false).installDefaultEventBus();
		}
		catch (Exception ex)
		{
			Logger.logError("", ex);
		}

		appTasks = new CrashHandler();
		appTasks.install();

		// Runs before the referrer block, which reads and writes preferences through AppConfig.
		AppConfig.initConfig();

		try
		{
			// Runs only while no utm_source is stored. If the asset lacks that key, nothing is
			// saved for it, so the asset is read again on the next start.
			if (TextUtils.isEmpty(AppConfig.getPrefs().getString("utm_source", "")))
			{
				InputStream keyFile = getResources().getAssets().open("installreferrer");
				Writer writer = new StringWriter();
				char[] buffer = new char[1024];

				try
				{
					// Reads the whole asset as UTF-8 in 1024-character chunks. The finally block
					// closes the underlying stream even if reading throws.
					Reader reader = new BufferedReader(new InputStreamReader(keyFile, "UTF-8"));
					int n;

					while ((n = reader.read(buffer)) != -1)
					{
						writer.write(buffer, 0, n);
					}
				}
				finally
				{
					keyFile.close();
				}

				String installref = writer.toString();

				Logger.logInfo("installreferrer: " + installref);

				JSONObject jo = new JSONObject(installref);

				SharedPreferences.Editor editor = AppConfig.getPrefs().edit();

				// Each key has its own try because getString throws for a missing key. One absent
				// value then skips only that key, not the rest.
				try
				{
					editor.putString("utm_source", jo.getString("utm_source"));
				}
				catch (Exception ex)
				{
				}
				try
				{
					editor.putString("utm_medium", jo.getString("utm_medium"));
				}
				catch (Exception ex)
				{
				}
				try
				{
					editor.putString("utm_term", jo.getString("utm_term"));
				}
				catch (Exception ex)
				{
				}
				try
				{
					editor.putString("utm_content", jo.getString("utm_content"));
				}
				catch (Exception ex)
				{
				}
				try
				{
					editor.putString("utm_campaign", jo.getString("utm_campaign"));
				}
				catch (Exception ex)
				{
				}

				editor.apply();
			}
		}
		catch (Exception ex)
		{
			// A missing asset or malformed JSON ends up here and leaves preferences unchanged.
			ex.printStackTrace();
		}

		// create the NetIOManager
		connectionManager = new NetIOManager();

		try
		{
			// Registered on the application, so the receiver stays active for the life of the
			// process until it is unregistered.
			registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		getImageLoader().trimMemory();

		Logger.logInfo("ON LOW MEMORY: Trimming memory cache! Yeahah!");
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();

		try
		{
			unregisterReceiver(connectivityReceiver);
		}
		catch (Exception ex)
		{
		}

		// Cleanup releases, in turn, the receiver, network I/O, the session and the open database.
		getConnectionManager().resetNetIO();

		SessionManager.destroy();

		if (chatConnection != null && chatConnection.isOpen())
		{
			chatConnection.closeDatabase();
		}

		Logger.logInfo("TERMINATED");
	}
}
