/*
 * Builds a toast whose view is a padded TextView with white text and a background chosen by type,
 * shows it, and returns it so the caller can cancel it.
 */
package app.talvevio.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import app.talvevio.R;

/**
 * Toast on a plain coloured background; makeText shows it at once.
 */
public class MDToast {

	public static final int LENGTH_LONG = Toast.LENGTH_LONG;

	/** type 3 is an error (red background); any other type is an info toast */
	public static Toast makeText(Context ctx, String text, int duration, int type) {
		TextView view = new TextView(ctx);
		// 12dp in pixels: at density 2.0 this is 24 px of vertical padding and 48 px of horizontal
		// padding.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				ctx.getResources().getDisplayMetrics());
		view.setPadding(pad * 2, pad, pad * 2, pad);
		view.setText(text);
		view.setTextColor(ContextCompat.getColor(ctx, R.color.white));
		// Only type 3 gets red; every other value, including the 0 that the three-argument
		// makeText passes, gets the info colour.
		view.setBackgroundColor(ContextCompat.getColor(ctx, type == 3 ? R.color.accent_red : R.color.dark_bluegr));

		Toast toast = new Toast(ctx);
		toast.setDuration(duration);
		toast.setView(view);
		// The returned toast is already showing.
		toast.show();
		return toast;
	}

	public static Toast makeText(Context ctx, String text, int duration) {
		return makeText(ctx, text, duration, 0);
	}
}
