/*
 * Callback with one method that receives the star count of a rating.
 */
package app.talvevio.ui.ratedialog;

/** Told of a rating below the upper bound */
public interface NegativeReviewListener {
	void onNegativeReview(int stars);
}
