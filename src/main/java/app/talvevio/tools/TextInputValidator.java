/*
 * Static checks that sign-up and sign-in forms run on their fields. isCorrectEmail throws on null,
 * so it belongs after isValidEmail.
 */
package app.talvevio.tools;

import android.util.Patterns;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks of the sign-up and sign-in fields.
 */
public class TextInputValidator {

	/** Misspelt mail domains and endings that users often type. */
	private static final List<String> DOMAIN_TYPOS = Arrays.asList(
			"gmial.com", "gmai.com", "gmal.com", "gamil.com", "gnail.com", "gmail.co", "gmail.cm",
			"yandex.r", "yandx.ru", "yadex.ru", "mail.r", "mial.ru", "maill.ru",
			"hotmial.com", "hotmal.com", "yahooo.com", "yaho.com", "outlok.com", "iclod.com");
	private static final Pattern TYPO_ENDINGS = Pattern.compile(".*\\.(con|cmo|ocm|comm|rru|ruu)$");

	public static boolean isEmpty(String text) {
		// Whitespace-only text, such as two spaces, counts as empty.
		return text == null || text.trim().isEmpty();
	}

	public static boolean hasSpaces(String text) {
		// Any whitespace counts, tabs and line breaks too.
		return text != null && Pattern.compile("\\s").matcher(text).find();
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** @return false when the e-mail's domain looks misspelt */
	public static boolean isCorrectEmail(String email) {
		String domain = email.substring(email.indexOf('@') + 1).toLowerCase();
		return !DOMAIN_TYPOS.contains(domain) && !TYPO_ENDINGS.matcher(domain).matches();
	}
}
