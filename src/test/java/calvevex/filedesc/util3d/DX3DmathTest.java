/*
 * Converts between 32-bit floats and 16-bit half floats both ways. The native methods are tried
 * with zero, the smallest subnormal, the largest half, infinity, overflow to infinity, rounding to
 * the nearer half (1.0 + 1.25/1024 is 1.25 steps up, so 0x3C01) and NaN. The Java methods get
 * normal values only.
 */
package calvevex.filedesc.util3d;

import static org.junit.Assert.*;

import org.junit.Test;

public class DX3DmathTest {

	@Test
	public void convertsHalfAndSingleFloatsThroughTheNativeLibrary() {
		// 2^-24 is the smallest subnormal half, 0x0001; 65504 is the largest finite one, 0x7BFF.
		float[] floats = { 1.0f, -2.0f, 0.5f, 65504f, 0f, (float) Math.pow(2, -24), Float.POSITIVE_INFINITY };
		short[] halves = { 0x3C00, (short) 0xC000, 0x3800, 0x7BFF, 0, 0x0001, 0x7C00 };
		assertArrayEquals(halves, DX3Dmath.nativeD3DXFloat32To16Array(floats));
		assertArrayEquals(floats, DX3Dmath.nativeD3DXFloat16To32Array(halves), 0f);
		// past the largest half: infinity; between two halves: the nearer
		assertArrayEquals(new short[] { 0x7C00, 0x3C01 },
				DX3Dmath.nativeD3DXFloat32To16Array(new float[] { 70000f, 1.0f + 1.25f / 1024 }));
		// 0x7E00 has all exponent bits set and a non-zero fraction, so it is a NaN.
		assertTrue(Float.isNaN(DX3Dmath.nativeD3DXFloat16To32Array(new short[] { 0x7E00 })[0]));
	}

	@Test
	public void convertsNormalHalfAndSingleFloatsInJava() {
		float[] floats = { 1.0f, -2.0f, 0.5f, 65504f, 3.0f, -0.25f };
		short[] halves = { 0x3C00, (short) 0xC000, 0x3800, 0x7BFF, 0x4200, (short) 0xB400 };
		assertArrayEquals(halves, DX3Dmath.D3DXFloat32To16Array(floats));
		assertArrayEquals(floats, DX3Dmath.D3DXFloat16To32Array(halves), 0f);
	}
}
