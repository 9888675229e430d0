/*
 * Base view for one settings row bound to a single key in the default SharedPreferences.
 * Construction reads the title and key from styled attributes and throws if either is missing. It
 * then lets subclasses read extra attributes, recycles the array, sets the row background, and
 * calls setupView to build the content. Getters read the key with a caller-supplied default. Each
 * setter stores the value with apply and then marks the settings as needing a server sync.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import app.billing.SettingsManager;

public class PreferenceView extends RelativeLayout {

	protected String title;
	protected String key;

	public PreferenceView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		init(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		// defStyle is always 0 here, because the only constructor passes 0.
		final TypedArray pbar = context.obtainStyledAttributes(attrs, R.styleable.PreferenceView, defStyle, 0);

		// attribute index 4: preftitle
		title = pbar.getString(4);
		// Both a missing attribute and an empty string are rejected, so the view cannot be
		// inflated without a title.
		if (TextUtils.isEmpty(title))
		{
			throw new IllegalStateException("preftitle not set!");
		}

		// attribute index 2: prefkey
		this.key = pbar.getString(2);
		if (TextUtils.isEmpty(this.key))
		{
			throw new IllegalStateException("prefkey not set!");
		}

		// applyAttributes must run before recycle, since a recycled TypedArray may not be read
		// again.
		applyAttributes(pbar);

		pbar.recycle();

		setBackgroundResource(R.drawable.preference_bg);
		// setupView runs inside the constructor. A subclass's own field initializers have
		// therefore not run yet when it is called.
		setupView(context);
	}

	protected void applyAttributes(TypedArray a)
	{

	}

	// Subclasses must override this.
	protected void setupView(Context context)
	{
		// throw null raises a NullPointerException, so inflating a subclass that does not override
		// setupView fails.
		throw null;
	}

	protected boolean getBooleanPref(boolean defValue)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
		return settings.getBoolean(key, defValue);
	}

	protected long getLongPref(long defValue)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());

		return settings.getLong(key, defValue);
	}

	protected String getStringPref(String defValue)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());

		return settings.getString(key, defValue);
	}

	protected void bindTitle(View dialogView)
	{
		TextView tv = (TextView) dialogView.findViewById(R.id.pref_title);
		// The dialog layout must contain a TextView with id pref_title, or the cast or setText
		// fails.
		tv.setText(title);
	}

	protected void putBooleanPref(boolean value)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.apply();
		// The dirty flag is set after apply. apply updates the in-memory preferences at once, so a
		// following get already sees the new value.
		SettingsManager.setServerSyncDirty(QuatschaApp.getAppContext(), true);
	}

	protected void putLongPref(long value)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.apply();
		SettingsManager.setServerSyncDirty(QuatschaApp.getAppContext(), true);
	}

	protected void putStringPref(String value)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.apply();
		SettingsManager.setServerSyncDirty(QuatschaApp.getAppContext(), true);
	}

}
