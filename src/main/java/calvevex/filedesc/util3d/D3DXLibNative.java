/*
 * Loads the d3dxmath native library when the class initialises, and declares two native array
 * conversions.
 */
package calvevex.filedesc.util3d;

class D3DXLibNative {
	static {
		System.loadLibrary("d3dxmath");
	}

	protected static native float[] D3DXFloat16To32Array(short[] halves);

	protected static native short[] D3DXFloat32To16Array(float[] floats);
}
