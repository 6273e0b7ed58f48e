/*
 * Decodes DXT1, DXT3 and DXT5 DDS textures into ARGB images and writes DDS headers. readHeader
 * checks the magic and the 124-byte header size, keeps height, width and FourCC in the shared
 * header field, and leaves the reader at byte 128, where the top mip level starts. convertToImage
 * reads only that level's bytes and decodes them one 4x4 block at a time. The header must be set
 * by readHeader or setHeader before either convertToImage overload is called. writeHeader is
 * static and uses no instance state.
 */
package calvevex.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * DDS textures: the 128-byte header and the DXT1, DXT3 and DXT5 block formats.
 */
public class PluginDDS {

	/**
	 * 4 magic bytes plus the 124-byte header structure; the top-level pixel data starts at this
	 * offset.
	 */
	public static final int HEADER_SIZE = 128;

	/**
	 * Null until readHeader or setHeader runs; convertToImage and topLevelSize read it.
	 */
	private DDSHEADER header;

	public class DDSHEADER {
		private int dwWidth;
		private int dwHeight;
		private String pixelFormatStr;

		public int getDwWidth() {
			return dwWidth;
		}

		public void setDwWidth(int dwWidth) {
			this.dwWidth = dwWidth;
		}

		public int getDwHeight() {
			return dwHeight;
		}

		public void setDwHeight(int dwHeight) {
			this.dwHeight = dwHeight;
		}

		public String getPixelFormatStr() {
			return pixelFormatStr;
		}

		public void setPixelFormatStr(String pixelFormatStr) {
			this.pixelFormatStr = pixelFormatStr;
		}
	}

	public DDSHEADER createNewHeander() {
		return new DDSHEADER();
	}

	public DDSHEADER getHeader() {
		return header;
	}

	public void setHeader(DDSHEADER header) {
		this.header = header;
	}

	/** reads the header of a .dds file */
	public void readHeader(File file) throws IOException {
		// The reader is always closed, but the parsed header stays in this instance.
		ByteFileReader reader = new ByteFileReader(file, "r");
		try {
			readHeader(reader);
		} finally {
			reader.close();
		}
	}

	private void readHeader(ByteFileReader reader) throws IOException {
		// Right after the magic, the header's own size field must be 124.
		if (!"DDS ".equals(reader.readBytesAsString(4)) || reader.read4BytesAsInt() != 124)
			throw new IOException("Not a DDS File");
		header = createNewHeander();
		// Skips the flags field; in DDS the height comes before the width.
		reader.skipBytes(4);
		header.setDwHeight(reader.read4BytesAsInt());
		header.setDwWidth(reader.read4BytesAsInt());
		// Offset 84 is the FourCC of the pixel format structure, which starts at 76.
		reader.seek(84);
		header.setPixelFormatStr(reader.readBytesAsString(4));
		// Leaves the reader where the pixel data starts, so convertToImage(reader) can follow
		// directly.
		reader.seek(HEADER_SIZE);
	}

	/** reads a .dds file into an image */
	public BufferedImage readDDSFile(File file) throws IOException {
		ByteFileReader reader = new ByteFileReader(file, "r");
		try {
			readHeader(reader);
			return convertToImage(reader);
		} finally {
			reader.close();
		}
	}

	/** decodes the top mip level from the reader's current position */
	public BufferedImage convertToImage(ByteFileReader reader) throws IOException {
		// Only the top level is read; e.g. a 256x256 DXT1 texture gives 64*64 blocks of 8 bytes,
		// 32768 bytes, and any mip levels after it stay unread.
		byte[] data = new byte[topLevelSize()];
		reader.readFully(data);
		return convertToImage(ByteBuffer.wrap(data));
	}

