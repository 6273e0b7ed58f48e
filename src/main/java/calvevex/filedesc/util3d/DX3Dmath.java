package calvevex.filedesc.util3d;

public class DX3Dmath {
	public static float[] nativeD3DXFloat16To32Array(short[] buffer) {
		return D3DXLibNative.D3DXFloat16To32Array(buffer);
	}
	
	public static short[] nativeD3DXFloat32To16Array(float[] buffer) {
		return D3DXLibNative.D3DXFloat32To16Array(buffer);
	}

	public static float[] D3DXFloat16To32Array(short[] halves) {
		float[] floats = new float[halves.length];
		int exponent;
		for (int i = 0; i < floats.length; i++) {
			int sign = halves[i] >>> 15;
			exponent = halves[i] >>> 11 & 0xF;
			int mantissa = halves[i] & 0x7FF;
			int bits = sign << 31;
			if ((exponent & 0x8) == 0)
				bits |= (exponent | 0x7) << 27;
			else {
				bits |= (exponent & 0x8) << 27;
			}
			bits |= (exponent & 0x7) << 24;
			floats[i] = Float.intBitsToFloat(bits | mantissa << 13);
		}

		return floats;
	}
 
	public static short[] D3DXFloat32To16Array(float[] floats) {
		short[] halves = new short[floats.length];
		int exponent;
		for (int i = 0; i < halves.length; i++) {
			int bits = Float.floatToIntBits(floats[i]);

			exponent = bits >> 27 & 0x8 | bits >> 24 & 0x7;

			int mantissa = bits >> 13 & 0x7FF;
			halves[i] = (short) ((bits >>> 31 & 1) << 15 | exponent << 11 | mantissa);
		}
		return halves;
	}

}
