/*
 * Exports model parts as Wavefront OBJ text. For each part with children, it fetches per-child
 * vertex and UV buffers and per-child face buffers from the IFF file. Each child is written as its
 * v lines, then its vt lines, then a named group of f lines. OBJ indices are 1-based and count
 * across the whole file, so a running vertex total shifts each child's local indices.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import calvevex.util.ByteFileReader;

final class ObjModelWriter {
	
	private BaseIffFile iffFile;
	private File sourceFile;

	/**
	 * Constructor.
	 * 
	 * @param iffFile
	 *            Source IFF file.
	 */
	protected ObjModelWriter(BaseIffFile iffFile) {
		this.iffFile = iffFile;
		this.sourceFile = iffFile.file;
	}

	public final void writeObj(File file, N2k3DModelPart[] models) throws IOException {
		try (ByteFileReader resourceReader = new ByteFileReader(sourceFile, "r");
				PrintWriter writer = new PrintWriter(new FileWriter(file))) {
			/*
			 * 定义使用的长度单位:厘米.
			 */
			writer.print("# This file uses centimeters as units for non-parametric coordinates.");
			writer.print('\n');
			writer.print('\n');
			int modelPartNumber = models.length;
			// The number of vertices already written, used as the base for the next child's face
			// indices.
			int written = 0;
			for (int i = 0; i < modelPartNumber; i++) {
				N2k3DModelPart part = models[i];
				if (null == part || part.childNum <= 0) {
					continue;
				}
				List<FloatBuffer> buffers = iffFile.getChildModelVertets(part, resourceReader);
				List<IntBuffer> faces = iffFile.resolve3DModelFaceData(part, resourceReader);
				for (int j = 0; j < part.childNum; j++) {
					// For example, part 2, child 1 becomes "m2_1_m".
					String childModelName = String.format("m%d_%d_m", i, j);
					writer.print("g default");
					writer.print('\n');
					// The buffer list holds two entries per child: the vertices at 2j and the UVs
					// at 2j+1.
					FloatBuffer vertexBuffer = buffers.get(j << 1);
					FloatBuffer uvBuffer = buffers.get((j << 1) + 1);
					IntBuffer faceBuffer = faces.get(j);
					int verticesCount = vertexBuffer.array().length / 3;
					int totalFaceTriangles = faceBuffer.array().length / 3;
					// Vertex Data
					for (int z = 0; z < verticesCount; z++) {
						StringBuffer vCoord = new StringBuffer("v");
						vCoord.append(" ").append(vertexBuffer.get());
						vCoord.append(" ").append(vertexBuffer.get());
						vCoord.append(" ").append(vertexBuffer.get());
						writer.print(vCoord.toString());
						writer.print('\n');
					}
					// UV Data
					for (int u = 0; u < verticesCount; u++) {
						StringBuffer vtCoord = new StringBuffer("vt");
						vtCoord.append(" ").append(uvBuffer.get());
						vtCoord.append(" ").append(uvBuffer.get());
						writer.print(vtCoord.toString());
						writer.print('\n');
					}
					// Face Data
					writer.print("g " + childModelName);
					writer.print('\n');
					for (int y = 0; y < totalFaceTriangles; y++) {
						StringBuffer fBuffer = new StringBuffer("f");
						// A local index is made 1-based and global; for example, with 100 vertices
						// already written, local index 0 becomes 101.
						int v1 = faceBuffer.get() + written + 1;
						int v2 = faceBuffer.get() + written + 1;
						int v3 = faceBuffer.get() + written + 1;
						fBuffer.append(" ").append(v1).append("/").append(v1);
						fBuffer.append(" ").append(v2).append("/").append(v2);
						fBuffer.append(" ").append(v3).append("/").append(v3);
						writer.print(fBuffer.toString());
						writer.print('\n');
					}
					// Advanced after each child so the next child's indices start past this one's
					// vertices.
					written += verticesCount;
				}
			}
			writer.flush();
		}
	}
}
