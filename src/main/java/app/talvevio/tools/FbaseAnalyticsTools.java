/*
 * Builds the parameter bundles for analytics events; every call returns a new Bundle, so a caller
 * may add to it freely.
 */
package app.talvevio.tools;

import android.os.Bundle;

/**
 * Parameters of the analytics events the screens log.
 */
public class FbaseAnalyticsTools {

	/**
	 * All content events share the item_id and content_type keys and differ only in their values.
	 */
	private static Bundle contentBundle(String id, String type) {
		Bundle bundle = new Bundle();
		bundle.putString("item_id", id);
		bundle.putString("content_type", type);
		return bundle;
	}

	public static Bundle getAddUserClickBundle() {
		return contentBundle("add_user", "button");
	}

	public static Bundle getSettingsClickBundle() {
		return contentBundle("settings", "menu");
	}

	public static Bundle getRegDefaultBundle() {
		return contentBundle("reg_default", "registration");
	}

	public static Bundle getRegByCodeBundle() {
		return contentBundle("reg_by_code", "registration");
	}

	public static Bundle getLevelUpBundle(int from) {
		Bundle bundle = new Bundle();
		bundle.putLong("level", 1);
		// level is always 1; from=2 gives the character premium_from_2.
		bundle.putString("character", "premium_from_" + from);
		return bundle;
	}
}
