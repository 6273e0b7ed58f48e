/*
 * Overwrites one model part in this copier's file with geometry from another IFF file. Data is
 * read from importIffFile at the offsets of the part taken from targetPackageFile. It is written
 * into the copier's file at the offsets of importIffFileModelPart. The steps run in order: a
 * compatibility check, a rewrite of the child table, then vertex, UV and face data, with zero
 * padding after the faces. Both files are closed in finally; a mismatch throws IOException before
 * either file is opened.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import calvevex.util.ByteFileReader;

final class ModelPartCopier {

	/**
	 * The file that is opened read-write and modified in place.
	 */
	private File targetFile;

	/**
	 * Constructor.
	 * 
	 * @param iffFile
	 *            IFF file whose file is the target.
	 */
	protected ModelPartCopier(BaseIffFile iffFile) {
		this.targetFile = iffFile.file;
	}

	public final boolean copyModelPart(BaseIffFile importIffFile, N2kPackageFile targetPackageFile,
			int targetPackageFileModelPartIndex, N2k3DModelPart importIffFileModelPart) throws IOException {
		ByteFileReader importIffFileReader = null;
		ByteFileReader targetIffFileWriter = null;
		try {
			N2k3DModelPart targetModelPart = targetPackageFile.getModels()[targetPackageFileModelPartIndex];
			int targetChildModelNumber = targetModelPart.childNum;
			int importChildModelNumber = importIffFileModelPart.childNum;

			// check the model...
			int targetVertexRowSize = targetModelPart.perVertexSize;
			int importVertexRowSize = importIffFileModelPart.perVertexSize;
			int targetFaceDataSize = targetModelPart.faceDataSize;
			int importFaceDataSize = importIffFileModelPart.faceDataSize;
			int targetVertexRowCount = targetModelPart.vertexNum;
			// A part with a single data chunk has no separate UV rows, so its UV count is 0.
			int targetUvRowCount = (targetModelPart.dataChunkCount == 1 ? 0 : targetModelPart.vertexNum);
			int importVertexRowCount = importIffFileModelPart.vertexNum;
			int importUvRowCount = (importIffFileModelPart.dataChunkCount == 1 ? 0 : importIffFileModelPart.vertexNum);
			// The source must fit: its vertex row size and face data size may not exceed the
			// destination's, and the vertex and UV row counts must be equal. For example, 32-byte
			// rows can go into 36-byte rows, but not the reverse.
			if (targetVertexRowSize > importVertexRowSize || targetFaceDataSize > importFaceDataSize
					|| targetUvRowCount != importUvRowCount || targetVertexRowCount != importVertexRowCount) {
				throw new IOException(
						String.format("Model Not Match:\nsource:\nvertex: %d, %d, %d; faceData: %d\n"
								+ "import:\nvertex: %d, %d, %d; faceData: %d\n", importVertexRowSize,
								importVertexRowCount, importUvRowCount, importFaceDataSize, targetVertexRowSize,
								targetVertexRowCount, targetUvRowCount, targetFaceDataSize));
			}

			importIffFileReader = new ByteFileReader(importIffFile.file, "r");
			targetIffFileWriter = new ByteFileReader(targetFile, "rw");
			targetIffFileWriter.seek(importIffFileModelPart.childTableAddr);
			int commonChildModelNumber = Math.min(targetChildModelNumber, importChildModelNumber);
			int childModelPartSize = importIffFileModelPart.childPartSize;
			// Each child record writes indexStart, indexCount, coordsStride, vertStart and vertNum
			// around two skipped flag words, covering 28 bytes; the rest of childPartSize is left
			// untouched.
			for (int i = 0; i < commonChildModelNumber; i++) {
				N2k3DChildModelPart childModelPart = targetModelPart.childParts[i];
				// seek flags...
				targetIffFileWriter.skipBytes(4);
				targetIffFileWriter.writeIntLittleEndian(childModelPart.indexStart);
				targetIffFileWriter.writeIntLittleEndian(childModelPart.indexCount);
				targetIffFileWriter.writeIntLittleEndian(childModelPart.coordsStride);
				targetIffFileWriter.skipBytes(4);
				targetIffFileWriter.writeIntLittleEndian(childModelPart.vertStart);
				targetIffFileWriter.writeIntLittleEndian(childModelPart.vertNum);

				targetIffFileWriter.skipBytes(childModelPartSize - 28);
			}
			// Destination child slots beyond the source's child count are zeroed, but their flag
			// words are kept.
			int tempChildModeNumber = importChildModelNumber - commonChildModelNumber;
			for (int i = 0; i < tempChildModeNumber; i++) {
				// write flags...
				targetIffFileWriter.skipBytes(4);
				targetIffFileWriter.writeIntLittleEndian(0);
				targetIffFileWriter.writeIntLittleEndian(0);
				targetIffFileWriter.writeIntLittleEndian(0);
				// seek flags...
				targetIffFileWriter.skipBytes(4);
				targetIffFileWriter.writeIntLittleEndian(0);
				targetIffFileWriter.writeIntLittleEndian(0);
				targetIffFileWriter.skipBytes(childModelPartSize - 28);
			}
			long sourceOffset = targetModelPart.vertexDataStart;
			long targetOffset = importIffFileModelPart.vertexDataStart;
			importIffFileReader.seek(sourceOffset);
			// Copies row size times row count bytes, for example 32 × 100 = 3200. Because the
			// source row size is used, any larger destination rows keep their trailing bytes
			// beyond that length.
			ByteBuffer vertexBuffer = ByteBuffer.allocate(targetVertexRowSize * targetVertexRowCount);
			importIffFileReader.read(vertexBuffer.array());
			vertexBuffer.rewind();
			targetIffFileWriter.seek(targetOffset);
			targetIffFileWriter.write(vertexBuffer.array());
			if (targetUvRowCount > 0) {
				sourceOffset = targetModelPart.uvnDataStart;
				targetOffset = importIffFileModelPart.uvnDataStart;
				importIffFileReader.seek(sourceOffset);
				vertexBuffer = ByteBuffer.allocate(targetModelPart.perUVNSize * targetUvRowCount);
				importIffFileReader.read(vertexBuffer.array());
				vertexBuffer.rewind();
				targetIffFileWriter.seek(targetOffset);
				targetIffFileWriter.write(vertexBuffer.array());
			}

			// Face data sizes count 2-byte units, so the buffer is doubled, for example 300 units
			// becoming 600 bytes. Each unit of the size difference is then padded with two zero
			// bytes.
			int importModelRemainingBytes = importIffFileModelPart.faceDataSize - targetFaceDataSize;
			sourceOffset = targetModelPart.faceDataStart;
			targetOffset = importIffFileModelPart.faceDataStart;
			importIffFileReader.seek(sourceOffset);
			targetIffFileWriter.seek(targetOffset);
			ByteBuffer byteBuffer = ByteBuffer.allocate(targetFaceDataSize << 1);
			importIffFileReader.read(byteBuffer.array());
			byteBuffer.rewind();
			targetIffFileWriter.write(byteBuffer.array());
			byte[] tempByteBing = new byte[2];
			// fill zero for the remaining bytes...
			if (importModelRemainingBytes > 0) {
				for (int i = 0; i < importModelRemainingBytes; i++) {
					targetIffFileWriter.write(tempByteBing);
				}
			}
		} finally {
			if (null != importIffFileReader) {
				importIffFileReader.close();
			}
			if (null != targetIffFileWriter) {
				targetIffFileWriter.close();
			}
		}
		importIffFileReader.close();
		targetIffFileWriter.close();
		return true;
	}
}
