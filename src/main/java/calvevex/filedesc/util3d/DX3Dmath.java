/*
 * Converts between 16-bit half-float bit patterns and 32-bit floats, either through the native
 * methods of D3DXLibNative or in Java by moving bit fields.
 */
package calvevex.filedesc.util3d;

public class DX3Dmath {
	public static float[] nativeD3DXFloat16To32Array(short[] buffer) {
		return D3DXLibNative.D3DXFloat16To32Array(buffer);
	}
	
	public static short[] nativeD3DXFloat32To16Array(float[] buffer) {
		return D3DXLibNative.D3DXFloat32To16Array(buffer);
	}

	/**
	 * Keeps the sign and the low 11 bits, and rebiases the top exponent bit: clear gives float
	 * exponent bits 0111, set gives 1000. For example, 0x3C00 gives 0x3F800000, which is 1.0f.
	 */
	public static float[] D3DXFloat16To32Array(short[] halves) {
		float[] floats = new float[halves.length];
		int topExponentBits;
		for (int i = 0; i < floats.length; i++) {
			int sign = halves[i] >>> 15;
			topExponentBits = halves[i] >>> 11 & 0xF;
			int lowBits = halves[i] & 0x7FF;
			int bits = sign << 31;
			if ((topExponentBits & 0x8) == 0)
				bits |= (topExponentBits | 0x7) << 27;
			else {
				bits |= (topExponentBits & 0x8) << 27;
			}
			bits |= (topExponentBits & 0x7) << 24;
			floats[i] = Float.intBitsToFloat(bits | lowBits << 13);
		}

		return floats;
	}
 
	/**
	 * Keeps float exponent bits 30 and 26..24 and drops bits 29..27, so it assumes the exponent is
	 * in half range; the mantissa is cut off without rounding, and 1.0f gives 0x3C00.
	 */
	public static short[] D3DXFloat32To16Array(float[] floats) {
		short[] halves = new short[floats.length];
		int topExponentBits;
		for (int i = 0; i < halves.length; i++) {
			int bits = Float.floatToIntBits(floats[i]);

			topExponentBits = bits >> 27 & 0x8 | bits >> 24 & 0x7;

			int lowBits = bits >> 13 & 0x7FF;
			halves[i] = (short) ((bits >>> 31 & 1) << 15 | topExponentBits << 11 | lowBits);
		}
		return halves;
	}

}
