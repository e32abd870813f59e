package app.talvevio.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-up field checks. */
@RunWith(RobolectricTestRunner.class)
public class TextInputValidatorTest {

	@Test
	public void emptyAndSpaces() {
		assertTrue(TextInputValidator.isEmpty("  "));
		assertFalse(TextInputValidator.isEmpty(" a "));
		assertTrue(TextInputValidator.hasSpaces("an na"));
		assertFalse(TextInputValidator.hasSpaces("anna"));
	}

	@Test
	public void emailFormatAndTypos() {
		assertTrue(TextInputValidator.isValidEmail("anna@mail.example"));
		assertFalse(TextInputValidator.isValidEmail("anna@"));
		assertFalse(TextInputValidator.isValidEmail("anna.mail.example"));
		assertTrue(TextInputValidator.isCorrectEmail("anna@gmail.com"));
		assertFalse(TextInputValidator.isCorrectEmail("anna@gmial.com"));
		assertFalse(TextInputValidator.isCorrectEmail("anna@mail.con"));
	}
}