	/** decodes the top mip level from the buffer's current position */
	public BufferedImage convertToImage(ByteBuffer buffer) throws IOException {
		String format = header.getPixelFormatStr();
		int width = header.getDwWidth();
		int height = header.getDwHeight();
		if (!"DXT1".equals(format) && !"DXT3".equals(format) && !"DXT5".equals(format))
			throw new IOException("UnSupport DDS Pixel Format: " + format);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] alpha = new int[16];
		int[] pixels = new int[16];
		// Blocks come in row-major order; DXT3 and DXT5 blocks have 8 alpha bytes before the 8
		// color bytes.
		for (int by = 0; by < height; by += 4) {
			for (int bx = 0; bx < width; bx += 4) {
				if ("DXT3".equals(format)) {
					// DXT3 gives each pixel 4 bits of alpha, pixel 0 in the lowest nibble;
					// multiplying by 17 maps 0..15 to 0..255 (15 * 17 = 255).
					long bits = BufferUtil.readBytesAsLong(buffer, 8);
					for (int i = 0; i < 16; i++)
						alpha[i] = (int) (bits >>> (4 * i) & 0xF) * 17;
				} else if ("DXT5".equals(format)) {
					readInterpolatedAlpha(buffer, alpha);
				}
				readColorBlock(buffer, pixels, "DXT1".equals(format));
				for (int i = 0; i < 16; i++) {
					// i & 3 is the column and i >> 2 the row within the block. Pixels past the
					// edge are still decoded but skipped; with width 6, block bx = 4 with i = 2
					// gives x = 6, which is skipped.
					int x = bx + (i & 3);
					int y = by + (i >> 2);
					if (x >= width || y >= height)
						continue;
					int argb = pixels[i];
					// DXT1 keeps each color's own alpha (opaque, or 0 for the transparent entry);
					// DXT3 and DXT5 replace it with the decoded alpha.
					if (!"DXT1".equals(format))
						argb = (argb & 0xFFFFFF) | (alpha[i] << 24);
					image.setRGB(x, y, argb);
				}
			}
		}
		return image;
	}

	private int topLevelSize() {
		// Rounds up to whole blocks, at least one each way: 6x2 gives 2 * 1 = 2 blocks, so 16
		// bytes for DXT1 and 32 for the other formats.
		int blocks = Math.max(1, (header.getDwWidth() + 3) / 4) * Math.max(1, (header.getDwHeight() + 3) / 4);
		return "DXT1".equals(header.getPixelFormatStr()) ? blocks * 8 : blocks * 16;
	}

	/**
	 * Two endpoints, then 48 bits of 3-bit indexes. With a0 > a1 the table has six interpolated
	 * values; otherwise it has four, plus 0 and 255. For a0 = 255 and a1 = 0, table[2] = (6*255 +
	 * 0) / 7 = 218.
	 */
	private static void readInterpolatedAlpha(ByteBuffer buffer, int[] alpha) {
		int a0 = buffer.get() & 0xFF;
		int a1 = buffer.get() & 0xFF;
		long bits = BufferUtil.readBytesAsLong(buffer, 6);
		int[] table = new int[8];
		table[0] = a0;
		table[1] = a1;
		if (a0 > a1) {
			for (int i = 1; i < 7; i++)
				table[i + 1] = ((7 - i) * a0 + i * a1) / 7;
		} else {
			for (int i = 1; i < 5; i++)
				table[i + 1] = ((5 - i) * a0 + i * a1) / 5;
			table[6] = 0;
			table[7] = 255;
		}
		for (int i = 0; i < 16; i++)
			alpha[i] = table[(int) (bits >>> (3 * i) & 7)];
	}

	private static void readColorBlock(ByteBuffer buffer, int[] pixels, boolean dxt1) {
		int c0 = BufferUtil.readBytesAsInt(buffer, 2);
		int c1 = BufferUtil.readBytesAsInt(buffer, 2);
		long bits = BufferUtil.readBytesAsLong(buffer, 4);
		int[] rgb0 = rgb565(c0);
		int[] rgb1 = rgb565(c1);
		int[] colors = new int[4];
		colors[0] = argb(rgb0[0], rgb0[1], rgb0[2]);
		colors[1] = argb(rgb1[0], rgb1[1], rgb1[2]);
		// DXT3 and DXT5 always use four colors. DXT1 uses four only when c0 > c1; otherwise it
		// uses three, with colors[3] = 0 as transparent black.
		if (c0 > c1 || !dxt1) {
			colors[2] = argb((2 * rgb0[0] + rgb1[0]) / 3, (2 * rgb0[1] + rgb1[1]) / 3, (2 * rgb0[2] + rgb1[2]) / 3);
			colors[3] = argb((rgb0[0] + 2 * rgb1[0]) / 3, (rgb0[1] + 2 * rgb1[1]) / 3, (rgb0[2] + 2 * rgb1[2]) / 3);
		} else {
			colors[2] = argb((rgb0[0] + rgb1[0]) / 2, (rgb0[1] + rgb1[1]) / 2, (rgb0[2] + rgb1[2]) / 2);
			colors[3] = 0;
		}
		for (int i = 0; i < 16; i++)
			pixels[i] = colors[(int) (bits >>> (2 * i) & 3)];
	}

	/**
	 * Widens 5 and 6 bits to 8 by repeating the top bits: r = 31 gives 248 | 7 = 255, r = 16 gives
	 * 128 | 4 = 132.
	 */
	private static int[] rgb565(int c) {
		int r = c >> 11 & 0x1F;
		int g = c >> 5 & 0x3F;
		int b = c & 0x1F;
		return new int[] { r << 3 | r >> 2, g << 2 | g >> 4, b << 3 | b >> 2 };
	}

	private static int argb(int r, int g, int b) {
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	/** writes the standard 128-byte DDS header of a DXT texture */
	public static void writeHeader(ByteFileReader out, String pixelFormat, int width, int height, int mipCount)
			throws IOException {
		int blockSize = "DXT1".equals(pixelFormat) ? 8 : 16;
		// The byte size of the top level, computed the same way as topLevelSize.
		int linearSize = Math.max(1, (width + 3) / 4) * Math.max(1, (height + 3) / 4) * blockSize;
		// pixelFormat needs at least 4 bytes, because exactly 4 are written as the FourCC below.
		out.write("DDS ".getBytes());
		out.writeIntLittleEndian(124);
		// DDSD_CAPS | HEIGHT | WIDTH | PIXELFORMAT | MIPMAPCOUNT | LINEARSIZE
		out.writeIntLittleEndian(0x1 | 0x2 | 0x4 | 0x1000 | 0x20000 | 0x80000);
		out.writeIntLittleEndian(height);
		out.writeIntLittleEndian(width);
		out.writeIntLittleEndian(linearSize);
		// Depth is 0, and the 44 bytes after the mip count are the eleven reserved fields.
		out.writeIntLittleEndian(0);
		out.writeIntLittleEndian(mipCount);
		out.write(new byte[44]);
		// pixel format: size, DDPF_FOURCC, fourCC, no bit count or masks
		out.writeIntLittleEndian(32);
		out.writeIntLittleEndian(0x4);
		out.write(pixelFormat.getBytes(), 0, 4);
		// Bit count and the four masks are zero for a FourCC format.
		out.write(new byte[20]);
		// DDSCAPS_TEXTURE, with COMPLEX | MIPMAP where there are mips
		out.writeIntLittleEndian(mipCount > 1 ? 0x1000 | 0x8 | 0x400000 : 0x1000);
		// caps2, caps3, caps4 and the reserved field bring the total to 4 + 124 = 128 bytes.
		out.write(new byte[16]);
	}
}
