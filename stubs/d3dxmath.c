/*
 * Stand-in for the native library d3dxmath that calvevex.filedesc.util3d.D3DXLibNative
 * loads: JNI over Microsoft D3DX's D3DXFloat16To32Array and D3DXFloat32To16Array,
 * which cannot be had here. Converts between IEEE 754 half and single precision
 * floats (zeros, subnormals, infinities and NaN; rounding to nearest even on the
 * way down). Built into libd3dxmath.so by the Maven build.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

static float half_to_float(uint16_t h)
{
	uint32_t sign = (uint32_t)(h & 0x8000) << 16;
	uint32_t exp = (h >> 10) & 0x1F;
	uint32_t mant = h & 0x3FF;
	uint32_t bits;
	float f;

	if (exp == 0x1F) {
		bits = sign | 0x7F800000 | (mant << 13);
	} else if (exp != 0) {
		bits = sign | ((exp + 112) << 23) | (mant << 13);
	} else if (mant == 0) {
		bits = sign;
	} else {
		/* subnormal half: normalise it */
		exp = 113;
		while (!(mant & 0x400)) {
			mant <<= 1;
			exp--;
		}
		bits = sign | (exp << 23) | ((mant & 0x3FF) << 13);
	}
	memcpy(&f, &bits, sizeof f);
	return f;
}

static uint16_t float_to_half(float f)
{
	uint32_t bits;
	uint16_t sign;
	int32_t exp;
	uint32_t mant, shift, half, rest;

	memcpy(&bits, &f, sizeof bits);
	sign = (uint16_t)((bits >> 16) & 0x8000);
	exp = (int32_t)((bits >> 23) & 0xFF);
	mant = bits & 0x7FFFFF;

	if (exp == 0xFF) /* infinity, or NaN with a mantissa bit kept */
		return sign | 0x7C00 | (mant ? (0x200 | (mant >> 13)) : 0);
	exp -= 112;
	if (exp >= 0x1F) /* too large: infinity */
		return sign | 0x7C00;
	if (exp <= 0) {
		/* subnormal half, or zero */
		if (exp < -10)
			return sign;
		mant |= 0x800000;
		shift = (uint32_t)(14 - exp);
		half = mant >> shift;
		rest = mant & ((1u << shift) - 1);
		if (rest > (1u << (shift - 1)) || (rest == (1u << (shift - 1)) && (half & 1)))
			half++;
		return sign | (uint16_t)half;
	}
	half = ((uint32_t)exp << 10) | (mant >> 13);
	rest = mant & 0x1FFF;
	if (rest > 0x1000 || (rest == 0x1000 && (half & 1)))
		half++; /* may carry into the exponent, up to infinity */
	return sign | (uint16_t)half;
}

JNIEXPORT jfloatArray JNICALL
Java_calvevex_filedesc_util3d_D3DXLibNative_D3DXFloat16To32Array(JNIEnv *env, jclass cls, jshortArray in)
{
	jsize n = (*env)->GetArrayLength(env, in);
	jfloatArray out = (*env)->NewFloatArray(env, n);
	jshort *src;
	jfloat *dst;
	jsize i;

	if (out == NULL)
		return NULL;
	src = (*env)->GetShortArrayElements(env, in, NULL);
	dst = (*env)->GetFloatArrayElements(env, out, NULL);
	for (i = 0; i < n; i++)
		dst[i] = half_to_float((uint16_t)src[i]);
	(*env)->ReleaseFloatArrayElements(env, out, dst, 0);
	(*env)->ReleaseShortArrayElements(env, in, src, JNI_ABORT);
	return out;
}

JNIEXPORT jshortArray JNICALL
Java_calvevex_filedesc_util3d_D3DXLibNative_D3DXFloat32To16Array(JNIEnv *env, jclass cls, jfloatArray in)
{
	jsize n = (*env)->GetArrayLength(env, in);
	jshortArray out = (*env)->NewShortArray(env, n);
	jfloat *src;
	jshort *dst;
	jsize i;

	if (out == NULL)
		return NULL;
	src = (*env)->GetFloatArrayElements(env, in, NULL);
	dst = (*env)->GetShortArrayElements(env, out, NULL);
	for (i = 0; i < n; i++)
		dst[i] = (jshort)float_to_half(src[i]);
	(*env)->ReleaseShortArrayElements(env, out, dst, 0);
	(*env)->ReleaseFloatArrayElements(env, in, src, JNI_ABORT);
	return out;
}
