/*
 * Writes synthetic IFF inputs for the tests. writeDataIff lays out a little-endian header (block
 * descriptors, an optional chunk index and a file table) followed by each block, stored raw, as
 * ZLIB or as H7. writeIndexIff writes a header whose tables point into a separate CDF file next to
 * it. packageParts, singleChunkModel and multiChunkModel build the two parts of a package holding
 * textures and models, and writeModelIff wraps one such package into a data IFF. Pointers inside
 * tables are relative to their own field plus one, and pointers into the data part are absolute
 * plus one.
 */
package calvevex.filedesc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Writes the .iff (and .cdf) files that the tests open, laid out as the
 * readers of calvevex.filedesc read them.
 */
public class IffFileBuilder {

	/**
	 * The first int of a data IFF header; INDEX_MAGIC opens an index IFF the same way.
	 */
	public static final int DATA_MAGIC = 0xFF3BEF94;
	public static final int INDEX_MAGIC = 0xF0985030;
	public static final int TEXTURE = 0x5c369069;
	public static final int PACKAGE = 0xe26c9b5d;
	/**
	 * Compression modes for writeDataIff's per-block list; 0, or no entry, leaves a block raw.
	 */
	public static final int ZLIB = 1, H7 = 2;
	/**
	 * In each H7 back reference the low 11 bits hold the offset and the high 5 bits the length
	 * minus 3, so offsets go up to 2047 and lengths up to 34.
	 */
	static final int SPLIT_LEN = 11;

	/** A data file: part j lies in block j. */
	public static class DataFile {
		/**
		 * type goes into the file table, and parts[j] is laid into block j.
		 */
		final int type;
		final byte[][] parts;

