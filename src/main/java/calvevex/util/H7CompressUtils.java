/*
 * Expands an LZ-style byte stream into an array of exactly nDecompressSize bytes. Each flag byte,
 * read least significant bit first, governs up to eight items: a clear bit copies one literal
 * byte, and a set bit reads a 2-byte big-endian code for a back-reference.
 */
package calvevex.util;

public abstract class H7CompressUtils {
	// Returns the bits of value from position splitLen up to position len, inclusive.
	private static int extractBits(int value, int len, int splitLen) {
		return value >> splitLen & (1 << len - splitLen + 1) - 1;
	}

	public static byte[] decompress(byte[] value, int nDecompressSize, int splitLen) {
		int pos_ = 0;
		int nSource = 0;
		byte[] retVal = new byte[nDecompressSize];
		int numBytes = value.length;

		while (nSource < numBytes) {
			int flags = value[(nSource++)] & 0xFF;
			int count = 0;
			while (pos_ != retVal.length) {
				if ((flags & 1) > 0) {
					int code = (value[(nSource++)] & 0xFF) << 8 | value[(nSource++)] & 0xFF;
					// Bits from splitLen up give the length minus 3, and the low splitLen bits
					// give the distance; for example, with splitLen 12, code 0x3005 copies 6 bytes
					// from 5 back.
					int copyLen = 3 + extractBits(code, 15, splitLen);
					int distance = extractBits(code, splitLen - 1, 0);

					for (int i = 0; i <= copyLen - 1; i++) {
						// A zero distance, or one that reaches before the start of the output,
						// writes 0xFF instead.
						if ((pos_ - distance < 0) || (distance == 0)) {
							retVal[(pos_++)] = -1;
						} else {
							// Copying one byte at a time from output already written lets a
							// distance shorter than the length repeat a pattern.
							retVal[pos_] = retVal[(pos_ - distance)];
							pos_++;
						}
					}

				} else {
					retVal[(pos_++)] = value[(nSource++)];
				}
				flags >>= 1;
				count++;
				if (count > 7)
					break;
			}
		}
		return retVal;
	}
}
