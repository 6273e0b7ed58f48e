/*
 * Tests reading, exporting and importing textures held as IFF texture entries or inside a package,
 * in DXT1, DXT5 and 32-bit formats, whole or split into chunks. The blocks helper makes each 4x4
 * block a single RGB565 colour, so assertQuarters can check a decoded image at its four corners.
 * The ints helper writes 32-bit pixels as big-endian ARGB. Exports are checked by byte offset in
 * the written file, and imports by reading the texture again after the import.
 */
package calvevex.filedesc;

import static calvevex.filedesc.IffFileBuilder.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calvevex.util.ByteFileReader;
import calvevex.util.PluginDDS;

public class TextureTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * RGB565 values; decoded they give 0xFFFF0000, 0xFF00FF00, 0xFF0000FF and 0xFFFFFFFF.
	 */
	static final int RED = 0xF800, GREEN = 0x07E0, BLUE = 0x001F, WHITE = 0xFFFF;

	/** one-coloured 4x4 blocks, in block order, then the mips' bytes */
	static byte[] blocks(boolean dxt5, int mipBytes, int... colors) {
		ByteBuffer data = le(colors.length * (dxt5 ? 16 : 8) + mipBytes);
		for (int color : colors) {
			// DXT5's alpha half: both alpha ends 0xFF with all indices zero, so every pixel is
			// opaque.
			if (dxt5)
				data.putShort((short) 0xFFFF).putShort((short) 0).putInt(0);
			// Colour half: colour0 is the colour, colour1 is zero and all indices are zero, so the
			// whole block is colour0; the mipBytes after the blocks stay zero.
			data.putShort((short) color).putShort((short) 0).putInt(0);
		}
		return data.array();
	}

	/** BMP texture pixels, ARGB ints in rows */
	static final int[] PIXELS = { 0xFF102030, 0xFF405060, 0xFF708090, 0xFFA0B0C0, 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004 };

	static byte[] ints(int... values) {
		ByteBuffer data = ByteBuffer.allocate(values.length * 4);
		// allocate gives a big-endian buffer, so each value is written high byte first.
		data.asIntBuffer().put(values);
		return data.array();
	}

	File textureIff() throws IOException {
		// The DXT1 entry's data is four 8-byte blocks plus 16 mip bytes, 48 in all; the DXT5's is
		// four 16-byte blocks plus 32; the third is 4x2 pixels.
		return writeDataIff(dir.newFile("textures.iff"), Arrays.asList(
				new DataFile(TEXTURE, textureHeader("DXT1", 1, 8, 8, 1), blocks(false, 16, RED, GREEN, BLUE, WHITE)),
				new DataFile(TEXTURE, textureHeader("DXT5", 1, 8, 8, 1), blocks(true, 32, BLUE, WHITE, RED, GREEN)),
				new DataFile(TEXTURE, textureHeader("ARGB", 0, 4, 2, 1), ints(PIXELS))), -1);
	}

	/** an 8x4 BMP texture of the pixels base + i, in two 64-byte chunks of a split block */
	File splitBmpIff(int base) throws IOException {
		int[] pixels = new int[32];
		for (int i = 0; i < 32; i++)
			pixels[i] = base + i;
		return writeDataIff(dir.newFile("splitbmp.iff"),
				Arrays.asList(new DataFile(TEXTURE, textureHeader("ARGB", 0, 8, 4, 1), ints(pixels))), 1);
	}

	/**
	 * Corners of a w by w image: top left, top right, bottom left, bottom right.
	 */
	static void assertQuarters(BufferedImage image, int w, int... argb) {
		assertEquals(argb[0], image.getRGB(0, 0));
		assertEquals(argb[1], image.getRGB(w - 1, 0));
		assertEquals(argb[2], image.getRGB(0, w - 1));
		assertEquals(argb[3], image.getRGB(w - 1, w - 1));
	}

	@Test
	public void showsDxt1Dxt5AndBmpTextureFiles() throws IOException {
		BaseIffFile iff = IffFactory.readIffFile(textureIff(), 2012);
		N2kTextureFile dxt1 = iff.readTextureFile(0);
		assertEquals("DXT1", dxt1.getPixelFormat());
		assertEquals(48, dxt1.getDataSize());
		// An 8x8 DXT1 image is two blocks a row, so the four blocks land one on each corner: red,
		// green, blue, white.
		assertQuarters(iff.readN2KTexture(dxt1), 8, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF);
		assertQuarters(iff.readN2KTexture(iff.readTextureFile(1)), 8, 0xFF0000FF, 0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00);
		N2kTextureFile bmp = iff.readTextureFile(2);
		// The 32-bit header format reads back as BMP.
		assertEquals("BMP", bmp.getPixelFormat());
		BufferedImage image = iff.readN2KTexture(bmp);
		assertEquals(PIXELS[1], image.getRGB(1, 0));
		// Rows are four pixels wide, so (2,1) is index 1*4+2 = 6.
		assertEquals(PIXELS[6], image.getRGB(2, 1));
	}

	@Test
	public void showsSplitTexture() throws IOException {
		// 16x16 is four blocks a row, so two rows of R R G G and then two rows of B B W W make
		// each quarter one colour.
		byte[] data = blocks(false, 0, RED, RED, GREEN, GREEN, RED, RED, GREEN, GREEN, BLUE, BLUE, WHITE, WHITE, BLUE, BLUE, WHITE, WHITE);
		File file = writeDataIff(dir.newFile("split.iff"),
				Arrays.asList(new DataFile(TEXTURE, textureHeader("DXT1", 1, 16, 16, 1), data)), 1);
		BaseIffFile iff = IffFactory.readIffFile(file, 2011);
		assertQuarters(iff.readN2KTexture(iff.readTextureFile(0)), 16, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF);
	}

	BaseIffFile packageIff() throws IOException {
		byte[][] parts = packageParts(new Object[][] { { "DXT1", 1, 8, 8 }, { "DXT5", 1, 8, 8 } },
				new byte[][] { blocks(false, 16, RED, RED, RED, RED), blocks(true, 32, GREEN, BLUE, GREEN, BLUE) });
		return IffFactory.readIffFile(writeDataIff(dir.newFile("package.iff"), Arrays.asList(new DataFile(PACKAGE, parts)), -1), 2012);
	}

	@Test
	public void showsPackageTextures() throws IOException {
		BaseIffFile iff = packageIff();
		N2kPackageFile pack = iff.readPackageFile(0);
		assertEquals(2, pack.getTextureNum());
		assertEquals("DXT5", pack.getTextures()[1].getPixelFormat());
		// Blocks green, blue, green, blue give corners green, blue, green, blue.
		assertQuarters(iff.readN2KTexture(pack.getTextures()[1]), 8, 0xFF00FF00, 0xFF0000FF, 0xFF00FF00, 0xFF0000FF);
	}

	@Test
	public void exportsTexturesToDdsBmpAndN2kf() throws IOException {
		BaseIffFile iff = IffFactory.readIffFile(textureIff(), 2012);
		File dds = dir.newFile("out.dds");
		iff.exportTextureFile(dds, iff.readTextureFile(0));
		PluginDDS header = new PluginDDS();
		header.readHeader(dds);
		assertEquals("DXT1", header.getHeader().getPixelFormatStr());
		assertEquals(8, header.getHeader().getDwWidth());
		byte[] written = Files.readAllBytes(dds.toPath());
		// After the 128-byte DDS head, the texture's bytes, mip bytes included, are copied
		// unchanged.
		assertArrayEquals(blocks(false, 16, RED, GREEN, BLUE, WHITE), Arrays.copyOfRange(written, 128, written.length));

		File bmp = dir.newFile("out.bmp");
		iff.exportTextureFile(bmp, iff.readTextureFile(2));
		ByteBuffer out = le(54 + 32).put(Files.readAllBytes(bmp.toPath()));
		assertEquals('B', out.get(0));
		// BMP head fields: width 4 at 18, height 2 at 22, 32 bits a pixel at 28.
		assertEquals(4, out.getInt(18));
		assertEquals(2, out.getInt(22));
		assertEquals(32, out.getShort(28));
		// the pixels from the last to the first
		out.order(java.nio.ByteOrder.BIG_ENDIAN);
		assertEquals(PIXELS[7], out.getInt(54));
		// The last slot, 54 + 7*4 = 82, holds the first pixel.
		assertEquals(PIXELS[0], out.getInt(54 + 28));
		// a split BMP texture's too
		BaseIffFile split = IffFactory.readIffFile(splitBmpIff(0xFF000000), 2012);
		File splitBmp = dir.newFile("split.bmp");
		split.exportTextureFile(splitBmp, split.readTextureFile(0));
		out = ByteBuffer.wrap(Files.readAllBytes(splitBmp.toPath()));
		assertEquals(0xFF000000 + 31, out.getInt(54));
		// The two chunks are reversed as one: byte 54 holds pixel 31, and the last slot holds
		// pixel 0.
		assertEquals(0xFF000000, out.getInt(54 + 31 * 4));

		BaseIffFile pack = packageIff();
		N2kTextureFile texture = pack.readPackageFile(0).getTextures()[0];
		File n2kf = dir.newFile("out.n2kf");
		pack.exportSubFile(texture, n2kf);
		written = Files.readAllBytes(n2kf.toPath());
		// A 0xF0-byte head, then the 48 data bytes; the format string sits at offset 8.
		assertEquals(0xF0 + 48, written.length);
		assertEquals("DXT1", new String(written, 8, 4));
		assertArrayEquals(blocks(false, 16, RED, RED, RED, RED), Arrays.copyOfRange(written, 0xF0, written.length));
	}

	@Test
	public void importsTexturesFromDdsAndBmp() throws IOException {
		File file = textureIff();
		BaseIffFile iff = IffFactory.readIffFile(file, 2010);
		File dds = dir.newFile("in.dds");
		ByteFileReader out = new ByteFileReader(dds, "rw");
		// Header for DXT1, width 8, height 8; its data then replaces texture 0's.
		PluginDDS.writeHeader(out, "DXT1", 8, 8, 3);
		out.write(blocks(false, 16, WHITE, BLUE, GREEN, RED));
		out.close();
		iff.importTextureFile(dds, iff.readTextureFile(0));
		assertQuarters(iff.readN2KTexture(iff.readTextureFile(0)), 8, 0xFFFFFFFF, 0xFF0000FF, 0xFF00FF00, 0xFFFF0000);

		// a BMP's pixels from the last to the first, as the export writes them
		int[] pixels = new int[8];
		// Stored reversed, so texture pixel i gets 0xFF000100 * (i + 1).
		for (int i = 0; i < 8; i++)
			pixels[7 - i] = 0xFF000100 * (i + 1);
		File bmp = dir.newFile("in.bmp");
		Files.write(bmp.toPath(), IffContainerTest.concat(new byte[54], ints(pixels)));
		iff.importTextureFile(bmp, iff.readTextureFile(2));
		BufferedImage image = iff.readN2KTexture(iff.readTextureFile(2));
		// The products wrap in int arithmetic (0xFF000100 * 2 is 0xFE000200), so the expected
		// values set the top byte to 0xFF.
		assertEquals(0xFF000100 * 2 | 0xFF000000, image.getRGB(1, 0));
		// (3,1) is index 7, so the factor is 8.
		assertEquals(0xFF000100 * 8 | 0xFF000000, image.getRGB(3, 1));

		// the same order into a split BMP texture
		BaseIffFile split = IffFactory.readIffFile(splitBmpIff(0), 2012);
		int[] reversed = new int[32];
		for (int i = 0; i < 32; i++)
			reversed[31 - i] = 0xFF000000 + i;
		Files.write(bmp.toPath(), IffContainerTest.concat(new byte[54], ints(reversed)));
		split.importTextureFile(bmp, split.readTextureFile(0));
		image = split.readN2KTexture(split.readTextureFile(0));
		assertEquals(0xFF000000 + 1, image.getRGB(1, 0));
		// (7,3) is index 3*8+7 = 31.
		assertEquals(0xFF000000 + 31, image.getRGB(7, 3));
	}
}
