/*
 * Fills the caller's array with pseudo-random bytes, each the low eight bits of nextInt.
 */
package com.mibetix.activeviewerpi;

import java.util.Random;

public class RandomSource {
	private Random random = new Random();

	public void nextBytes(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) random.nextInt();
	}
}
