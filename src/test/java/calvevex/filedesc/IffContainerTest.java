/*
 * Tests IffFactory and the IFF readers on files written by IffFileBuilder. They open data and
 * index IFFs of each supported version, refuse an unknown version, unknown magic or a CDF outside
 * the IFF's folder, decompress ZLIB and H7 data while keeping the original as .bak, and export
 * data files. assertParts is the shared check: every data file's type, part count, part sizes and
 * the bytes at each part address must match what was written.
 */
package calvevex.filedesc;

import static calvevex.filedesc.IffFileBuilder.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IffContainerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** compressible bytes: a short pattern repeated */
	static byte[] pattern(int length, int seed) {
		// Values repeat every 7 bytes (seed plus 0, 3, ..., 18), so both ZLIB and the H7 coder
		// find matches.
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = (byte) (seed + i % 7 * 3);
		return bytes;
	}

	/**
	 * Part j of each file goes into block j, so block 0 holds 240 + 16 bytes and block 1 holds 48
	 * + 32.
	 */
	static final List<DataFile> FILES = Arrays.asList(
			new DataFile(0x1234, pattern(240, 1), pattern(48, 2)),
			new DataFile(0x5678, pattern(16, 3), pattern(32, 4)));

	/**
	 * data is the file that holds the part bytes, the IFF itself or its CDF; part addresses are
	 * absolute offsets into it.
	 */
	static void assertParts(BaseIffFile iff, File data, List<DataFile> files) throws IOException {
		assertEquals(files.size(), iff.getDataFiles().length);
		for (int i = 0; i < files.size(); i++) {
			IffDataFile df = iff.getDataFiles()[i];
			assertEquals(files.get(i).type, (int) df.getFileType());
			assertEquals(files.get(i).parts.length, df.getPartNum());
			for (int j = 0; j < df.getPartNum(); j++) {
				assertEquals(files.get(i).parts[j].length, df.getPartSize()[j]);
				assertArrayEquals(files.get(i).parts[j], read(data, df.getPartAddr()[j], (int) df.getPartSize()[j]));
			}
		}
	}

	@Test
	public void opensDataIffOfEachVersion() throws IOException {
		// -1 means no split block, and no compression is given.
		File file = writeDataIff(dir.newFile("data.iff"), FILES, -1);
		for (int version = 2009; version <= 2012; version++) {
			BaseIffFile iff = IffFactory.readIffFile(file, version);
			// The factory picks the reader class from the package for each version.
			assertEquals("calvevex.filedesc.v" + version, iff.getClass().getPackage().getName());
			assertEquals(2, iff.getBlocks().length);
			assertFalse(iff.isCompressed());
			assertParts(iff, file, FILES);
		}
	}

	@Test
	public void refusesUnknownVersionAndMagic() throws IOException {
		File file = writeDataIff(dir.newFile("data.iff"), FILES, -1);
		try {
			IffFactory.readIffFile(file, 2013);
			fail();
		} catch (IOException e) {
			// The expected messages are spelled as the code throws them.
			assertEquals("Unkown Iff File version: 2013", e.getMessage());
		}
		File other = dir.newFile("other.iff");
		// 64 zero bytes carry no known magic.
		Files.write(other.toPath(), new byte[64]);
		try {
			IffFactory.readIffFile(other, 2012);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Unsuport IFF File"));
		}
	}

	@Test
	public void opensIndexIffWithItsCdfAndRefusesCdfOutsideItsFolder() throws IOException {
		File file = writeIndexIff(dir.newFile("index.iff"), "index.cdf", FILES, false);
		BaseIffFile iff = IffFactory.readIffFile(file, 2011);
		assertFalse(iff.isCompressed());
		assertParts(iff, new File(dir.getRoot(), "index.cdf"), FILES);

		File sub = dir.newFolder("sub");
		// "../index.cdf" would leave the IFF's folder, so it must be refused.
		File outside = writeIndexIff(new File(sub, "outside.iff"), "../index.cdf", FILES, false);
		try {
			IffFactory.readIffFile(outside, 2011);
			fail();
		} catch (IOException e) {
			assertEquals("Invalid CDF File Name: ../index.cdf", e.getMessage());
		}
	}

	@Test
	public void decompressesZlibAndH7BlocksOfDataIff() throws IOException {
		// Block 0 is stored as ZLIB and block 1 as H7.
		File file = writeDataIff(dir.newFile("data.iff"), FILES, -1, ZLIB, H7);
		byte[] original = Files.readAllBytes(file.toPath());
		BaseIffFile iff = IffFactory.readIffFile(file, 2010);
		assertTrue(iff.isCompressed());
		// The file is rewritten uncompressed and the original bytes are kept in .bak; reopening
		// the file then shows it uncompressed with every part intact.
		assertTrue(iff.writeDecompressFile());
		assertArrayEquals(original, Files.readAllBytes(new File(file.getPath() + ".bak").toPath()));
		iff = IffFactory.readIffFile(file, 2010);
		assertFalse(iff.isCompressed());
		assertParts(iff, file, FILES);
	}

	@Test
	public void decompressesH7PartsOfIndexCdf() throws IOException {
		// Here the parts in the CDF are compressed, so the .bak is of the CDF, not of the IFF.
		File file = writeIndexIff(dir.newFile("index.iff"), "index.cdf", FILES, true);
		File cdf = new File(dir.getRoot(), "index.cdf");
		byte[] original = Files.readAllBytes(cdf.toPath());
		BaseIffFile iff = IffFactory.readIffFile(file, 2012);
		assertTrue(iff.isCompressed());
		iff.writeDecompressFile();
		assertArrayEquals(original, Files.readAllBytes(new File(cdf.getPath() + ".bak").toPath()));
		iff = IffFactory.readIffFile(file, 2012);
		assertFalse(iff.isCompressed());
		assertParts(iff, cdf, FILES);
	}

	@Test
	public void exportsDataFilePartsPlainAndSplit() throws IOException {
		File out = dir.newFile("out.n2kf");
		BaseIffFile iff = IffFactory.readIffFile(writeDataIff(dir.newFile("data.iff"), FILES, -1), 2012);
		// Exporting data file 1 writes its parts one after the other.
		iff.writeIndexExportFile(out, 1);
		assertArrayEquals(concat(FILES.get(1).parts), Files.readAllBytes(out.toPath()));

		// The 192-byte part becomes three 64-byte chunks stored in reverse order in block 1; the
		// export must put them back in order through the block index.
		List<DataFile> split = Arrays.asList(new DataFile(0x1234, pattern(240, 1), pattern(192, 5)));
		iff = IffFactory.readIffFile(writeDataIff(dir.newFile("split.iff"), split, 1), 2012);
		iff.writeIndexExportFile(out, 0);
		assertArrayEquals(concat(split.get(0).parts), Files.readAllBytes(out.toPath()));
	}

	/**
	 * Grows the array once per part.
	 */
	static byte[] concat(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] part : parts) {
			int at = all.length;
			all = Arrays.copyOf(all, at + part.length);
			System.arraycopy(part, 0, all, at, part.length);
		}
		return all;
	}
}
