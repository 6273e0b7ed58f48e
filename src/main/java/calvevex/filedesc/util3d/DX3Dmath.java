package calvevex.filedesc.util3d;

public class DX3Dmath {
	public static float[] nativeD3DXFloat16To32Array(short[] buffer) {
		return D3DXLibNative.D3DXFloat16To32Array(buffer);
	}
	
	public static short[] nativeD3DXFloat32To16Array(float[] buffer) {
		return D3DXLibNative.D3DXFloat32To16Array(buffer);
	}

	public static float[] D3DXFloat16To32Array(short[] paramArrayOfShort) {
		float[] arrayOfFloat = new float[paramArrayOfShort.length];
		int j;
		for (int i = 0; i < arrayOfFloat.length; i++) {
			int k = paramArrayOfShort[i] >>> 15;
			j = paramArrayOfShort[i] >>> 11 & 0xF;
			int m = paramArrayOfShort[i] & 0x7FF;
			int n = k << 31;
			if ((j & 0x8) == 0)
				n |= (j | 0x7) << 27;
			else {
				n |= (j & 0x8) << 27;
			}
			n |= (j & 0x7) << 24;
			arrayOfFloat[i] = Float.intBitsToFloat(n | m << 13);
		}

		return arrayOfFloat;
	}
 
	public static short[] D3DXFloat32To16Array(float[] paramArrayOfFloat) {
		short[] arrayOfShort = new short[paramArrayOfFloat.length];
		int k;
		for (int i = 0; i < arrayOfShort.length; i++) {
			int j = Float.floatToIntBits(paramArrayOfFloat[i]);

			k = j >> 27 & 0x8 | j >> 24 & 0x7;

			int m = j >> 13 & 0x7FF;
			arrayOfShort[i] = (short) ((j >>> 31 & 1) << 15 | k << 11 | m);
		}
		return arrayOfShort;
	}

}
