// Stand-in for progress-activity 2.x (com.vlonjatg.progressactivity.ProgressRelativeLayout): a
// RelativeLayout whose own children are the content, switching between content, loading (a
// centered ProgressBar), empty and error screens (image, title, text and, for errors, a button).
// The state views are built in code.
package com.vlonjatg.progressactivity;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.IdentityHashMap;
import java.util.Map;

public class ProgressRelativeLayout extends RelativeLayout {

    private static final int CONTENT = 0;
    private static final int LOADING = 1;
    private static final int EMPTY = 2;
    private static final int ERROR = 3;

    private int state = CONTENT;
    /** Visibility each content child had before a state screen hid it. */
    private final Map<View, Integer> contentVisibility = new IdentityHashMap<>();

    private ProgressBar progressBar;
    private LinearLayout panel;
    private ImageView panelImage;
    private TextView panelTitle;
    private TextView panelText;
    private Button panelButton;

    public ProgressRelativeLayout(Context context, AttributeSet attrs) {
        // Only the RelativeLayout attributes take effect. The library's own styling attributes for
        // its state views are never read here, because the state views are built in code with
        // fixed sizes and text styles.
        super(context, attrs);
    }

    public void showContent() {
        switchState(CONTENT);
    }

    public void showLoading() {
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext());
            addView(progressBar, centered(LayoutParams.WRAP_CONTENT));
        }
        switchState(LOADING);
    }

    public void showEmpty(Drawable drawable, String title, String text) {
        preparePanel(title, text);
        panelImage.setImageDrawable(drawable);
        panelImage.setVisibility(drawable == null ? GONE : VISIBLE);
        panelButton.setVisibility(GONE);
        switchState(EMPTY);
    }

    public void showError(int drawableRes, String title, String text, String buttonText,
                          View.OnClickListener listener) {
        preparePanel(title, text);
        panelImage.setImageResource(drawableRes);
        panelImage.setVisibility(VISIBLE);
        panelButton.setText(buttonText);
        panelButton.setOnClickListener(listener);
        panelButton.setVisibility(VISIBLE);
        switchState(ERROR);
    }

    public boolean isContentCurrentState() {
        return state == CONTENT;
    }

    public boolean isErrorCurrentState() {
        return state == ERROR;
    }

    private void preparePanel(String title, String text) {
        if (panel == null) {
            Context context = getContext();
            int pad = dp(16);
            panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER_HORIZONTAL);
            panel.setPadding(pad, pad, pad, pad);
            panelImage = new ImageView(context);
            panelTitle = new TextView(context);
            panelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            panelTitle.setTypeface(Typeface.DEFAULT_BOLD);
            panelText = new TextView(context);
            panelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            panelButton = new Button(context);
            for (View view : new View[]{panelImage, panelTitle, panelText, panelButton}) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = pad / 2;
                panel.addView(view, params);
            }
            panelTitle.setGravity(Gravity.CENTER);
            panelText.setGravity(Gravity.CENTER);
            addView(panel, centered(LayoutParams.MATCH_PARENT));
        }
        panelTitle.setText(title);
        panelText.setText(text);
    }

    private void switchState(int newState) {
        state = newState;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == progressBar || child == panel) {
                continue;
            }
            if (newState != CONTENT) {
                if (!contentVisibility.containsKey(child)) {
                    contentVisibility.put(child, child.getVisibility());
                    child.setVisibility(GONE);
                }
            } else {
                Integer visibility = contentVisibility.get(child);
                if (visibility != null) {
                    child.setVisibility(visibility);
                }
            }
        }
        if (newState == CONTENT) {
            contentVisibility.clear();
        }
        if (progressBar != null) {
            progressBar.setVisibility(newState == LOADING ? VISIBLE : GONE);
        }
        if (panel != null) {
            panel.setVisibility(newState == EMPTY || newState == ERROR ? VISIBLE : GONE);
        }
    }

    private static LayoutParams centered(int width) {
        LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        return params;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
