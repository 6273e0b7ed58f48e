/*
 * Reads numbers from a ByteBuffer by copying len bytes into a new array and passing it to
 * ByteConverter with the flag false; it also allocates direct int and float buffers. Each read
 * advances the position by len, and buffer.get throws BufferUnderflowException when fewer bytes
 * remain.
 */
package calvevex.util;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class BufferUtil {
	public static IntBuffer allocateIntBufferDirect(int nElements) {
		// Four bytes per element; an nElements of 2^29 or more overflows the shift and
		// allocateDirect rejects the size.
		return ByteBuffer.allocateDirect(nElements << 2).asIntBuffer();
	}

	public static FloatBuffer allocateFloatBufferDirect(int nElements) {
		return ByteBuffer.allocateDirect(nElements << 2).asFloatBuffer();
	}

	public static float readFloat(ByteBuffer buffer) {
		int i = readBytesAsInt(buffer, 4);
		return Float.intBitsToFloat(i);
	}

	/**
	 * Unlike readFloat, the caller picks len; the bytes become an int whose bit pattern is then
	 * read as a float.
	 */
	public static float readBytesAsFloat(ByteBuffer buffer, int length) {
		int i = readBytesAsInt(buffer, length);
		return Float.intBitsToFloat(i);
	}

	public static int readBytesAsInt(ByteBuffer buffer, int len) 
	{
		return readBytesAsInt(buffer, len, false);
	}
	
	public static short readBytesAsShort(ByteBuffer buffer, int len) {
		return readBytesAsShort(buffer, len, false);
	}
	
	protected static short readBytesAsShort(ByteBuffer buffer, int len, boolean bigEn) {
		byte[] tmp = new byte[len];
		buffer.get(tmp);

		return ByteConverter.readShort(tmp, bigEn);
	}
	
	protected static int readBytesAsInt(ByteBuffer buffer, int len, boolean bigEn) {
		byte[] tmp = new byte[len];
		buffer.get(tmp);

		return ByteConverter.readInt(tmp, bigEn);
	}

	public static long readBytesAsLong(ByteBuffer buffer, int len) {
		return BufferUtil.readBytesAsLong(buffer, len, false);
	}
	
	protected static long readBytesAsLong(ByteBuffer buffer, int len, boolean bigEn) {
		byte[] tmp = new byte[len];
		buffer.get(tmp);

		return ByteConverter.readLong(tmp, bigEn);
	}
}
