/*
 * Decodes vertex positions and texture coordinates for this version's model parts, and serves as
 * the reader that IffFile returns. Each method reads from the buffer's current position and leaves
 * it advanced, so the order in which the caller invokes them decides which bytes each one sees.
 * The stride chooses the layout: packed 16-bit values scaled by MOD, signed bytes scaled by
 * BYTE_MOD, or raw floats, sometimes after a fixed skip.
 */
package calvevex.filedesc.v2012;

import java.io.IOException;
import java.nio.ByteBuffer;

import calvevex.filedesc.BaseIffFile;
import calvevex.filedesc.N2kModelPartReader;
import calvevex.util.BufferUtil;

final class VertexDataReader2012 extends N2kModelPartReader {

	protected VertexDataReader2012(BaseIffFile fileDesc) {
		super(fileDesc);
	}

	@Override
	protected final float[] readVertexCoordinate(ByteBuffer buffer, int perVertexSize, boolean isMod) {
		float x = 0.0F;
		float y = 0.0F;
		float z = 0.0F;

		// Mod data packs each axis as a 16-bit value divided by MOD; in that case the stride is
		// never consulted.
		if (isMod) {
			x = BufferUtil.readBytesAsShort(buffer, 2);
			y = BufferUtil.readBytesAsShort(buffer, 2);
			z = BufferUtil.readBytesAsShort(buffer, 2);
			return new float[] { x / MOD, y / MOD, z / MOD };
		}

		switch (perVertexSize) {
		// Three signed bytes are read and scaled by BYTE_MOD; the fourth byte of the stride is
		// left unread.
		case 4:
			x = buffer.get();
			y = buffer.get();
			z = buffer.get();
			return new float[] { x / BYTE_MOD, y / BYTE_MOD, z / BYTE_MOD };
		// Any other stride reads three 4-byte floats and returns them unscaled.
		default:
			x = BufferUtil.readFloat(buffer);
			y = BufferUtil.readFloat(buffer);
			z = BufferUtil.readFloat(buffer);
		}
		return new float[] { x, y, z };
	}

	@Override
	protected final float[] readMultiChunkVertexUVCoordinate(ByteBuffer buffer, int perVertexSize, int perUVNSize, boolean isMod) throws IOException {
		float u = 0.0F;
		float v = 0.0F;

		// The UVN stride only fixes how many bytes come before the UV pair; a stride of 40 skips
		// 24 bytes plus two discarded floats, 32 bytes in all.
		switch (perUVNSize) {
		case 36:
			buffer.position(buffer.position() + 24);
			break;
		case 4:
		case 24:
			break;
		case 28:
			buffer.position(buffer.position() + 16);
			break;
		case 16:
			buffer.position(buffer.position() + 4);
			break;
		case 40:
			buffer.position(buffer.position() + 24);
			BufferUtil.readFloat(buffer);
			BufferUtil.readFloat(buffer);
			break;
		default:
			throw new IOException("Unkown UVN data Type! " + perUVNSize);
		}

		u = BufferUtil.readBytesAsShort(buffer, 2);
		v = BufferUtil.readBytesAsShort(buffer, 2);

		// V is flipped: for example, a raw v equal to MOD gives 0.
		return new float[] { u / MOD, 1.0F - v / MOD };
	}

	@Override
	protected final float[] readVertexUVCoordinate(ByteBuffer buffer, int perVertexSize, boolean isMod) throws IOException {
		float u = 0.0F;
		float v = 0.0F;

		// Strides 4, 42 and 56 read no UV and return {0, 0}, though 42 and 56 still move the
		// position ahead by four bytes.
		switch (perVertexSize) {
		case 4:
			break;
		case 28:
			u = BufferUtil.readBytesAsInt(buffer, 2);
			v = BufferUtil.readBytesAsInt(buffer, 2);

			u /= MOD;
			v = 1.0F - v / MOD;
			break;
		case 36:
			// With a stride of 36, mod data sits 18 bytes in as packed 2-byte values; otherwise it
			// sits 8 bytes in as two floats.
			if (isMod) {
				buffer.position(buffer.position() + 18);
				u = BufferUtil.readBytesAsInt(buffer, 2);
				v = BufferUtil.readBytesAsInt(buffer, 2);

				u /= MOD;
				v = 1.0F - v / MOD;
			} else {
				buffer.position(buffer.position() + 8);
				u = BufferUtil.readFloat(buffer);
				v = BufferUtil.readFloat(buffer);
			}
			break;
		case 42:
			buffer.position(buffer.position() + 4);
			break;
		case 48:
			buffer.position(buffer.position() + 24);

			u = BufferUtil.readBytesAsInt(buffer, 2);
			v = BufferUtil.readBytesAsInt(buffer, 2);

			u /= MOD;
			v = 1.0F - v / MOD;
			break;
		case 52:
			buffer.position(buffer.position() + 24);
			u = BufferUtil.readFloat(buffer);
			v = BufferUtil.readFloat(buffer);
			break;
		case 56:
			buffer.position(buffer.position() + 4);
			break;
		default:
			throw new IOException("Unkown Vertex data Type! " + perVertexSize);
		}

		return new float[] { u, v };
	}
}
