/*
 * Reads a single texture's header from the container and decodes its pixels into a BufferedImage.
 * readTextureFile parses the header at the entry's first part into an N2kTextureFile with format,
 * size, mip count and data location. readN2KTexture takes that object and decodes BMP data itself,
 * or passes other formats to readDdsTexture, which uses PluginDDS. Each method opens its own
 * reader on file or cdfFile, chosen by fileType, and closes it in finally.
 */
package calvevex.filedesc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import calvevex.util.ByteFileReader;
import calvevex.util.PluginDDS;

public class N2kTextureReader {

	protected BaseIffFile iff;
	protected long fileType;
	protected File file, cdfFile;

	protected N2kTextureReader(BaseIffFile iff) {
		this.iff = iff;
		this.fileType = iff.fileType;
		this.file = iff.file;
		this.cdfFile = iff.cdfFile;
	}
	
	public N2kTextureFile readTextureFile(int index) throws IOException {
		N2kTextureFile textureFile = new N2kTextureFile();
		ByteFileReader fr = null;
		IffDataFile dataFile = iff.dataFiles[index];
		if (fileType == 4282118036L) {
			fr = new ByteFileReader(file,"r");
		} else if (fileType == 4036513840L) {
			fr = new ByteFileReader(cdfFile,"r");
		}
		try {
			// The header uses the same layout as a package texture record: serial, 4-byte format,
			// flag at +0x67, 2-byte width and height, and the data offset at +0x74.
			fr.seek(dataFile.partAddr[0]);
			textureFile.headerStart = fr.getFilePointer();
			textureFile.serial = fr.readLong();
			byte[] formatBytes = new byte[4];
			fr.read(formatBytes);
			textureFile.pixelFormat = new String(formatBytes);
			if (formatBytes[0] == 0x44 && formatBytes[1] == 0x58 && formatBytes[2] == 0x54) {
				textureFile.fileType = "dds";
			} else {
				textureFile.bmpFlag = formatBytes[0];
				textureFile.pixelFormat = "BMP";
				textureFile.fileType = "bmp";
			}

			fr.skipBytes(0x5B);
			textureFile.flag = (short) fr.readBytesAsInt(1);
			textureFile.width = fr.readBytesAsInt(2);
			textureFile.height = fr.readBytesAsInt(2);
			fr.skipBytes(0x08);//skipped 8Bytes
			// +0x74 is the offset field's own position, so single-part offsets are self-relative;
			// multi-part entries measure from the second part's address instead.
			long dataPartOffset = iff.dataFiles[index].partAddr[0] + 0x74;//default when the file has a single part
			if (iff.dataFiles[index].partNum > 1) {
				dataPartOffset = iff.dataFiles[index].partAddr[1];
			}
			if (dataFile.splitFlag > 0) {
				textureFile.indexType = dataFile.splitFlag;
				textureFile.index = dataFile.partTable;//split data block needs a new Start Address list
			} else {
				textureFile.dataStart = dataPartOffset + fr.read4Bytes() -1;
			}
			// Same mip sum as for package textures: a non-DXT1 128x128 with the default 8 levels
			// gives 16384, 4096, 1024, 256, 64 and three levels clamped to 16, 21872 bytes.
			long currentDataSize = textureFile.width*textureFile.height;
			long maxLimit = 0x10;
			if ("DXT1".equals(textureFile.pixelFormat)) {
				currentDataSize /= 2;
				maxLimit  =0x08;
			}
			long mipSize = currentDataSize;
			int max_mip = 0x8;
		
			if (textureFile.flag == 0x05) {
				max_mip = 0xA;
			} else if (textureFile.flag == 0x03) {
				max_mip = 0x7;
			} else if (textureFile.flag == 0x01) {
				max_mip = 0x3;
			} 
			textureFile.mip = max_mip;//number of mip
			for (int i = 0x02; i<=max_mip; i++) {
				mipSize /= 4;
				if (mipSize < maxLimit) {
					mipSize = maxLimit;
				}
				currentDataSize+=mipSize;
			}
			textureFile.dataSize = currentDataSize;
		} finally {
			fr.close();
		}
		return textureFile;
	}

	
	public BufferedImage readN2KTexture(N2kTextureFile textureFile) throws IOException {
		if ("BMP".equals(textureFile.getPixelFormat())) {
			ByteFileReader fr = null;
			if (fileType == 4282118036L) {
				fr = new ByteFileReader(file,"r");
			} else if (fileType == 4036513840L) {
				fr = new ByteFileReader(cdfFile,"r");
			}
			try {
				// Pixels are read row by row from the top left. ByteBuffer's default big-endian
				// order makes the first byte of each int its high byte, which setRGB drops for
				// TYPE_INT_RGB.
				BufferedImage img = new BufferedImage(textureFile.width, textureFile.height, BufferedImage.TYPE_INT_RGB);
				if (textureFile.indexType <= 0) {
					ByteBuffer buffer = ByteBuffer.allocate(img.getWidth()*img.getHeight()*4);
					fr.seek(textureFile.dataStart);
					fr.read(buffer.array());
					IntBuffer intpixel = buffer.asIntBuffer();
					for (int y=0; y<img.getHeight(); y++) {
						for (int x=0; x<img.getWidth(); x++) {
							img.setRGB(x, y, intpixel.get());
						}
					}
					return img;
				} else {
					DataBlockIndex idx = textureFile.index;
					int bCount = idx.getCount();
					int dataCount = 0x0;
					for (int i=bCount-1; i>=0; i--) {
						dataCount += idx.getSize(i);
					}
					ByteBuffer totalPixelData = ByteBuffer.allocate(dataCount);
					int currentCount = 0x0;
					// Split data is rebuilt by joining blocks from the last index to the first
					// before the pixels are read.
					for (int b=bCount-1; b>=0; b--) {
						long blockStart = idx.getAddress(b);
						long tmpS = idx.getSize(b);
						fr.seek(blockStart);
						fr.read(totalPixelData.array(), currentCount, (int)tmpS);
						currentCount += (int)tmpS;
					
					}
					IntBuffer intpixel = totalPixelData.asIntBuffer();
					for (int y=0; y<img.getHeight(); y++) {
						for (int x=0; x<img.getWidth(); x++) {
							img.setRGB(x, y, intpixel.get());
						}
					}
					return img;
				}
			} finally {
				fr.close();
			}
		} else {
			return readDdsTexture(textureFile);
		}
	}


