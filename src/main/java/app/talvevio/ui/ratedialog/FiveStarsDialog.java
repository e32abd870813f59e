/*
 * Decides when to show a rating dialog and routes the result. showAfter counts its calls in its
 * own preferences file and, unless forced, shows the dialog only once the count reaches the
 * threshold and the user has not chosen never. The chosen star count then goes to onRated. The
 * setters return this so a caller can chain them before showAfter, since show reads the fields at
 * that moment.
 */
package app.talvevio.ui.ratedialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import app.talvevio.R;

/**
 * Asks for a star rating. A rating at or above the upper bound goes to the ReviewListener;
 * a lower one to the NegativeReviewListener or, without one, to an e-mail to support.
 */
public class FiveStarsDialog {

	/**
	 * A separate preferences file, independent of the app's main store.
	 */
	private static final String PREFS = "five_stars";
	/**
	 * Counts every showAfter call and is never reset.
	 */
	private static final String KEY_COUNT = "access_count";
	private static final String KEY_NEVER = "never_show";

	private final Context mContext;
	private final String mSupportEmail;
	private String mTitle;
	private String mRateText;
	private boolean mForceMode;
	private boolean mShowNever;
	/**
	 * By default, 4 and 5 stars count as good.
	 */
	private int mUpperBound = 4;
	private NegativeReviewListener mNegativeListener;
	private ReviewListener mReviewListener;

	public FiveStarsDialog(Context context, String supportEmail) {
		mContext = context;
		mSupportEmail = supportEmail;
	}

	public FiveStarsDialog setRateText(String text) {
		mRateText = text;
		return this;
	}

	public FiveStarsDialog setTitle(String title) {
		mTitle = title;
		return this;
	}

	/** true: showAfter shows the dialog whatever the count and the "never" choice */
	public FiveStarsDialog setForceMode(boolean forceMode) {
		mForceMode = forceMode;
		return this;
	}

	public FiveStarsDialog showNeverButton(boolean show) {
		mShowNever = show;
		return this;
	}

	/** the lowest number of stars that counts as a good review */
	public FiveStarsDialog setUpperBound(int bound) {
		mUpperBound = bound;
		return this;
	}

	public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener listener) {
		mNegativeListener = listener;
		return this;
	}

	public FiveStarsDialog setReviewListener(ReviewListener listener) {
		mReviewListener = listener;
		return this;
	}

	/** Counts this call and shows the dialog once numberOfAccess calls are counted */
	public void showAfter(int numberOfAccess) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The count rises even in force mode and when the dialog will not show: with showAfter(3),
		// calls one and two show nothing, and call three and every later call show it until never
		// is chosen.
		int count = prefs.getInt(KEY_COUNT, 0) + 1;
		prefs.edit().putInt(KEY_COUNT, count).apply();
		// Force mode skips both the never flag and the count.
		if (mForceMode || (!prefs.getBoolean(KEY_NEVER, false) && count >= numberOfAccess)) {
			show(prefs);
		}
	}

	private void show(SharedPreferences prefs) {
		View body = LayoutInflater.from(mContext).inflate(R.layout.dialog_five_stars, null);
		((TextView) body.findViewById(R.id.rate_text)).setText(mRateText);
		// Final because the OK handler reads its rating when pressed.
		final RatingBar bar = body.findViewById(R.id.rate_bar);

		// OK passes the rating cut down to an int, so 3.5 stars count as 3 and no choice gives 0;
		// Not now only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setTitle(mTitle)
				.setView(body)
				.setPositiveButton(R.string.okButton, (dialog, which) -> onRated((int) bar.getRating()))
				.setNegativeButton(R.string.not_now, null);
		// Never writes its flag into the same file that showAfter reads, so later calls that are
		// not forced stop showing the dialog.
		if (mShowNever) {
			builder.setNeutralButton(R.string.rate_never,
					(dialog, which) -> prefs.edit().putBoolean(KEY_NEVER, true).apply());
		}
		builder.show();
	}

	/**
	 * Takes exactly one route: a good rating goes to mReviewListener, otherwise to
	 * mNegativeListener if one is set, otherwise to a support mail.
	 */
	private void onRated(int stars) {
		// With bound 4, a rating of 4 goes to mReviewListener; a good rating with no listener set
		// is dropped.
		if (stars >= mUpperBound) {
			if (mReviewListener != null) {
				mReviewListener.onReview(stars);
			}
		} else if (mNegativeListener != null) {
			mNegativeListener.onNegativeReview(stars);
		} else {
			// The mailto addresses the support e-mail, and the subject string is formatted with
			// the star count.
			Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mSupportEmail));
			mail.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.rate_mail_subject, stars));
			try {
				mContext.startActivity(mail);
			} catch (ActivityNotFoundException e) {
				// no mail app: the rating is dropped
			}
		}
	}
}
