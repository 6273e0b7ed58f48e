/*
 * Exports altered model geometry from one IFF as .n2km or .obj and imports it into another IFF
 * that holds the sample geometry, for versions 2011 and 2012, then reads the package back and
 * expects the altered vertices and UVs. The second test hand-builds an .n2km whose child has three
 * vertices instead of four. It expects the import to fail with that message and leave the IFF
 * file's bytes unchanged.
 */
package calvevex.filedesc;

import static calvevex.filedesc.IffFileBuilder.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelImportTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void importsChangedVerticesAndUvsFromN2kmAndObj() throws IOException {
		float[][] xyz = new float[8][];
		float[][] uv = new float[8][];
		for (int i = 0; i < 8; i++) {
			// Every coordinate and UV is moved off the sample's value, so a passing check shows
			// the import overwrote the target.
			xyz[i] = new float[] { VERTICES[i][0] - 0.25f, VERTICES[i][1] * -1, VERTICES[i][2] + 0.5f };
			uv[i] = new float[] { UVS[i][1] * 0.5f, 1 - UVS[i][0] };
		}
		for (int version : new int[] { 2011, 2012 }) {
			for (String ext : new String[] { ".n2km", ".obj" }) {
				BaseIffFile changed = IffFactory.readIffFile(writeModelIff(dir.newFile(), version, xyz, uv), version);
				N2k3DModelPart[] changedModels = changed.readPackageFile(0).getModels();
				File modelFile = dir.newFile(version + ext);
				if (ext.equals(".obj"))
					changed.exportModelToOBJFile(modelFile, changedModels);
				else
					changed.exportModelFile(modelFile, changedModels);

				// The import target starts with the sample geometry, not the altered one.
				BaseIffFile iff = IffFactory.readIffFile(writeModelIff(dir.newFile(), version, VERTICES, UVS), version);
				iff.importModel(modelFile, iff.readPackageFile(0));
				N2kPackageFile pack = iff.readPackageFile(0);
				for (N2k3DModelPart model : pack.getModels())
					ModelTest.assertModel(iff, model, xyz, uv);
			}
		}
	}

	@Test
	public void refusesChildWhoseVertexCountDiffers() throws IOException {
		File iffFile = writeModelIff(dir.newFile(), 2012, VERTICES, UVS);
		byte[] before = Files.readAllBytes(iffFile.toPath());
		BaseIffFile iff = IffFactory.readIffFile(iffFile, 2012);
		// child "1-0" with three vertices and no triangles
		File modelFile = dir.newFile("three.n2km");
		// 88 bytes: the 12-byte head with one child and a 20-byte vertex, the child's 8-byte name,
		// vertex count 3, three zeroed 20-byte vertices and a zero triangle count.
		Files.write(modelFile.toPath(), le(12 + 8 + 4 + 3 * 20 + 4).put("2KM".getBytes()).putInt(4, 1).putInt(8, 20)
				.put(12, (byte) '1').put(13, (byte) '-').put(14, (byte) '0').putInt(20, 3).array());
		try {
			iff.importModel(modelFile, iff.readPackageFile(0));
			fail();
		} catch (IOException e) {
			assertEquals("Model Not Match: child 1-0 has 3 vertices, the model's child has 4", e.getMessage());
		}
		assertArrayEquals(before, Files.readAllBytes(iffFile.toPath()));
	}
}
