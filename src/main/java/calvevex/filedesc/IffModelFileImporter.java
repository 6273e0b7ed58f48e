/*
 * Writes new vertex positions and UVs into a package's models inside an IFF file, taking them from
 * a .n2km or .obj file. Both readers give a map from "model-child" keys to coordinate and UV
 * arrays, in file order. importModelFile resolves every key to its model and child and checks the
 * vertex counts before it opens the IFF for writing, so a count mismatch leaves the file
 * unchanged. writeChild then overwrites each vertex row in place, in the encoding that the row
 * size and chunk count select; the index data is never written.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import calvevex.util.ByteFileReader;

/**
 * Imports the vertices and UVs of a model file, as N2kModelExporter.exportModelFile
 * (.n2km) or ObjModelWriter (.obj) writes it, into a package's models. The index
 * strips stay as they are.
 */
final class IffModelFileImporter {

	/**
	 * Its file is opened read-write for the import, and its class also selects one UV offset in
	 * writeChild.
	 */
	private BaseIffFile iffFile;

	IffModelFileImporter(BaseIffFile iffFile) {
		this.iffFile = iffFile;
	}

	public final void importModelFile(File modelFile, N2kPackageFile packageFile) throws IOException {
		// "model-child" -> {x y z per vertex, u v per vertex}
		Map<String, float[][]> children = modelFile.getName().toLowerCase().endsWith(".obj")
				? readObjFile(modelFile) : readModelFile(modelFile);
		List<N2k3DModelPart> models = new ArrayList<N2k3DModelPart>();
		List<N2k3DChildModelPart> targets = new ArrayList<N2k3DChildModelPart>();
		// Each key is split at "-" into a model index and a child index, e.g. "1-0" is child 0 of
		// model 1.
		for (Map.Entry<String, float[][]> entry : children.entrySet()) {
			String[] index = entry.getKey().split("-");
			N2k3DModelPart model = packageFile.getModels()[Integer.parseInt(index[0])];
			N2k3DChildModelPart child = model.childParts[Integer.parseInt(index[1])];
			int vertexCount = entry.getValue()[0].length / 3;
			if (vertexCount != child.vertNum) {
				throw new IOException(String.format("Model Not Match: child %s has %d vertices, the model's child has %d",
						entry.getKey(), vertexCount, child.vertNum));
			}
			models.add(model);
			targets.add(child);
		}
		ByteFileReader writer = new ByteFileReader(iffFile.file, "rw");
		try {
			// models and targets were filled in the order of children's entries, and a
			// LinkedHashMap keeps insertion order, so index i pairs each data array with its own
			// child.
			int i = 0;
			for (float[][] data : children.values()) {
				writeChild(writer, models.get(i), targets.get(i), data[0], data[1]);
				i++;
			}
		} finally {
			writer.close();
		}
	}

	private static Map<String, float[][]> readModelFile(File modelFile) throws IOException {
		Map<String, float[][]> children = new LinkedHashMap<String, float[][]>();
		ByteFileReader reader = new ByteFileReader(modelFile, "r");
		try {
			// .n2km layout: "2KM", one byte, the child count and an int not used here. Then, per
			// child: an 8-byte name, the vertex count, five floats per vertex (x y z u v), and an
			// index count followed by 6 bytes per index, which are skipped.
			if (!"2KM".equals(reader.readBytesAsString(3)))
				throw new IOException("Not a N2k Model File: " + modelFile.getPath());
			reader.skipBytes(1);
			int childCount = reader.read4BytesAsInt();
			reader.read4BytesAsInt();
			for (int i = 0; i < childCount; i++) {
				String name = reader.readBytesAsString(8).trim();
				int vertexCount = reader.read4BytesAsInt();
				float[] coords = new float[vertexCount * 3];
				float[] uv = new float[vertexCount * 2];
				for (int k = 0; k < vertexCount; k++) {
					for (int c = 0; c < 3; c++)
						coords[k * 3 + c] = Float.intBitsToFloat(reader.read4BytesAsInt());
					uv[k * 2] = Float.intBitsToFloat(reader.read4BytesAsInt());
					uv[k * 2 + 1] = Float.intBitsToFloat(reader.read4BytesAsInt());
				}
				reader.skipBytes(reader.read4BytesAsInt() * 6);
				children.put(name, new float[][] { coords, uv });
			}
		} finally {
			reader.close();
		}
		return children;
	}

