/*
 * Opens the app the way a launcher does and saves a picture of its first screen. It finds the
 * launcher activity through the package manager and starts it. It then lets 1.5 s of main-looper
 * time pass and draws the window onto one 1080x1920 bitmap, printing every visible non-empty text
 * on the way. A dialog showing by then is drawn over a dim layer, and the result is written as a
 * PNG. Native graphics mode makes Canvas produce real pixels.
 */
package app.talvevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a launcher does, against the backend stand-in: prints the texts of the first
 * screen and writes it to target/start-screen.png. Run: see the README, section "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer.ensureStarted();
		Context ctx = RuntimeEnvironment.getApplication();
		// the MAIN/LAUNCHER activity of the manifest, as a launcher finds it
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// asSubclass throws ClassCastException if the manifest's launcher entry is not an
		// Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the privacy sheet comes after 1 s
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		System.out.println("--- screen");
		draw(activity.getWindow().getDecorView(), canvas);
		// Null when no dialog was ever created, and a dismissed one is no longer showing; both
		// cases leave the screen drawn without an overlay.
		Dialog sheet = ShadowDialog.getLatestDialog();
		if (sheet != null && sheet.isShowing()) {
			System.out.println("--- over it: " + sheet.getClass().getSimpleName());
			canvas.drawColor(0x99000000); // the dim behind a dialog
			draw(sheet.getWindow().getDecorView(), canvas);
		}
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException; the PNG is written at quality 100.
		try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Measures the window exactly to the canvas size and lays it out at the origin before drawing.
	 * This way the activity and the dialog each fill the same 1080x1920 area, whatever size they
	 * had before.
	 */
	private static void draw(View window, Canvas canvas) {
		print(window);
		window.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
		window.layout(0, 0, canvas.getWidth(), canvas.getHeight());
		window.draw(canvas);
	}

	private static void print(View view) {
		// An invisible view is skipped with its whole subtree, so texts inside a hidden container
		// are never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Texts print in depth-first order, parent before children, one line each as class name
		// and text.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
