package calvevex.util;

/**
 * Reads 1 to 8 bytes as a number, little-endian unless bigEndian is set.
 */
public class ByteConverter {

	public static short readShort(byte[] bytes, boolean bigEndian) {
		return (short) readLong(bytes, bigEndian);
	}

	public static int readInt(byte[] bytes, boolean bigEndian) {
		return (int) readLong(bytes, bigEndian);
	}

	/**
	 * For example, {0x01, 0x02} gives 0x0201 (513) little-endian and 0x0102 (258) big-endian. An
	 * empty array gives 0, and beyond 8 bytes the earlier bytes shift out.
	 */
	public static long readLong(byte[] bytes, boolean bigEndian) {
		long value = 0;
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[bigEndian ? i : bytes.length - 1 - i] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}
}