		public DataFile(int type, byte[]... parts) {
			this.type = type;
			this.parts = parts;
		}
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Writes a data IFF. compression[j] (0, ZLIB or H7) compresses block j;
	 * splitBlock >= 0 lays that block out as 64-byte chunks in reverse order,
	 * found through the block index.
	 */
	public static File writeDataIff(File file, List<DataFile> files, int splitBlock, int... compression) throws IOException {
		// The block count is the largest part count of any file.
		int blockNum = 0;
		for (DataFile f : files)
			blockNum = Math.max(blockNum, f.parts.length);
		ByteArrayOutputStream[] blocks = new ByteArrayOutputStream[blockNum];
		int[][] offsets = new int[files.size()][];
		for (int j = 0; j < blockNum; j++)
			blocks[j] = new ByteArrayOutputStream();
		for (int i = 0; i < files.size(); i++) {
			offsets[i] = new int[files.get(i).parts.length];
			for (int j = 0; j < offsets[i].length; j++) {
				// Parts after the first in a block get that block's current size as their offset,
				// e.g. file 1's part 0 at 240. A split part gets 0, because its chunks are found
				// through the index.
				offsets[i][j] = j == splitBlock ? 0 : blocks[j].size();
				byte[] part = files.get(i).parts[j];
				if (j == splitBlock) {
					// Writes 64-byte chunks from last to first, so a 192-byte part is stored as
					// bytes 128-191, 64-127, 0-63; the part length must be a multiple of 64.
					for (int k = part.length - 64; k >= 0; k -= 64)
						blocks[j].write(part, k, 64);
				} else {
					blocks[j].write(part, 0, part.length);
				}
			}
		}
		int chunks = splitBlock >= 0 ? blocks[splitBlock].size() / 64 : 0;
		// A count int, then 8 bytes per entry, the leading 0xBF entry included.
		int indexSize = splitBlock >= 0 ? 4 + 8 * (chunks + 1) : 0;
		int tableSize = 0;
		for (DataFile f : files)
			tableSize += 12 + 4 * f.parts.length;
		// A 32-byte fixed header, 32 bytes per block descriptor, the index, one int, then the file
		// table; for FILES that is 32 + 64 + 0 + 4 + 2 * 20 = 140.
		int headerSize = 32 + 32 * blockNum + indexSize + 4 + tableSize;
		ByteBuffer header = le(headerSize);
		header.putInt(DATA_MAGIC).putInt(headerSize);
		// The block count goes at 16 and the file count at 24; the total size goes at 8 once all
		// blocks are placed.
		header.putInt(16, blockNum).putInt(24, files.size());
		long addr = headerSize;
		byte[][] stored = new byte[blockNum][];
		for (int j = 0; j < blockNum; j++) {
			byte[] raw = blocks[j].toByteArray();
			int mode = j < compression.length ? compression[j] : 0;
			stored[j] = mode == ZLIB ? zlibBlock(raw) : mode == H7 ? h7Block(raw) : raw;
			header.position(32 + 32 * j);
			// Descriptor: block index, two zeros, raw length, 1, stored address, stored length,
			// and 1 if this is the split block.
			header.putInt(j).putInt(0).putInt(0).putInt(raw.length).putInt(1);
			header.putInt((int) addr).putInt(stored[j].length).putInt(j == splitBlock ? 1 : 0);
			addr += mode == 0 ? raw.length : stored[j].length;
		}
		// Reversing the bytes inside a little-endian buffer stores the total file size big-endian.
		header.putLong(8, Long.reverseBytes(addr));
		header.position(32 + 32 * blockNum);
		if (splitBlock >= 0) {
			// 0xBF entry, then each chunk: type 0, size 64 (flags << 6), its offset in the part
			header.putInt(chunks + 1).putShort((short) 0xBF).putShort((short) 0).putInt(0);
			// Entries follow the stored chunk order, so the first entry holds the part offset of
			// the last chunk, (chunks - 1) * 64.
			for (int k = chunks - 1; k >= 0; k--)
				header.putShort((short) 0).putShort((short) 1).putInt(k * 64);
		}
		header.putInt(5);
		for (int i = 0; i < files.size(); i++) {
			// File ids count up from 0x100.
			header.putInt(0x100 + i).putInt(files.get(i).type).putInt(offsets[i].length);
			for (int offset : offsets[i])
				header.putInt(offset);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header.array());
		for (byte[] block : stored)
			out.write(block);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	/**
	 * Writes an index IFF and its CDF beside it; every data file has the same
	 * number of parts. h7 compresses every part in the CDF.
	 */
	public static File writeIndexIff(File file, String cdfName, List<DataFile> files, boolean h7) throws IOException {
		// Every file must have this many parts, because the layout below assumes it.
		int partNum = files.get(0).parts.length;
		int fileNum = files.size();
		ByteArrayOutputStream cdf = new ByteArrayOutputStream();
		// Layout: a 40-byte fixed area; 4 bytes per file; file records of 12 + 4 * partNum bytes;
		// then the table, with 4 bytes per file and 8 per part; then the UTF-16LE name and a
		// 2-byte terminator. For FILES and "index.cdf" that gives table 88, name 128 and size 148.
		int entries = 40;
		int table = entries + 4 * fileNum + fileNum * (12 + 4 * partNum);
		int name = table + 4 * fileNum + 8 * fileNum * partNum;
		int size = name + 2 * cdfName.length() + 2;
		ByteBuffer index = le(size);
		// The long is reversed, so the size at 8 is stored big-endian.
		index.putInt(INDEX_MAGIC).putInt(size).putLong(Long.reverseBytes(size));
		index.putInt(fileNum * partNum).putInt(0).putInt(fileNum);
		// The fields at 28, 32 and 36 point to the three areas, each relative to its own position
		// plus one, e.g. 40 - 28 + 1 = 13.
		index.putInt(entries - 28 + 1).putInt(table - 32 + 1).putInt(name - 36 + 1);
		index.position(entries + 4 * fileNum);
		for (int i = 0; i < fileNum; i++) {
			index.putInt(0x200 + i).putInt(files.get(i).type).putInt(partNum);
			// The per-part slots of each file record are left zero.
			index.position(index.position() + 4 * partNum);
		}
		// After the per-file ints left zero come each part's CDF offset and stored length, the
		// compressed length when h7 is set.
		index.position(table + 4 * fileNum);
		for (DataFile f : files) {
			for (byte[] part : f.parts) {
				byte[] data = h7 ? h7Block(part) : part;
				index.putInt(cdf.size()).putInt(data.length);
				cdf.write(data);
			}
		}
		index.position(name);
		// The buffer's last 2 bytes stay zero and end the name.
		index.put(cdfName.getBytes(StandardCharsets.UTF_16LE));
		Files.write(file.toPath(), index.array());
		// The CDF is written under cdfName relative to the IFF's folder, so "../index.cdf" lands
		// in the parent folder.
		Files.write(new File(file.getParentFile(), cdfName).toPath(), cdf.toByteArray());
		return file;
	}

	static byte[] zlibBlock(byte[] raw) {
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buffer = new byte[raw.length + 64];
		int len = deflater.deflate(buffer);
		ByteBuffer block = ByteBuffer.allocate(16 + len);
		// 16-byte header: "ZLIB", raw length, stored length with the header, then zero;
		// ByteBuffer's default order makes these ints big-endian.
		block.put("ZLIB".getBytes()).putInt(raw.length).putInt(16 + len).putInt(0).put(buffer, 0, len);
		return block.array();
	}

	/** the 20-byte H7 header (magic, sizes and split length), then the data */
	static byte[] h7Block(byte[] raw) {
		byte[] data = h7Compress(raw, SPLIT_LEN);
		ByteBuffer block = ByteBuffer.allocate(20 + data.length);
		// Only the magic is byte-reversed; the sizes and the split length that follow are
		// big-endian.
		block.putInt(Integer.reverseBytes((int) BaseIffFile.H7_COMPRESS));
		block.putInt(raw.length).putInt(20 + data.length).putInt(0).putInt(SPLIT_LEN).put(data);
		return block.array();
	}

	/** greedy H7 coder: a flag byte for each 8 items, an item a literal or a 2-byte back reference */
	static byte[] h7Compress(byte[] data, int splitLen) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With splitLen 11, maxOffset is 2047 and maxLen is 3 + 31 = 34.
		int maxOffset = (1 << splitLen) - 1;
		int maxLen = 3 + (1 << (16 - splitLen)) - 1;
		int pos = 0;
		while (pos < data.length) {
			ByteArrayOutputStream items = new ByteArrayOutputStream();
			int flags = 0;
			for (int bit = 0; bit < 8 && pos < data.length; bit++) {
				int bestLen = 0, bestOffset = 0;
				// Tries every offset back to maxOffset or to the start and keeps the longest
				// match, the smallest offset on ties. A match may run past pos, which repeats a
				// short pattern.
				for (int offset = 1; offset <= Math.min(maxOffset, pos); offset++) {
					int len = 0;
					while (len < maxLen && pos + len < data.length && data[pos + len] == data[pos + len - offset])
						len++;
					if (len > bestLen) {
						bestLen = len;
						bestOffset = offset;
					}
				}
				// Matches shorter than 3 are written as a literal byte. A match of length 5 at
				// offset 7 gives (2 << 11) | 7 = 0x1007, written high byte first, with this item's
				// flag bit set.
				if (bestLen >= 3) {
					int value = (bestLen - 3) << splitLen | bestOffset;
					flags |= 1 << bit;
					items.write(value >> 8);
					items.write(value);
					pos += bestLen;
				} else {
					items.write(data[pos++]);
				}
			}
			// Each flag byte comes before its up to 8 items; the last group may hold fewer.
			out.write(flags);
			out.write(items.toByteArray(), 0, items.size());
		}
		return out.toByteArray();
	}

