/*
 * Resolves the current theme's accent, primary and primary-dark colours to colour ints. It uses
 * the framework attributes on API 21 and later and, on older versions, the app's AppCompat
 * attribute ids looked up by name. Two more helpers return fixed colour resource ids for spotlight
 * circles.
 */
package app.talvevio.tools;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;

import app.talvevio.R;

public class ColorUtils {

    public static int getThemeAccentColor(Context context) {
        final int colorAttr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.colorAccent;
        } else {
            //Get colorAccent defined for AppCompat
            colorAttr = context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());
        }
        TypedValue outValue = new TypedValue();
        // Passing true follows references, so data holds the final colour value rather than a
        // resource id; if the attribute cannot be resolved, outValue keeps its initial data of 0.
        context.getTheme().resolveAttribute(colorAttr, outValue, true);
        return outValue.data;
    }

    public static int getThemePrimaryColor(Context context) {
        final int colorAttr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.colorPrimary;
        } else {
            //Get colorPrimary defined for AppCompat
            colorAttr = context.getResources().getIdentifier("colorPrimary", "attr", context.getPackageName());
        }
        TypedValue outValue = new TypedValue();
        // The same resolution as the accent colour, with the same result of 0 when the attribute
        // is absent.
        context.getTheme().resolveAttribute(colorAttr, outValue, true);
        return outValue.data;
    }

    public static int getThemePrimaryDarkColor(Context context) {
        final int colorAttr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.colorPrimaryDark;
        } else {
            //Get colorPrimaryDark defined for AppCompat
            colorAttr = context.getResources().getIdentifier("colorPrimaryDark", "attr", context.getPackageName());
        }
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, outValue, true);
        return outValue.data;
    }

    /** The outer circle colour of the spotlights (TapTarget.outerCircleColor). */
    public static int getOuterCircleColor() {
        // Returns a resource id, not a colour int, so callers must resolve it through resources
        // before use as a colour.
        return R.color.kc_darkgreen;
    }

    /** The target circle colour of the spotlights (TapTarget.targetCircleColor). */
    public static int getTargetCircleColor() {
        // Also a resource id rather than a resolved colour.
        return R.color.kc_green3;
    }
}