	private static Map<String, float[][]> readObjFile(File objFile) throws IOException {
		Map<String, float[][]> children = new LinkedHashMap<String, float[][]>();
		List<Float> coords = new ArrayList<Float>();
		List<Float> uv = new ArrayList<Float>();
		for (String line : Files.readAllLines(objFile.toPath())) {
			String[] tokens = line.trim().split("\\s+");
			// Only v, vt and group lines count. v and vt values pile up until a group line named
			// m<model>_<child>_m takes them as that child's arrays, so values after the last such
			// group are dropped.
			if ("v".equals(tokens[0]) || "vt".equals(tokens[0])) {
				for (int i = 1; i < tokens.length; i++)
					("v".equals(tokens[0]) ? coords : uv).add(Float.parseFloat(tokens[i]));
			} else if ("g".equals(tokens[0]) && tokens.length > 1 && tokens[1].matches("m\\d+_\\d+_m")) {
				// "g m<model>_<child>_m" follows the child's v and vt lines
				String[] index = tokens[1].split("_");
				// "g m1_0_m" splits into m1, 0 and m, which gives the key "1-0".
				children.put(index[0].substring(1) + "-" + index[1], new float[][] { toArray(coords), toArray(uv) });
				coords.clear();
				uv.clear();
			}
		}
		return children;
	}

	private static float[] toArray(List<Float> list) {
		float[] array = new float[list.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = list.get(i);
		return array;
	}

	/**
	 * Writes a child's rows in the encoding that the part reader decodes for the
	 * model's perVertexSize and perUVNSize.
	 */
	private void writeChild(ByteFileReader out, N2k3DModelPart model, N2k3DChildModelPart child,
			float[] coords, float[] uv) throws IOException {
		// Reads the fourth short of the model's first row; when it equals MOD, the coordinates are
		// stored as shorts scaled by MOD.
		out.seek(model.vertexDataStart + 6);
		boolean isMod = N2kModelPartReader.MOD == out.readBytesAsInt(2);
		boolean floatUv = false;
		int uvOffset = -1;
		if (model.dataChunkCount == 1) {
			// Bytes the three coordinates take: 6 for scaled shorts, 3 for scaled bytes in 4-byte
			// rows, else 12 for floats.
			int coordSize = isMod ? 6 : model.perVertexSize == 4 ? 3 : 12;
			// One chunk: the UVs sit in the vertex row after the coordinates, and a row size not
			// listed leaves uvOffset at -1, so no UVs are written. For 36-byte scaled rows the
			// offset is 6+18=24 with the v2012 IffFile and 6+24=30 otherwise, the uvAt values that
			// IffFileBuilder.writeModelIff uses.
			switch (model.perVertexSize) {
			case 28:
				uvOffset = coordSize;
				break;
			case 36:
				floatUv = !isMod;
				uvOffset = coordSize + (!isMod ? 8 : iffFile instanceof calvevex.filedesc.v2012.IffFile ? 18 : 24);
				break;
			case 48:
				uvOffset = coordSize + 24;
				break;
			case 52:
				floatUv = true;
				uvOffset = coordSize + 24;
				break;
			}
		} else {
			// Two chunks: the UVs are in separate UVN rows from uvnDataStart, at an offset chosen
			// by the UVN row size; 24-byte rows hold them first.
			switch (model.perUVNSize) {
			case 4:
			case 24:
				uvOffset = 0;
				break;
			case 16:
				uvOffset = 4;
				break;
			case 28:
				uvOffset = 16;
				break;
			case 36:
				uvOffset = 24;
				break;
			case 40:
				uvOffset = 32;
				break;
			}
		}
		for (int k = 0; k < child.vertNum; k++) {
			// A child's rows start at vertStart, so its vertex k is row vertStart + k of the
			// model.
			long row = child.vertStart + k;
			out.seek(model.vertexDataStart + row * model.perVertexSize);
			for (int c = 0; c < 3; c++) {
				float value = coords[k * 3 + c];
				// Coordinates are written with the scale of their encoding, e.g. 0.5 becomes the
				// short Math.round(0.5 * MOD).
				if (isMod)
					out.writeShortLittleEndian(Math.round(value * N2kModelPartReader.MOD));
				else if (model.perVertexSize == 4)
					out.write(Math.round(value * N2kModelPartReader.BYTE_MOD));
				else
					out.writeIntLittleEndian(Float.floatToIntBits(value));
			}
			// A vertex with no UV pair in uv, as with an .obj file that has fewer vt pairs than
			// vertices, keeps its stored UV.
			if (uvOffset < 0 || k * 2 + 1 >= uv.length)
				continue;
			if (model.dataChunkCount == 1)
				out.seek(model.vertexDataStart + row * model.perVertexSize + uvOffset);
			else
				out.seek(model.uvnDataStart + row * model.perUVNSize + uvOffset);
			float u = uv[k * 2];
			float v = uv[k * 2 + 1];
			// Float UVs keep u and v as they are; short UVs store 1 - v scaled by MOD, e.g. v =
			// 0.1 is written as Math.round(0.9 * MOD).
			if (floatUv) {
				out.writeIntLittleEndian(Float.floatToIntBits(u));
				out.writeIntLittleEndian(Float.floatToIntBits(v));
			} else {
				out.writeShortLittleEndian(Math.round(u * N2kModelPartReader.MOD));
				out.writeShortLittleEndian(Math.round((1 - v) * N2kModelPartReader.MOD));
			}
		}
	}
}
