/*
 * Draws a uniformly random int from 1 to 5 inclusive.
 */
package app.talvevio.tools.security;

import java.util.Random;

public class Randomizer {

	private static final Random RANDOM = new Random();

	public static int getRandFrom1to5() {
		// nextInt(5) gives 0 to 4, and adding 1 shifts this to 1 to 5.
		return RANDOM.nextInt(5) + 1;
	}
}
