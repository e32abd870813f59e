/*
 * Callback with one method that receives the star count of a rating.
 */
package app.talvevio.ui.ratedialog;

/** Told of a rating at or above the upper bound */
public interface ReviewListener {
	void onReview(int stars);
}
