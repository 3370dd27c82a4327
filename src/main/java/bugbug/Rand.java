/*
 * Shared linear congruential generator whose state is divided by 10000 after each step, so results
 * can be negative.
 */
package bugbug;

class Rand {
	private static final int MULTIPLIER = 1664525;
	private static final int INCREMENT = 1013904223;

	private static int state = System.identityHashCode(new Object())
			+ (int) System.currentTimeMillis();

	public static void seed(int value) {
		state = value;
	}

	public static int rand() {

		state = (MULTIPLIER * state) + INCREMENT;

		state /= 10000;
		return state;
	}

}
