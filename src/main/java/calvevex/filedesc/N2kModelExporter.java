package calvevex.filedesc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import calvevex.util.ByteFileReader;

public class N2kModelExporter {

	protected BaseIffFile iff;
	protected File file;

	protected N2kModelExporter(BaseIffFile iff) {
		this.iff = iff;
		file = iff.file;
	}

	/**
	 * Writes the 2KM layout IffModelFileImporter reads, one block per child, named
	 * "<modelIndex>-<child>".
	 */
	public void exportModelFile(File outfile, N2k3DModelPart[] models) throws IOException {
		// write header
		try (ByteFileReader reader = new ByteFileReader(file, "r");
				ByteFileReader writer = new ByteFileReader(outfile, "rw")) {
			writer.write("2KM".getBytes());
			writer.write(0);
			// write model num, overwritten with the child count at the end
			int modelNum = models.length;
			int modelNumRev = Integer.reverseBytes(modelNum);
			writer.writeInt(modelNumRev);
			// vertex size = 5 * float
			int vs = 12 + 8;
			int vars = Integer.reverseBytes(vs);
			writer.writeInt(vars);
			int childCount = 0;
			for (int i = 0; i < modelNum; i++) {
				N2k3DModelPart m = models[i];
				if (m != null && m.childNum > 0) {
					List verts = iff.getChildModelVertets(m, reader);
					List faces = iff.resolve3DModelFaceData(m, reader);
					for (int j = 0; j < m.childNum; j++) {
						childCount++;
						String name = String.format("%d-%d", m.modelIndex, j);
						writer.write(name.getBytes());
						// pad the name to 8 bytes with 0
						for (int k = 0; k < 8 - name.length(); k++) {
							writer.write(0);
						}
						// The vertex list alternates per child: the position buffer at 2j, the UV
						// buffer at 2j+1. Faces hold one buffer per child.
						FloatBuffer vert = (FloatBuffer) verts.get(j << 1);
						FloatBuffer texc = (FloatBuffer) verts.get((j << 1) + 1);
						IntBuffer face = (IntBuffer) faces.get(j);
						int vc = vert.array().length / 3;
						int fc = face.array().length / 3;
						writer.writeInt(Integer.reverseBytes(vc));
						for (int k = 0; k < vc; k++) {
							writer.writeIntLittleEndian(Float.floatToIntBits(vert.get()));
							writer.writeIntLittleEndian(Float.floatToIntBits(vert.get()));
							writer.writeIntLittleEndian(Float.floatToIntBits(vert.get()));
							writer.writeIntLittleEndian(Float.floatToIntBits(texc.get()));
							writer.writeIntLittleEndian(Float.floatToIntBits(texc.get()));
						}
						// Three 2-byte indices per triangle, 6 bytes.
						writer.writeInt(Integer.reverseBytes(fc));
						for (int k = 0; k < fc; k++) {
							writer.writeShortLittleEndian(face.get());
							writer.writeShortLittleEndian(face.get());
							writer.writeShortLittleEndian(face.get());
						}
					}
				}
			}
			// Keeps the end position before seeking back to patch the count at byte 4, after "2KM"
			// and its pad byte.
			long filePointer = writer.getFilePointer();
			writer.seek(4);
			writer.writeInt(Integer.reverseBytes(childCount));
			// Drops leftover bytes of an existing longer file.
			writer.setLength(filePointer);
		}
	}

	/**
	 * Per-part layout with a 4-byte name, position-only rows and no child split. Every entry must
	 * be non-null.
	 */
	public void exportModelFile0(File outfile, N2k3DModelPart[] models) throws IOException {
		// write header
		try (ByteFileReader reader = new ByteFileReader(file, "r");
				ByteFileReader writer = new ByteFileReader(outfile, "rw")) {
			writer.write("2KM".getBytes());
			writer.write(0);
			// write model num
			int partLength = models.length;
			int modelNumRev = Integer.reverseBytes(partLength);
			writer.writeInt(modelNumRev);
			for (int partIndex = 0; partIndex < partLength; partIndex++) {
				N2k3DModelPart part = models[partIndex];
				// Left-justified to 3 characters, e.g. "7  ". Indices over 999 make a longer name.
				String name = String.format("%-3d", part.modelIndex);
				writer.write(name.getBytes());
				// write the \0
				writer.write(0);
				reader.seek(part.vertexDataStart);
				int vertexCount = part.vertexNum;
				int vertexSize = part.perVertexSize;
				writer.writeInt(Integer.reverseBytes(vertexCount));
				// vertex size = 3 * float
				writer.writeInt(Integer.reverseBytes(3 * 4));
				ByteBuffer vertexDataCache = ByteBuffer.allocate(vertexCount * 3 * 4);
				// Keeps the first 12 bytes of each row and skips the rest of perVertexSize.
				for (int i = 0; i < vertexCount; i++) {
					byte[] buffer = new byte[3 * 4];
					reader.read(buffer);
					vertexDataCache.put(buffer);
					reader.skipBytes(vertexSize - 3 * 4);
				}
				writer.write(vertexDataCache.array());
				int ics = part.faceDataSize << 1;
				ByteBuffer indexDataCache = ByteBuffer.allocate(ics);
				reader.seek(part.faceDataStart);
				reader.read(indexDataCache.array());
				// readTriangleStrip turns the stored face data into a list read three indices per
				// triangle.
				IntBuffer faceData = N2kModelPartReader.readTriangleStrip(indexDataCache);
				faceData.rewind();
				int triangleCount = faceData.capacity() / 3;
				writer.writeInt(Integer.reverseBytes(triangleCount));
				for (int k = 0; k < faceData.capacity(); k++) {
					writer.writeShortLittleEndian(faceData.get());
				}
			}
			writer.setLength(writer.getFilePointer());
		}
	}
}
