/*
 * Tests CbcCipher both ways: decrypt takes the first 8 bytes as the IV and returns only the blocks
 * after it, keyToBytes cuts or zero-pads a password to 8 bytes, and encrypt zero-pads to whole
 * blocks behind a first block that changes per call.
 */
package com.mibetix.activeviewerpi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class CbcCipherTest {
	CbcCipher cipher = new CbcCipher();

	@Test
	public void decryptsAKnownDesAnswer() {
		byte[] key = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
		byte[] data = {0, 0, 0, 0, 0, 0, 0, 0, 0x3F, (byte) 0xA4, 0x0E, (byte) 0x8A, (byte) 0x98, 0x4D, 0x48, 0x15};
		assertEquals("Now is t", new String(cipher.decrypt(data, key)));
	}

	@Test
	public void encryptThenDecryptGivesTheZeroPaddedDataBehindAFreshIv() {
		byte[] key = cipher.keyToBytes("some password");
		assertArrayEquals("some pas".getBytes(), key);
		byte[] first = cipher.encrypt("hello world".getBytes(), key);
		byte[] second = cipher.encrypt("hello world".getBytes(), key);
		// The 11 bytes pad to 16, and the 8-byte first block makes 24.
		assertEquals(24, first.length);
		assertFalse(Arrays.equals(Arrays.copyOf(first, 8), Arrays.copyOf(second, 8)));
		assertArrayEquals("hello world\0\0\0\0\0".getBytes(), cipher.decrypt(first, key));
		assertArrayEquals(new byte[] {'a', 'b', 0, 0, 0, 0, 0, 0}, cipher.keyToBytes("ab"));
	}
}
