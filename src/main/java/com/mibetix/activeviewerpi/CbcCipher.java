package com.mibetix.activeviewerpi;

public class CbcCipher {
  RandomSource random = new RandomSource();
	byte[] iv = new byte[8];


	public byte[] decrypt(byte[] data, byte[] key) {
		BlockCipher cipher = new BlockCipher(key);

		byte[] result = new byte[data.length - 8]; // length of data - IV length

		// The first block is IV, so skip it
		for (int i = data.length/8 - 1; i >= 1; i--) {
			// Decrypt block i, storing result in block i - 1
			cipher.decryptBlock(data, i * 8, result, (i-1) * 8);

			// XOR it with previous block
			for (int j = 0; j < 8; j++)
				result[i * 8 + j - 8] = (byte) (result[i * 8 + j - 8] ^ (data[i * 8 + j - 8]));
		}

		return result;
	}


	public byte[] encrypt(byte[] data, byte[] key) {
		byte[] inputData = new byte[data.length + 8 - data.length % 8];
		System.arraycopy(data, 0, inputData, 0, data.length);

		BlockCipher cipher = new BlockCipher(key);

		byte[] result = new byte[inputData.length + 8]; // add 8 bytes for IV at the beginning

		random.nextBytes(iv);

		// Copy IV into result
		System.arraycopy(iv, 0, result, 0, 8);

		// Encrypt block by block
		for (int i = 0; i < inputData.length / 8; i++) {
			// Copy plain text to result
			System.arraycopy(inputData, i * 8, result, i * 8 + 8, 8);

			// XOR it with previous block
			for (int j = 0; j < 8; j++)
				result[i * 8 + 8 + j] = (byte) (result[i * 8 + 8 + j] ^ (result[i * 8 + j]));

			// Encrypt it
			cipher.encryptBlock(result, i * 8 + 8, result, i * 8 + 8);
		}

		return result;
	}

	public byte[] keyToBytes(String keyStr) {
		String s = new String(keyStr);
		if (s.length() > 8)
			s = s.substring(0, 8);

		byte[] keyBytes = new byte[8];
		byte[] sBytes = s.getBytes();

		for (int i = 0; i < s.length(); i++)
			keyBytes[i] = sBytes[i];

		// pad remaining with 0s
		for (int i = s.length(); i < 8; i++)
			keyBytes[i] = 0;

		return keyBytes;
	}

}