	/** the 0xF0 texture header; the data lies at (data part) + pointer - 1 */
	public static byte[] textureHeader(String format, int flag, int width, int height, int pointer) {
		ByteBuffer header = le(0xF0);
		// A fixed 8-byte value, then the FourCC at 8; the flag byte goes at 0x67, width and height
		// as shorts at 0x68 and 0x6A, and the data pointer at 0x74.
		header.putLong(0x1122334455667788L).put(format.getBytes(), 0, 4);
		header.put(0x67, (byte) flag).putShort(0x68, (short) width).putShort(0x6A, (short) height);
		header.putInt(0x74, pointer);
		return header.array();
	}

	/** A package model: its vertex rows (and UVN rows for two chunks), children and index strip. */
	public static class Model {
		/**
		 * perUVNSize 0 with uvnData null marks a one-chunk model.
		 */
		final int perVertexSize, perUVNSize;
		final byte[] vertexData, uvnData;
		final int[][] children;
		final short[] strip;

		/** children: {index start, index count, vertex start, vertex count}; perUVNSize 0 for one chunk */
		public Model(int perVertexSize, byte[] vertexData, int perUVNSize, byte[] uvnData, int[][] children, short[] strip) {
			this.perVertexSize = perVertexSize;
			this.vertexData = vertexData;
			this.perUVNSize = perUVNSize;
			this.uvnData = uvnData;
			this.children = children;
			this.strip = strip;
		}
	}

