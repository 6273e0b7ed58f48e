/*
 * Writes one texture from the container out as a standalone BMP or DDS file. The source is opened
 * on file or cdfFile depending on fileType. Pixel bytes come either from one run at dataStart or,
 * for split textures, from the blocks of the texture's DataBlockIndex joined in reverse index
 * order. BMP output gets a hand-built header and the pixels in reversed order; DDS output gets a
 * header from PluginDDS followed by the raw data.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import calvevex.util.ByteFileReader;
import calvevex.util.PluginDDS;

public class N2kTextureExporter {

	protected BaseIffFile iff;
	protected long fileType;
	protected File file, cdfFile;

	protected N2kTextureExporter(BaseIffFile iff) {
		this.iff = iff;
		this.fileType = iff.fileType;
		this.file = iff.file;
		this.cdfFile = iff.cdfFile;
	}
	
	public void exportTextureFile(File outfile, N2kTextureFile textureFile) throws IOException {
		ByteFileReader fr = null;
		if (fileType == 4282118036L) {
			fr = new ByteFileReader(file,"r");
		} else if (fileType == 4036513840L) {
			fr = new ByteFileReader(cdfFile,"r");
		}
		try (ByteFileReader fw = new ByteFileReader(outfile,"rw")) {

			if ("BMP".equals(textureFile.getPixelFormat())) {
				// For 256x128 this gives 131072+56 = 131128 as the declared file size and 131074
				// as the pixel data size; only width*height ints are written after the 54-byte
				// header.
				int totalSize = textureFile.width*textureFile.height*4 + 54 + 2;
				int pixelDataSize = totalSize-54;
				fw.write("BM".getBytes(), 0, 2);//write "BM" magic code
				// Sizes pass through Integer.reverseBytes and the constant fields below are given
				// already swapped, so all header values share one byte order.
				fw.writeInt(Integer.reverseBytes(totalSize) );//write total Size of BMP
				fw.writeInt(0); //write unused Zero
				fw.writeInt(0x3600_0000); //write offset pixel data
				fw.writeInt(0x2800_0000); //write header info size
				fw.writeInt(Integer.reverseBytes(textureFile.width));//write image width
				fw.writeInt(Integer.reverseBytes(textureFile.height));//write image height
				fw.writeInt(0x0100_2000); //write planes and bit count
				fw.writeInt(0x0000_0000); //write compression
				fw.writeInt(Integer.reverseBytes(pixelDataSize)); //write pixel data size
				fw.writeInt(0x120B_0000); //write horizontal resolution
				fw.writeInt(0x120B_0000); //write vertical resolution
				fw.writeInt(0x0000_0000); //write colors used
				fw.writeInt(0x0000_0000); //write important colors
			
				IntBuffer intPixelData;
				if (textureFile.indexType <= 0) {
					ByteBuffer pixelData = ByteBuffer.allocate(pixelDataSize);
					fr.seek(textureFile.dataStart);
					fr.read(pixelData.array());
					intPixelData = pixelData.asIntBuffer();
				} else {
					DataBlockIndex idx = textureFile.index;
					int bCount = idx.getCount();
					long dataCount = 0x0;
					for (int i=0; i<bCount; i++) {
						dataCount += idx.getSize(i);
					}
					ByteBuffer totalPixelData = ByteBuffer.allocate((int)dataCount);
					int currentCount = 0x0;
					// Blocks are copied from the last index to the first, each appended after the
					// bytes already read.
					for (int b=bCount-1; b>=0; b--) {
						long blockStart = idx.getAddress(b);
						long tmpS = idx.getSize(b);
						fr.seek(blockStart);
						fr.read(totalPixelData.array(), currentCount, (int)tmpS);
						currentCount += (int)tmpS;
					}
					intPixelData = totalPixelData.asIntBuffer();
				}
				// Position width*height-y-1 makes the output run from the last stored pixel back
				// to the first.
				for (int y=0; y<textureFile.width*textureFile.height; y++) {
					intPixelData.position(textureFile.width*textureFile.height-y-1);
					fw.writeInt(intPixelData.get());
				}
				fw.setLength(fw.getFilePointer());//change the file length to actual write length
			} else {
				PluginDDS.writeHeader(fw, textureFile.pixelFormat, textureFile.width, textureFile.height, textureFile.mip);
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
					fw.write(totalPixelData.array());
				} else {
					// Unsplit DDS data is exactly the dataSize computed from the header's mip
					// chain.
					ByteBuffer pixelData = ByteBuffer.allocate((int)textureFile.dataSize);
					fr.seek(textureFile.dataStart);
					fr.read(pixelData.array());
					fw.write(pixelData.array());
				}
				fw.setLength(fw.getFilePointer());//change the file length to actual write length
			}
		} finally {
			fr.close();
		}
	}

}
