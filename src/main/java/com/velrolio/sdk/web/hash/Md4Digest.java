/*
 * Computes MD4 digests as a MessageDigest provider. Input bytes collect in a 64-byte buffer, and
 * each full block is split into sixteen little-endian words and mixed into the four-word state by
 * three rounds of sixteen steps. engineDigest sends the padding and bit length through the same
 * update path, reads the state out little-endian, and resets for reuse. clone copies the state,
 * buffer and count so that a prepared instance can be duplicated.
 */
package com.velrolio.sdk.web.hash;

import java.security.MessageDigest;

public class Md4Digest extends MessageDigest implements Cloneable {
	private int[] state;
	private byte[] buffer;
	private int[] words;
	/**
	 * Total bytes fed since the last reset; its value mod 64 is the next free buffer slot.
	 */
	private long byteCount;

	/**
	 * Creates new instance of <code>Md4Digest</code>.
	 */
	public Md4Digest() {
		super("MD4");

		state = new int[4];
		buffer = new byte[64];
		words = new int[16];

		engineReset();
	}

	private Md4Digest(final Md4Digest that) {
		this();
		this.state = that.state.clone();
		this.buffer = that.buffer.clone();
		this.byteCount = that.byteCount;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object clone() {
		return new Md4Digest(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void engineReset() {
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;

		byteCount = 0;

		for (int i = 0; i < 64; i++) {
			buffer[i] = 0;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void engineUpdate(final byte value) {
		int i = (int) (byteCount % 64);

		byteCount++;

		buffer[i] = value;

		// Filling slot 63 completes a block; the buffer is not cleared, because later bytes
		// overwrite it.
		if (i == 63) {
			processBlock(buffer, 0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void engineUpdate(final byte[] data, final int offset, final int length) {
		// The long cast keeps offset + length from overflowing int and slipping past the bounds
		// check.
		if ((offset < 0) || (length < 0) || ((offset + (long) length) > data.length)) {
			throw new ArrayIndexOutOfBoundsException();
		}

		int index = (int) (byteCount % 64L);

		byteCount += length;

		int i = 64 - index;

		// Example: at index 10 with length 100, i = 54 fills the buffer; no whole block follows,
		// since 117 is not below 100, and the last 46 bytes go to buffer[0]. At index 0 with
		// length 200, the first 64 bytes go through the buffer, the blocks at data offsets 64 and
		// 128 are processed in place, and 8 bytes are buffered.
		if (length >= i) {
			System.arraycopy(data, offset, buffer, index, i);

			processBlock(buffer, 0);

			// True while at least 64 unread bytes remain from offset + i.
			while ((i + 63) < length) {
				processBlock(data, offset + i);
				i += 64;
			}

			index = 0;
		} else {
			i = 0;
		}

		if (i < length) {
			System.arraycopy(data, offset + i, buffer, index, length - i);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] engineDigest() {
		int i = (int) (byteCount % 64);

		// Pads the length to 56 mod 64, leaving 8 bytes for the bit count: with 10 bytes fed,
		// padding is 46 and 10 + 54 = 64; with 60 fed, 60 + 68 = 128 spans two blocks.
		int padding = (i < 56) ? (56 - i) : (120 - i);

		byte[] data = new byte[padding + 8];

		data[0] = (byte) 0x80;

		for (int j = 0; j < 8; j++) {
			// Writes the message length in bits, low byte first.
			data[padding + j] = (byte) ((byteCount * 8) >>> (8 * j));
		}

		engineUpdate(data, 0, data.length);

		byte[] result = new byte[16];

		for (i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				result[i * 4 + j] = (byte) (state[i] >>> (8 * j));
			}
		}

		engineReset();

		return result;
	}

	private void processBlock(final byte[] block, final int offset) {
		int i = offset;
		for (int j = 0; j < 16; j++) {
			words[j] = ((block[i] & 0xff)) | ((block[i + 1] & 0xff) << 8) | ((block[i + 2] & 0xff) << 16) | ((block[i + 3] & 0xff) << 24);

			i += 4;
		}

		int a = state[0];
		int b = state[1];
		int c = state[2];
		int d = state[3];

		a = round1Step(a, b, c, d, words[0], 3);
		d = round1Step(d, a, b, c, words[1], 7);
		c = round1Step(c, d, a, b, words[2], 11);
		b = round1Step(b, c, d, a, words[3], 19);
		a = round1Step(a, b, c, d, words[4], 3);
		d = round1Step(d, a, b, c, words[5], 7);
		c = round1Step(c, d, a, b, words[6], 11);
		b = round1Step(b, c, d, a, words[7], 19);
		a = round1Step(a, b, c, d, words[8], 3);
		d = round1Step(d, a, b, c, words[9], 7);
		c = round1Step(c, d, a, b, words[10], 11);
		b = round1Step(b, c, d, a, words[11], 19);
		a = round1Step(a, b, c, d, words[12], 3);
		d = round1Step(d, a, b, c, words[13], 7);
		c = round1Step(c, d, a, b, words[14], 11);
		b = round1Step(b, c, d, a, words[15], 19);

		a = round2Step(a, b, c, d, words[0], 3);
		d = round2Step(d, a, b, c, words[4], 5);
		c = round2Step(c, d, a, b, words[8], 9);
		b = round2Step(b, c, d, a, words[12], 13);
		a = round2Step(a, b, c, d, words[1], 3);
		d = round2Step(d, a, b, c, words[5], 5);
		c = round2Step(c, d, a, b, words[9], 9);
		b = round2Step(b, c, d, a, words[13], 13);
		a = round2Step(a, b, c, d, words[2], 3);
		d = round2Step(d, a, b, c, words[6], 5);
		c = round2Step(c, d, a, b, words[10], 9);
		b = round2Step(b, c, d, a, words[14], 13);
		a = round2Step(a, b, c, d, words[3], 3);
		d = round2Step(d, a, b, c, words[7], 5);
		c = round2Step(c, d, a, b, words[11], 9);
		b = round2Step(b, c, d, a, words[15], 13);

		a = round3Step(a, b, c, d, words[0], 3);
		d = round3Step(d, a, b, c, words[8], 9);
		c = round3Step(c, d, a, b, words[4], 11);
		b = round3Step(b, c, d, a, words[12], 15);
		a = round3Step(a, b, c, d, words[2], 3);
		d = round3Step(d, a, b, c, words[10], 9);
		c = round3Step(c, d, a, b, words[6], 11);
		b = round3Step(b, c, d, a, words[14], 15);
		a = round3Step(a, b, c, d, words[1], 3);
		d = round3Step(d, a, b, c, words[9], 9);
		c = round3Step(c, d, a, b, words[5], 11);
		b = round3Step(b, c, d, a, words[13], 15);
		a = round3Step(a, b, c, d, words[3], 3);
		d = round3Step(d, a, b, c, words[11], 9);
		c = round3Step(c, d, a, b, words[7], 11);
		b = round3Step(b, c, d, a, words[15], 15);

		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	private int round1Step(int a, final int b, final int c, final int d, final int x, final int n) {
		// Takes c's bit where b's bit is set, otherwise d's.
		a += (b & c) | (~b & d);
		a += x;

		// Rotates left by n bits; the same form ends each round's step.
		return (a >>> (32 - n)) | (a << n);
	}

	private int round2Step(int a, final int b, final int c, final int d, final int x, final int n) {
		// Majority: each bit takes the value shared by at least two of b, c and d.
		a += (b & (c | d)) | (c & d);
		a += x + 0x5a827999;

		return (a >>> (32 - n)) | (a << n);
	}

	private int round3Step(int a, final int b, final int c, final int d, final int x, final int n) {
		a += b ^ c ^ d;
		a += x + 0x6ed9eba1;

		return (a >>> (32 - n)) | (a << n);
	}
}
