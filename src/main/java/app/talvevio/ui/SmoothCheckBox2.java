/*
 * Draws its own state: mChecked decides the fill, the colour and the tick. setChecked is the one
 * path that changes it, requesting a redraw and then calling the listener. The constructor sends
 * every click through setChecked, and onMeasure asks for 32dp unless the parent says otherwise.
 */
package app.talvevio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import app.talvevio.R;

/**
 * A round check box: an outlined circle, filled with a tick when checked. A click toggles it.
 */
public class SmoothCheckBox2 extends View {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(SmoothCheckBox2 checkBox, boolean isChecked);
	}

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused by every checked draw after a reset.
	 */
	private final Path mTick = new Path();
	private boolean mChecked;
	private OnCheckedChangeListener mListener;

	/**
	 * Only the two-argument constructor exists, the one that layout inflation uses.
	 */
	public SmoothCheckBox2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(v -> setChecked(!mChecked));
	}

	public void setChecked(boolean checked) {
		// Setting the same state returns early, so the listener fires only on a real change,
		// whether it comes from a click or from code.
		if (mChecked == checked) {
			return;
		}
		mChecked = checked;
		invalidate();
		// The listener runs after the state is set and the redraw is requested, so it sees the new
		// value.
		if (mListener != null) {
			mListener.onCheckedChanged(this, checked);
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 32dp in pixels; resolveSize keeps it within an AT_MOST limit and replaces it with an
		// EXACTLY size.
		int size = Math.round(32 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		// For a 96 px view: the stroke is 8 px and the radius is 48 - 8 = 40, so the outlined
		// ring's outer edge reaches 44 px and stays inside the view.
		float stroke = Math.min(w, h) / 12;
		float r = Math.min(w, h) / 2 - stroke;
		mPaint.setStrokeWidth(stroke);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// When checked, the circle is filled green; when unchecked, only its outline is drawn.
		mPaint.setStyle(mChecked ? Paint.Style.FILL : Paint.Style.STROKE);
		mPaint.setColor(ContextCompat.getColor(getContext(), mChecked ? R.color.kc_green : R.color.textlght1));
		canvas.drawCircle(w / 2, h / 2, r, mPaint);
		if (mChecked) {
			mTick.reset();
			// Tick points for r = 40 around centre 48 are (28, 48), (43, 61.3) and (68, 34.7): a
			// short stroke down and a long one up.
			mTick.moveTo(w / 2 - r / 2, h / 2);
			mTick.lineTo(w / 2 - r / 8, h / 2 + r / 3);
			mTick.lineTo(w / 2 + r / 2, h / 2 - r / 3);
			// Back to stroke style so the tick is a white line with round ends on the green fill.
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
			canvas.drawPath(mTick, mPaint);
		}
	}
}