	/**
	 * The two parts of a package: the tables (part 0) and the data (part 1).
	 * textures: {format, flag, width, height} with their pixel data.
	 */
	public static byte[][] packageParts(Object[][] textures, byte[][] pixels, Model... models) {
		// Each part is built in a 64 KB buffer, which limits how much the textures and models can
		// hold.
		ByteBuffer tables = le(0x10000);
		ByteBuffer data = le(0x10000);
		int textureTable = 0x60;
		int modelTable = textureTable + textures.length * 0xF0;
		// Counts and pointers to the texture and model tables; e.g. the texture table at 0x60
		// gives 0x60 - 0x24 + 1 = 0x3D.
		tables.putInt(0x20, textures.length).putInt(0x24, textureTable - 0x24 + 1);
		tables.putInt(0x44, models.length).putInt(0x48, modelTable - 0x48 + 1);
		for (int i = 0; i < textures.length; i++) {
			tables.position(textureTable + i * 0xF0);
			tables.put(textureHeader((String) textures[i][0], (Integer) textures[i][1], (Integer) textures[i][2],
					(Integer) textures[i][3], data.position() + 1));
			data.put(pixels[i]);
		}
		// Model records take 0xE0 bytes each, and each model's tables are placed after all the
		// records, starting at free.
		int free = modelTable + models.length * 0xE0;
		for (int i = 0; i < models.length; i++) {
			Model m = models[i];
			int record = modelTable + i * 0xE0;
			int childTable = free;
			// Per model: 0x30 bytes per child, a 0x20-byte descriptor, a 0xA0-byte chunk table,
			// then room for the vertex rows, which free always skips even when a one-chunk model
			// keeps its rows in the data part.
			int descriptor = childTable + m.children.length * 0x30;
			int chunkTable = descriptor + 0x20;
			int vertexAt = chunkTable + 0xA0;
			free = vertexAt + m.vertexData.length;
			// Child count and relative pointer to the child table, an absolute pointer to the
			// index strip in the data part, and a relative pointer to the descriptor.
			tables.putInt(record + 0x7C, m.children.length).putInt(record + 0x80, childTable - 0x80 - record + 1);
			tables.putInt(record + 0x84, data.position() + 1).putInt(record + 0x88, descriptor - 0x88 - record + 1);
			tables.putInt(record + 0xA8, 1).putInt(record + 0xAC, 1);
			for (short index : m.strip)
				data.putShort(index);
			for (int c = 0; c < m.children.length; c++) {
				int[] child = m.children[c];
				tables.position(childTable + c * 0x30 + 4);
				// Child record from offset 4: index start, index count, two zero ints, vertex
				// start, vertex count.
				tables.putInt(child[0]).putInt(child[1]).putInt(0).putInt(0).putInt(child[2]).putInt(child[3]);
			}
			int vertexNum = m.vertexData.length / m.perVertexSize;
			// +4 is 1 only when there are UVN rows; +8 holds the vertex count, and +0x10 a
			// relative pointer to the chunk table.
			tables.putInt(descriptor + 4, m.uvnData == null ? 0 : 1).putInt(descriptor + 8, vertexNum);
			tables.putInt(descriptor + 0x10, chunkTable - descriptor - 0x10 + 1);
			tables.putInt(chunkTable + 8, m.perVertexSize);
			// One chunk: the rows go into the data part through an absolute pointer. Two chunks:
			// the vertex rows sit in the table part at vertexAt through a relative pointer, and
			// the UVN row size goes at +0x50 with an absolute pointer to the UVN rows at +0x58.
			if (m.uvnData == null) {
				tables.putInt(chunkTable + 0x10, data.position() + 1);
				data.put(m.vertexData);
			} else {
				tables.putInt(chunkTable + 0x10, vertexAt - chunkTable - 0x10 + 1);
				tables.position(vertexAt);
				tables.put(m.vertexData);
				tables.putInt(chunkTable + 0x50, m.perUVNSize).putInt(chunkTable + 0x58, data.position() + 1);
				data.put(m.uvnData);
			}
		}
		// Part 0 is cut at free and part 1 at the data written.
		byte[][] parts = { new byte[free], new byte[data.position()] };
		tables.rewind();
		tables.get(parts[0]);
		data.rewind();
		data.get(parts[1]);
		return parts;
	}

