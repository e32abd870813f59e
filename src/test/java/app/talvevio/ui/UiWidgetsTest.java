package app.talvevio.ui;

import static org.junit.Assert.*;

import android.app.Application;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UiWidgetsTest {

	@Test
	public void toastShowsItselfWithoutShowCall() {
		MDToast.makeText(RuntimeEnvironment.getApplication(), "no", MDToast.LENGTH_LONG, 3);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void checkBoxClickTogglesAndTellsListener() {
		SmoothCheckBox2 box = new SmoothCheckBox2(RuntimeEnvironment.getApplication(), null);
		box.setChecked(true);
		List<Boolean> states = new ArrayList<>();
		box.setOnCheckedChangeListener((checkBox, isChecked) -> states.add(isChecked));
		box.performClick();
		box.performClick();
		assertEquals(List.of(false, true), states);
	}
}
