/*
 * Tests reading, drawing, exporting and copying the models of an IFF's first package, built by
 * IffFileBuilder from the sample VERTICES and UVS. assertModel, also used by ModelImportTest,
 * reads a model's vertex and face buffers through one ByteFileReader. It checks each of the
 * model's two children against rows c*4 to c*4+3 of the expected arrays, so both sample models
 * carry the same eight vertices. The export test walks the written .n2km, older .n2km, .ig and
 * .obj files by byte offset or by line.
 */
package calvevex.filedesc;

import static calvevex.filedesc.IffFileBuilder.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calvevex.util.ByteFileReader;

public class ModelTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Each child's two triangles over its own four vertices, indices 0 to 3.
	 */
	static final int[] CHILD_FACES = { 0, 1, 2, 3, 2, 1 };

	BaseIffFile modelIff(int version) throws IOException {
		return IffFactory.readIffFile(writeModelIff(dir.newFile(), version, VERTICES, UVS), version);
	}

	/** each child's vertices and UVs read back are the sample's */
	static void assertModel(BaseIffFile iff, N2k3DModelPart model, float[][] xyz, float[][] uv) throws IOException {
		ByteFileReader reader = new ByteFileReader(iff.getFile(), "r");
		// Two buffers per child: positions at c*2, three floats a vertex, and UVs at c*2+1, two
		// floats a vertex, so vertex k's component i sits at k*3+i or k*2+i.
		List<FloatBuffer> vertices = iff.getChildModelVertets(model, reader);
		List<IntBuffer> faces = iff.getChildModelFaces(model, reader);
		reader.close();
		assertEquals(2, model.getChildNum());
		for (int c = 0; c < 2; c++) {
			for (int k = 0; k < 4; k++) {
				for (int i = 0; i < 3; i++)
					assertEquals(xyz[c * 4 + k][i], vertices.get(c * 2).get(k * 3 + i), 1e-4f);
				for (int i = 0; i < 2; i++)
					assertEquals(uv[c * 4 + k][i], vertices.get(c * 2 + 1).get(k * 2 + i), 1e-4f);
			}
			assertArrayEquals(CHILD_FACES, faces.get(c).array());
		}
	}

	@Test
	public void readsChildVerticesUvsAndFacesWithBaseAnd2012Readers() throws IOException {
		for (int version : new int[] { 2011, 2012 }) {
			BaseIffFile iff = modelIff(version);
			N2kPackageFile pack = iff.readPackageFile(0);
			assertEquals(2, pack.getModelNum());
			assertEquals(1, pack.getModels()[0].getDataChunkCount());
			assertEquals(8, pack.getModels()[1].getFaceDataSize());
			for (N2k3DModelPart model : pack.getModels())
				assertModel(iff, model, VERTICES, UVS);
		}
	}

	@Test
	public void buildsSceneOfSelectedModels() throws IOException {
		BaseIffFile iff = modelIff(2012);
		BranchGroup scene = new N2kModelLoader().load(iff, iff.readPackageFile(0).getModels(), new Appearance());
		int shapes = 0;
		for (int i = 0; i < scene.numChildren(); i++) {
			if (scene.getChild(i) instanceof Shape3D) {
				shapes++;
				// Six vertices a shape: a child's two triangles at three vertices apiece.
				assertEquals(6, ((GeometryArray) ((Shape3D) scene.getChild(i)).getGeometry()).getVertexCount());
			}
		}
		// Two models of two children give four shapes.
		assertEquals(4, shapes);

		// the 3D view shows them, and lets its scene go
		N2kModelRender render = new N2kModelRender();
		// The canvas is made before the models are loaded into it.
		render.createCanvas();
		render.loadModelDatas(iff, iff.readPackageFile(0).getModels());
		render.destroy();
	}

	static ByteBuffer readLe(File file) throws IOException {
		// Little-endian buffer of the whole file, rewound to position 0 for reading.
		ByteBuffer in = le((int) file.length());
		in.put(Files.readAllBytes(file.toPath())).rewind();
		return in;
	}

	static String name(ByteBuffer in) {
		byte[] name = new byte[8];
		in.get(name);
		// Names take 8 padded bytes; trim drops trailing spaces and zero bytes.
		return new String(name).trim();
	}

	@Test
	public void exportsModelsToN2kmOldN2kmIgAndObj() throws IOException {
		BaseIffFile iff = modelIff(2011);
		N2k3DModelPart[] models = iff.readPackageFile(0).getModels();

		File n2km = dir.newFile("out.n2km");
		iff.exportModelFile(n2km, models);
		ByteBuffer in = readLe(n2km);
		assertEquals("2KM", new String(in.array(), 0, 3));
		// After the magic comes the child count 4 at offset 4 and the 20-byte vertex size at 8.
		in.position(4);
		assertEquals(4, in.getInt());
		assertEquals(20, in.getInt());
		for (int m = 0; m < 2; m++) {
			for (int c = 0; c < 2; c++) {
				assertEquals(m + "-" + c, name(in));
				assertEquals(4, in.getInt());
				// Each vertex is three position floats and two UV floats, 20 bytes; then the
				// triangle count 2 and six shorts.
				for (int k = 0; k < 4; k++) {
					for (float value : VERTICES[c * 4 + k])
						assertEquals(value, in.getFloat(), 1e-4f);
					for (float value : UVS[c * 4 + k])
						assertEquals(value, in.getFloat(), 1e-4f);
				}
				assertEquals(2, in.getInt());
				for (int index : CHILD_FACES)
					assertEquals(index, in.getShort());
			}
		}

		// Model 1 alone in the older layout: count 1, a 4-byte name, then 8 and 12 at offsets 12
		// and 16, and 12-byte positions from offset 20, so 20+4*12+8 is vertex 4's z. After the
		// eight positions, at 116, come 6 and then the first triangle's indices as 2 1 0.
		File old = dir.newFile("old.n2km");
		iff.exportModelFile0(old, new N2k3DModelPart[] { models[1] });
		in = readLe(old);
		in.position(4);
		assertEquals(1, in.getInt());
		assertEquals("1  \0", new String(in.array(), 8, 4));
		in.position(12);
		assertEquals(8, in.getInt());
		assertEquals(12, in.getInt());
		in.position(20 + 4 * 12 + 8);
		assertEquals(VERTICES[4][2], in.getFloat(), 0);
		in.position(20 + 8 * 12);
		assertEquals(6, in.getInt());
		assertEquals(Arrays.asList((short) 2, (short) 1, (short) 0), Arrays.asList(in.getShort(), in.getShort(), in.getShort()));

		File ig = dir.newFile("out.ig");
		iff.exportIgModel(ig, new N2k3DModelPart[] { models[1] });
		in = readLe(ig);
		in.position(12);
		// Model 1 is written under the name 0-0, with all eight vertices in one block.
		assertEquals("0-0", name(in));
		assertEquals(8, in.getInt());
		// Vertices start at 24, 20 bytes each, so vertex 7 is at 164; the float at its offset 12
		// is its UV's second component.
		in.position(24 + 7 * 20);
		assertEquals(VERTICES[7][0], in.getFloat(), 0);
		in.position(24 + 7 * 20 + 12);
		assertEquals(UVS[7][1], in.getFloat(), 1e-4f);
		in.position(24 + 8 * 20);
		assertEquals(4, in.getInt());
		// After the count 4 come triangles of three shorts. Skipping 18 bytes passes three of
		// them, so the fourth is child 1's 3 2 1 moved up by its first vertex 4.
		in.position(in.position() + 18);
		assertEquals(Arrays.asList((short) 7, (short) 6, (short) 5), Arrays.asList(in.getShort(), in.getShort(), in.getShort()));

		File obj = dir.newFile("out.obj");
		iff.exportModelToOBJFile(obj, models);
		List<String> lines = Files.readAllLines(obj.toPath());
		assertEquals(16, lines.stream().filter(l -> l.startsWith("v ")).count());
		assertEquals(16, lines.stream().filter(l -> l.startsWith("vt ")).count());
		// Each group follows its vertex lines, so the line before g m1_1_m is the last vt, model
		// 1's vertex 7.
		int group = lines.indexOf("g m1_1_m");
		String[] vt = lines.get(group - 1).split(" ");
		assertEquals(UVS[7][0], Float.parseFloat(vt[1]), 1e-4f);
		assertEquals(UVS[7][1], Float.parseFloat(vt[2]), 1e-4f);
		// OBJ indices count from 1 across the whole file: child 1's triangle 0 1 2, plus its first
		// vertex 4, plus 1, gives 5 6 7.
		assertEquals("f 5/5 6/6 7/7", lines.get(lines.indexOf("g m0_1_m") + 1));
		// the second model's faces point at its own vertices, 9 to 16
		assertEquals("f 9/9 10/10 11/11", lines.get(lines.indexOf("g m1_0_m") + 1));
		assertEquals("f 13/13 14/14 15/15", lines.get(lines.indexOf("g m1_1_m") + 1));
	}

	@Test
	public void copiesModelFromAnotherIffAndRefusesOneThatDoesNotMatch() throws IOException {
		float[][] xyz = new float[8][];
		float[][] uv = new float[8][];
		for (int i = 0; i < 8; i++) {
			xyz[i] = new float[] { VERTICES[i][0] * 2, VERTICES[i][1] + 1, 3 };
			uv[i] = new float[] { UVS[7 - i][0], UVS[i][1] };
		}
		// children swapped: the first child is vertices 4 to 7, drawn from the strip's second half
		Model rows = multiChunkModel(xyz, uv);
		Model moved = new Model(16, rows.vertexData, 24, rows.uvnData, new int[][] { { 4, 4, 4, 4 }, { 0, 4, 0, 4 } },
				new short[] { 0, 1, 2, 3, 4, 5, 6, 7 });
		float[][] movedXyz = new float[8][];
		float[][] movedUv = new float[8][];
		for (int i = 0; i < 8; i++) {
			// Expected order after the swap: child 0 reads source vertices 4 to 7, and child 1
			// reads 0 to 3.
			movedXyz[i] = xyz[(i + 4) % 8];
			movedUv[i] = uv[(i + 4) % 8];
		}
		// The source package holds a single-chunk model first and the swapped model second.
		byte[][] parts = packageParts(new Object[0][], new byte[0][], singleChunkModel(xyz, uv, 24), moved);
		BaseIffFile source = IffFactory.readIffFile(
				writeDataIff(dir.newFile(), Arrays.asList(new DataFile(PACKAGE, parts)), -1), 2012);
		N2kPackageFile sourcePack = source.readPackageFile(0);

		BaseIffFile target = modelIff(2012);
		// Copies source model 1 over target model 1; target model 0 must keep the sample geometry.
		assertTrue(target.importIffModel(source, sourcePack, 1, target.readPackageFile(0).getModels()[1]));
		N2kPackageFile copied = target.readPackageFile(0);
		assertModel(target, copied.getModels()[1], movedXyz, movedUv);
		assertModel(target, copied.getModels()[0], VERTICES, UVS);

		try {
			// Source model 0 offered for the copied model must fail with an IOException.
			target.importIffModel(source, sourcePack, 0, copied.getModels()[1]);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Model Not Match"));
		}
	}
}
