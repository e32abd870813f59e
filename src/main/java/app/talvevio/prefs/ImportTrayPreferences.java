/*
 * Every getter returns defValue when the key is absent, and every put writes one key. All
 * instances open the same file, so a value put through one is read back through any other.
 */
package app.talvevio.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's persistent key-value store (srvr, session, flags), kept in one SharedPreferences file
 * shared by every instance.
 */
public class ImportTrayPreferences {

	private static final String PREFS_NAME = "kc_tray_prefs";

	private final SharedPreferences mPrefs;

	public ImportTrayPreferences(Context ctx) {
		// The application context is used so the wrapper holds no Activity.
		mPrefs = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return mPrefs.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return mPrefs.getLong(key, defValue);
	}

	public String getString(String key, String defValue) {
		// Reading a key that was stored with another type throws ClassCastException from
		// SharedPreferences.
		return mPrefs.getString(key, defValue);
	}

	public void put(String key, boolean value) {
		// apply updates memory at once and writes the file in the background, so a following get
		// already sees the new value.
		mPrefs.edit().putBoolean(key, value).apply();
	}

	public void put(String key, int value) {
		mPrefs.edit().putInt(key, value).apply();
	}

	public void put(String key, long value) {
		mPrefs.edit().putLong(key, value).apply();
	}

	public void put(String key, String value) {
		mPrefs.edit().putString(key, value).apply();
	}
}