	private BufferedImage readDdsTexture(N2kTextureFile textureFile) throws IOException {
		PluginDDS dds = new PluginDDS();
		// The DDS header gets only the parsed width, height and format, so decoding depends on
		// those fields being right.
		PluginDDS.DDSHEADER header = dds.createNewHeander();
		header.setDwWidth(textureFile.getWidth());
		header.setDwHeight(textureFile.getHeight());
		header.setPixelFormatStr(textureFile.getPixelFormat());
		dds.setHeader(header);
		
		ByteFileReader fr = null;
		if (fileType == 4282118036L) {
			fr = new ByteFileReader(file,"r");
		} else if (fileType == 4036513840L) {
			fr = new ByteFileReader(cdfFile,"r");
		}
		BufferedImage img = null;
		try {
			if (textureFile.indexType > 0) {
				DataBlockIndex idx = textureFile.index;
				int bCount = idx.getCount();
				long dataCount = 0x0;
				for (int i=0; i<bCount; i++) {
					dataCount += idx.getSize(i);
				}
				ByteBuffer totalPixelData = ByteBuffer.allocate((int)dataCount);
				int currentCount = 0x0;
				for (int b=bCount-1; b>=0; b--) {
					long blockStart = idx.getAddress(b);
					long tmpS = idx.getSize(b);
					fr.seek(blockStart);
					fr.read(totalPixelData.array(), currentCount, (int)tmpS);
					currentCount += (int)tmpS;			
				}
				totalPixelData.rewind();
				img = dds.convertToImage(totalPixelData);
			} else {
				fr.seek(textureFile.dataStart);
				// Unsplit data is decoded straight from the reader positioned at dataStart.
				img = dds.convertToImage(fr);
			}
		} finally {
			fr.close();
		}
		return img;
	}

}
