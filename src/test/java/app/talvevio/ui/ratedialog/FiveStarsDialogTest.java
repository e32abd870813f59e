package app.talvevio.ui.ratedialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.RatingBar;

import app.talvevio.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FiveStarsDialogTest {

	private final AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
	private final List<String> told = new ArrayList<>();

	private FiveStarsDialog dialog(NegativeReviewListener negative) {
		return new FiveStarsDialog(activity, "support@mail.example").setTitle("t").setRateText("r")
				.setUpperBound(4).showNeverButton(true).setNegativeReviewListener(negative)
				.setReviewListener(stars -> told.add("review " + stars));
	}

	private AlertDialog shown() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void rateAndClick(int stars, int button) {
		AlertDialog d = shown();
		((RatingBar) d.findViewById(R.id.rate_bar)).setRating(stars);
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ratingGoesToReviewAtUpperBoundElseToNegativeListenerOrSupportMail() {
		dialog(stars -> told.add("negative " + stars)).setForceMode(true).showAfter(-1);
		rateAndClick(4, AlertDialog.BUTTON_POSITIVE);
		dialog(stars -> told.add("negative " + stars)).setForceMode(true).showAfter(-1);
		rateAndClick(3, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("review 4", "negative 3"), told);

		dialog(null).setForceMode(true).showAfter(-1);
		rateAndClick(2, AlertDialog.BUTTON_POSITIVE);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@mail.example", mail.getDataString());
		assertEquals(List.of("review 4", "negative 3"), told);
	}

	@Test
	public void showsOnceCountReachedUntilNeverUnlessForced() {
		dialog(null).showAfter(3);
		dialog(null).showAfter(3);
		assertNull(ShadowDialog.getLatestDialog());
		dialog(null).showAfter(3);
		assertTrue(shown().isShowing());

		rateAndClick(5, AlertDialog.BUTTON_NEUTRAL);
		ShadowDialog.reset();
		dialog(null).showAfter(3);
		assertNull(ShadowDialog.getLatestDialog());
		dialog(null).setForceMode(true).showAfter(3);
		assertTrue(shown().isShowing());
		assertTrue(told.isEmpty());
	}
}
