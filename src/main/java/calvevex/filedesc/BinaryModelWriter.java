/*
 * Exports model parts from the source IFF file into a binary file that starts with a "2KM" header,
 * writing its integer fields little-endian. The method opens the source file for reading and the
 * output file for read-write. For each part that has children, it loads the vertex and UV buffers
 * and the face indices through BaseIffFile. It then writes an 8-byte name, interleaved vertex
 * records and triangle index triples. At the end the output is truncated to the last byte written.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.List;

import calvevex.util.ByteFileReader;

final class BinaryModelWriter {

	/**
	 * Supplies the face index resolution for each part; the vertex and UV buffers come from a
	 * static BaseIffFile helper instead.
	 */
	private BaseIffFile iffFile;
	private File sourceFile;

	/**
	 * Constructor.
	 * 
	 * @param iffFile
	 *            Source IFF file.
	 */
	BinaryModelWriter(BaseIffFile iffFile) {
		this.iffFile = iffFile;
		this.sourceFile = iffFile.file;
	}

	public final void writeBinaryModel(File file, N2k3DModelPart[] models) throws IOException {
		try (ByteFileReader resourceReader = new ByteFileReader(sourceFile, "r");
				ByteFileReader fileWriter = new ByteFileReader(file, "rw")) {
			// Write the file header...
			fileWriter.write("2KM".getBytes());
			// The zero byte after the three magic characters makes the signature four bytes long.
			fileWriter.write(0);
			int modelPartNumber = models.length;
			// Write the head table length...
			fileWriter.writeInt(Integer.reverseBytes(modelPartNumber));
			int modelInfoLength = 20;
			// Write the model info offset...
			fileWriter.writeInt(Integer.reverseBytes(modelInfoLength));

			String childModelName = "";
			for (int i = 0; i < modelPartNumber; i++) {
				N2k3DModelPart part = models[i];
				// Parts that are null or have no children are skipped and write nothing at all,
				// not even a name.
				if (null == part || part.childNum <= 0) {
					continue;
				}
				List<FloatBuffer> buffers = BaseIffFile.readVertexAndUvBuffers(part, resourceReader);
				List<Integer> faceIndices = iffFile.resolveIg3DModelFaceData(part, resourceReader);

				// Write the child model name...
				childModelName = String.format("%d-0", i);
				fileWriter.write(childModelName.getBytes());
				for (int j = 0; j < (8 - childModelName.length()); j++) {
					fileWriter.write(0);
				}
				FloatBuffer vertexBuffer = buffers.get(0);
				FloatBuffer uvBuffer = buffers.get(1);
				float[] vertexArray = vertexBuffer.array();
				// Each vertex is three floats, so a 300-float array gives 100 vertices; the UV
				// buffer is read two floats per vertex to match.
				int verticesCount = vertexArray.length / 3;
				int totalFaceTriangles = faceIndices.size() / 3;
				int faceOffset = 0;
				// Write total vertices count.
				fileWriter.writeInt(Integer.reverseBytes(verticesCount));
				// Vertex Data
				for (int z = 0; z < verticesCount; z++) {
					// Each vertex record is 20 bytes: x, y, z, then u, v, each written as raw
					// float bits in little-endian order.
					fileWriter.writeIntLittleEndian(Float.floatToIntBits(vertexBuffer.get()));
					fileWriter.writeIntLittleEndian(Float.floatToIntBits(vertexBuffer.get()));
					fileWriter.writeIntLittleEndian(Float.floatToIntBits(vertexBuffer.get()));
					fileWriter.writeIntLittleEndian(Float.floatToIntBits(uvBuffer.get()));
					fileWriter.writeIntLittleEndian(Float.floatToIntBits(uvBuffer.get()));
				}
				// Write the total face triangles count.
				fileWriter.writeInt(Integer.reverseBytes(totalFaceTriangles));
				// Indices are consumed three at a time from the flat list, so faceOffset always
				// advances by 3 per triangle.
				for (int y = 0; y < totalFaceTriangles; y++) {
					int v1 = faceIndices.get(faceOffset++);
					int v2 = faceIndices.get(faceOffset++);
					int v3 = faceIndices.get(faceOffset++);
					fileWriter.writeShortLittleEndian(v1);
					fileWriter.writeShortLittleEndian(v2);
					fileWriter.writeShortLittleEndian(v3);
				}
			}
			// Truncation drops any bytes left over when an existing, longer file is overwritten.
			fileWriter.setLength(fileWriter.getFilePointer());
		}
	}

}
