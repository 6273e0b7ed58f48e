/*
 * Writes a BMP or DDS file back into a texture's location in the container, opening the target
 * read-write on file or cdfFile by fileType. The pixel bytes after the import file's header are
 * capped at both the expected size and what the file holds. They are then written either at
 * dataStart or across the split blocks in reverse index order, with each block clipped to the
 * bytes still left.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import calvevex.util.ByteFileReader;
import calvevex.util.PluginDDS;

public class N2kTextureImporter {
	
	protected BaseIffFile iff;
	protected long fileType;
	protected File file, cdfFile;

	protected N2kTextureImporter(BaseIffFile iff) {
		this.iff = iff;
		this.fileType = iff.fileType;
		this.file = iff.file;
		this.cdfFile = iff.cdfFile;
	}
	
	public void importTextureFile(File impfile, N2kTextureFile textureFile) throws IOException {
		ByteFileReader fw = null;//iff file to write into
		if (fileType == 4282118036L) {
			fw = new ByteFileReader(file,"rw");//import to the iff file
		} else if (fileType == 4036513840L) {
			fw = new ByteFileReader(cdfFile,"rw");//import to the iff file
		}
		try (ByteFileReader fr = new ByteFileReader(impfile,"r")) {//import file

			if ("BMP".equals(textureFile.pixelFormat)) {
				int totalSize = textureFile.width*textureFile.height*4;
				fr.seek(54);
				// A short file shrinks the copy: a 4x2 texture expects 32 bytes, but a 74-byte
				// file yields 20.
				if (totalSize > fr.length()-54) {
					totalSize = (int)(fr.length() - 54);
				}
				ByteBuffer pixelData = ByteBuffer.allocate(totalSize);
				fr.read(pixelData.array());
				if (textureFile.indexType <= 0) {
					fw.seek(textureFile.dataStart);
					IntBuffer intPixelData = pixelData.asIntBuffer();
					// Ints are written from last to first, the same reversed order the exporter
					// writes.
					for (int y=0; y<totalSize/4; y++) {
						intPixelData.position(intPixelData.capacity()-y-1);
						fw.writeInt(intPixelData.get());
					}
				} else {
					DataBlockIndex idx = textureFile.index;
					int bCount = idx.getCount();
					int currentCount = 0x0;
					long imgRemain = totalSize;
					IntBuffer intPixelData = pixelData.asIntBuffer();
					for (int b=bCount-1; b>=0; b--) {
						long blockStart = idx.getAddress(b);
						long tmpS = idx.getSize(b);
						if (tmpS > imgRemain) {
							tmpS = imgRemain;
						}
						fw.seek(blockStart);
						// Ints are taken from the end. With 10 ints, and blocks of 16 bytes at
						// index 1 and 32 at index 0, block 1 gets ints 9 to 6, and block 0 is
						// clipped to 24 bytes and gets ints 5 to 0.
						for (int y=currentCount/4; y<(currentCount+tmpS)/4; y++) {
							fw.writeInt(intPixelData.get(intPixelData.capacity()-y-1));
						}
						currentCount += (int)tmpS;
						imgRemain -= tmpS;
					}
				}
			} else {
				int totalSize = (int) textureFile.dataSize;
				fr.seek(PluginDDS.HEADER_SIZE);
				if (totalSize > fr.length()-PluginDDS.HEADER_SIZE) {
					totalSize = (int)(fr.length() - PluginDDS.HEADER_SIZE);
				}
				ByteBuffer pixelData = ByteBuffer.allocate(totalSize);
				fr.read(pixelData.array());
				if (textureFile.indexType > 0) {
					DataBlockIndex idx = textureFile.index;
					int bCount = idx.getCount();
					int currentCount = 0x0;
					long imgRemain = totalSize;
					for (int b=bCount-1; b>=0; b--) {
						long blockStart = idx.getAddress(b);
						long tmpS = idx.getSize(b);
						if (tmpS > imgRemain) {
							tmpS = imgRemain;
						}
						fw.seek(blockStart);
						fw.write(pixelData.array(), currentCount, (int)tmpS);
						currentCount += (int)tmpS;
						imgRemain -= tmpS;
					}
				} else {
					fw.seek(textureFile.dataStart);
					fw.write(pixelData.array());
				}
			}
	
		} finally {
			fw.close();
		}
		
	}

}
