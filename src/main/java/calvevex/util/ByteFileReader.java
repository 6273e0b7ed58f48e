package calvevex.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile for the little-endian IFF data: multi-byte values are read
 * little-endian unless bigEndian is set.
 */
public class ByteFileReader extends RandomAccessFile {

	/**
	 * The inherited readInt and writeInt stay big-endian. Use the little-endian methods for IFF
	 * fields.
	 */
	public ByteFileReader(File file, String mode) throws FileNotFoundException {
		super(file, mode);
	}

	/** unsigned little-endian 32 bits */
	public long read4Bytes() throws IOException {
		return readBytesAsLong(4);
	}

	public int read4BytesAsInt() throws IOException {
		return readBytesAsInt(4);
	}

	public int readBytesAsInt(int len) throws IOException {
		return readBytesAsInt(len, false);
	}

	/**
	 * The cast keeps the low 32 bits, so a 4-byte value of 2^31 or more turns negative. Lengths 1
	 * and 2 give 0..255 and 0..65535.
	 */
	public int readBytesAsInt(int len, boolean bigEndian) throws IOException {
		return (int) readBytesAsLong(len, bigEndian);
	}

	public long readBytesAsLong(int len) throws IOException {
		return readBytesAsLong(len, false);
	}

	public long readBytesAsLong(int len, boolean bigEndian) throws IOException {
		byte[] bytes = new byte[len];
		// Throws EOFException when fewer than len bytes remain, instead of returning a partial
		// value.
		readFully(bytes);
		return ByteConverter.readLong(bytes, bigEndian);
	}

	public String readBytesAsString(int len) throws IOException {
		byte[] bytes = new byte[len];
		readFully(bytes);
		// Bytes are decoded with the platform default charset.
		return new String(bytes);
	}

	/** writes little-endian, as read4Bytes reads it back */
	public void writeIntLittleEndian(int value) throws IOException {
		writeInt(Integer.reverseBytes(value));
	}

	/** writes little-endian, as readBytesAsInt(2) reads it back */
	public void writeShortLittleEndian(int value) throws IOException {
		writeShort(Short.reverseBytes((short) value));
	}
}