	/** the sample models' vertices, two children of four */
	public static final float[][] VERTICES = { { 0, 0, 0 }, { 0.5f, 0, 0 }, { 0, 0.5f, 0 }, { 0.5f, 0.5f, 0 },
			{ -0.5f, -0.5f, 0.25f }, { 0, -0.5f, 0.25f }, { -0.5f, 0, 0.25f }, { 0, 0, 0.25f } };
	/**
	 * Child 0's UVs fill the square from 0.1 to 0.4 and child 1's the square from 0.6 to 0.9,
	 * which UVDrawFrameTest checks by quadrant.
	 */
	public static final float[][] UVS = { { 0.1f, 0.1f }, { 0.4f, 0.1f }, { 0.1f, 0.4f }, { 0.4f, 0.4f },
			{ 0.6f, 0.6f }, { 0.9f, 0.6f }, { 0.6f, 0.9f }, { 0.9f, 0.9f } };
	/**
	 * Child 0 uses indexes 0-3 and vertices 0-3; child 1 uses indexes 4-7 and vertices 4-7.
	 */
	static final int[][] CHILDREN = { { 0, 4, 0, 4 }, { 4, 4, 4, 4 } };
	static final short[] STRIP = { 0, 1, 2, 3, 4, 5, 6, 7 };

	/** one chunk of 36-byte rows: shorts over 32767 (the fourth 32767), UV shorts at uvAt */
	public static Model singleChunkModel(float[][] xyz, float[][] uv, int uvAt) {
		ByteBuffer rows = le(xyz.length * 36);
		for (int i = 0; i < xyz.length; i++) {
			rows.position(i * 36);
			for (float c : xyz[i])
				rows.putShort((short) Math.round(c * 32767));
			// The fourth short, at row offset 6, is where IffModelFileImporter.writeChild checks
			// whether the rows hold scaled shorts.
			rows.putShort((short) 32767);
			rows.position(i * 36 + uvAt);
			// v is stored flipped, e.g. v = 0.1 becomes round(0.9 * 32767) = 29490.
			rows.putShort((short) Math.round(uv[i][0] * 32767)).putShort((short) Math.round((1 - uv[i][1]) * 32767));
		}
		return new Model(36, rows.array(), 0, null, CHILDREN, STRIP);
	}

	/** two chunks: 16-byte rows of floats, 24-byte UVN rows with the UV shorts first */
	public static Model multiChunkModel(float[][] xyz, float[][] uv) {
		ByteBuffer rows = le(xyz.length * 16);
		ByteBuffer uvn = le(xyz.length * 24);
		for (int i = 0; i < xyz.length; i++) {
			rows.position(i * 16);
			// Three floats per 16-byte row; the last 4 bytes stay zero.
			rows.putFloat(xyz[i][0]).putFloat(xyz[i][1]).putFloat(xyz[i][2]);
			uvn.position(i * 24);
			uvn.putShort((short) Math.round(uv[i][0] * 32767)).putShort((short) Math.round((1 - uv[i][1]) * 32767));
		}
		return new Model(16, rows.array(), 24, uvn.array(), CHILDREN, STRIP);
	}

	/** a data IFF with one package of the two sample models: model 0 one chunk, model 1 two */
	public static File writeModelIff(File file, int version, float[][] xyz, float[][] uv) throws IOException {
		// uvAt is 24 for 2012 and 30 otherwise, the offsets that IffModelFileImporter computes as
		// 6 + 18 and 6 + 24.
		byte[][] parts = packageParts(new Object[0][], new byte[0][],
				singleChunkModel(xyz, uv, version == 2012 ? 24 : 30), multiChunkModel(xyz, uv));
		// One package data file with the two parts; no split block and no compression.
		return writeDataIff(file, java.util.Arrays.asList(new DataFile(PACKAGE, parts)), -1);
	}

	public static byte[] read(File file, long addr, int len) throws IOException {
		// Reads exactly len bytes from addr, and throws if the file ends first.
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] bytes = new byte[len];
			in.seek(addr);
			in.readFully(bytes);
			return bytes;
		}
	}
}
