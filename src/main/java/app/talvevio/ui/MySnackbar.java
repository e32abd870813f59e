/*
 * Creates snackbars and paints their background from a colour resource through one helper,
 * colored. Only getSnackBackColor turns a numeric code into such a resource. The caller gets each
 * snackbar unshown.
 */
package app.talvevio.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import app.talvevio.R;

/**
 * Snackbars on a coloured background; the caller shows them.
 */
public class MySnackbar {

	/**
	 * Maps the colour code the web page sends with a snack message: 1 success, 2 error,
	 * 3 accent, anything else plain info.
	 *
	 * @return a colour resource id
	 */
	public static int getSnackBackColor(int code) {
		// For example, code 2 gives accent_red, and code 0 or 7 gives dark_bluegr.
		switch (code) {
			case 1:
				return R.color.accent_green;
			case 2:
				return R.color.accent_red;
			case 3:
				return R.color.prpl;
			default:
				return R.color.dark_bluegr;
		}
	}

	public static Snackbar getShortColorSnack(Context ctx, View view, String text, int colorRes) {
		return colored(ctx, Snackbar.make(view, text, Snackbar.LENGTH_SHORT), colorRes);
	}

	public static Snackbar getIndefiniteSnack(Context ctx, View view, String text, int colorRes) {
		return colored(ctx, Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE), colorRes);
	}

	/** An info snack with one action button, shown for durationMs milliseconds */
	public static Snackbar getInfoActionSnack(Context ctx, View view, int durationMs, String text,
			String action, View.OnClickListener listener) {
		// durationMs goes straight to Snackbar.make, which reads positive values as milliseconds.
		Snackbar snackbar = Snackbar.make(view, text, durationMs).setAction(action, listener);
		// The action text is green on the dark info background.
		snackbar.setActionTextColor(ContextCompat.getColor(ctx, R.color.kc_green3));
		return colored(ctx, snackbar, R.color.dark_bluegr);
	}

	private static Snackbar colored(Context ctx, Snackbar snackbar, int colorRes) {
		int color = ContextCompat.getColor(ctx, colorRes);
		// Only the snackbar's container is recoloured; the text keeps its default colour unless
		// the background is transparent.
		snackbar.getView().setBackgroundColor(color);
		// Color.alpha takes the top byte of the ARGB int; 0 means the colour is fully transparent.
		if (Color.alpha(color) == 0) {
			// a bare note on the screen's own light background
			TextView text = snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
			text.setTextColor(ContextCompat.getColor(ctx, R.color.textdark1));
		}
		return snackbar;
	}
}
