/*
 * Keeps one DES key in two engines, one set to encrypt and one to decrypt, so either direction
 * runs on any 8-byte block after construction; blocks are handled singly, leaving chaining to the
 * caller.
 */
package com.mibetix.activeviewerpi;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

// DES on 8-byte blocks, done by BouncyCastle's lightweight engine.
public class BlockCipher {
	private DESEngine encryptor = new DESEngine();
	private DESEngine decryptor = new DESEngine();

	public BlockCipher(byte[] key) {
		encryptor.init(true, new KeyParameter(key));
		decryptor.init(false, new KeyParameter(key));
	}

	public void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
		encryptor.processBlock(in, inOff, out, outOff);
	}

	public void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
		decryptor.processBlock(in, inOff, out, outOff);
	}
}
