/*
 * Parses a package-type data file into an N2kPackageFile that holds texture headers and 3D model
 * part descriptors. readPackageFile validates the entry and reads the package header from part 0.
 * It uses part 1's address as the data base, then passes one open reader to readTextures and then
 * readModels, and each seeks to a table taken from the header. Offsets in the file are either
 * relative to the field holding them or relative to the data base, and both forms subtract one.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;

import calvevex.util.ByteFileReader;

public class N2kPackageFileReader {

	protected BaseIffFile iff;
	protected long fileType;
	protected File file, cdfFile;

	protected N2kPackageFileReader(BaseIffFile iff) {
		this.iff = iff;
		this.fileType = iff.fileType;
		this.file = iff.file;
		this.cdfFile = iff.cdfFile;
	}
	
	/**
	 * Throws IOException for an entry that is not TYPE_PACKAGE or has fewer than two parts, since
	 * both the header address and the data base are needed; the reader is opened on file and
	 * closed when parsing ends.
	 */
	public N2kPackageFile readPackageFile(int index) throws IOException {
		if (BaseIffFile.TYPE_PACKAGE != iff.dataFiles[index].fileType) {
			throw new IOException("This File is Not a valid N2k PackageFile");
		}
		IffDataFile dataFile = iff.dataFiles[index];
		if (dataFile.partNum <= 1) {
			throw new IOException("This N2k PackageFile is Not Support");
		}
		N2kPackageFile packageFile = new N2kPackageFile();

		try (ByteFileReader fr = new ByteFileReader(file,"r")) {
			long headerAddr = dataFile.partAddr[0];
			long dataBase = dataFile.partAddr[1];

			// Header layout as read: an 8-byte data offset, then 0x18 skipped bytes, the texture
			// count at +0x20, a self-relative texture table offset at +0x24, three flag ints at
			// +0x28 to +0x30, and 16 ignored bytes. The model count follows at +0x44, also kept as
			// extraOffset, then a self-relative model index offset at +0x48.
			fr.seek(headerAddr);
			packageFile.dataOffset = fr.readLong();
			fr.skipBytes(0x18);
			packageFile.textureNum = fr.read4BytesAsInt();
			// The file pointer is taken before the int is read, so the target is the field's own
			// position plus its value minus one; a field at 0x124 holding 0x21 points to 0x144.
			packageFile.textureOffset = fr.getFilePointer() + fr.read4BytesAsInt() -1;
			packageFile.flagsD = fr.read4BytesAsInt();
			packageFile.flagsE = fr.read4BytesAsInt();
			packageFile.flagsF = fr.read4BytesAsInt();
			fr.read4BytesAsInt();
			fr.read4Bytes();
			fr.read4BytesAsInt();
			fr.read4Bytes();
			packageFile.extraOffset = fr.getFilePointer();
			packageFile.modelNum = fr.read4BytesAsInt();
			packageFile.indexOffset = fr.getFilePointer() + fr.read4BytesAsInt() -1;
			fr.read4BytesAsInt();
			fr.read4BytesAsInt();

			readTextures(fr, dataFile, packageFile, dataBase);
			readModels(fr, packageFile, dataBase);
		}

		return packageFile;
	}
	
	private static void readTextures(ByteFileReader fr, IffDataFile dataFile, N2kPackageFile packageFile, long dataBase) throws IOException {	
		fr.seek(packageFile.textureOffset);
		packageFile.textures = new N2kTextureFile[packageFile.textureNum];
		long offset = fr.getFilePointer();
		for (int i=0; i<packageFile.textureNum; i++) {
			// Texture headers are 240-byte records from textureOffset, each sought directly so
			// skipped fields never shift the next record.
			fr.seek(offset + i*N2kTextureFile.headerSize);
			N2kTextureFile textureFile = new N2kTextureFile();
			textureFile.headerStart = fr.getFilePointer();
			textureFile.serial = fr.readLong();
			byte[] formatBytes = new byte[4];
			fr.read(formatBytes);
			textureFile.pixelFormat = new String(formatBytes);
			// A matching three-byte prefix keeps the 4-byte format string and marks the texture as
			// DDS; anything else is renamed BMP, with the first byte kept in bmpFlag.
			if (formatBytes[0] == 0x44 && formatBytes[1] == 0x58 && formatBytes[2] == 0x54) {
				textureFile.fileType = "dds";
			} else {
				textureFile.bmpFlag = formatBytes[0];
				textureFile.pixelFormat = "BMP";
				textureFile.fileType = "bmp";
			}
			// After the 12 bytes of serial and format, this skip lands on the one-byte flag at
			// +0x67, followed by 2-byte width and height, 8 skipped bytes and the data offset at
			// +0x74.
			fr.skipBytes(0x5B);
			textureFile.flag = (short) fr.readBytesAsInt(1);
			textureFile.width = fr.readBytesAsInt(2);
			textureFile.height = fr.readBytesAsInt(2);
			if ("BMP".equals(textureFile.pixelFormat)) {
				if (textureFile.bmpFlag == '2') {
					textureFile.width = 512;
					textureFile.height = 128;
				}
				if (textureFile.bmpFlag == 'Q') {
					textureFile.width = 256;
					textureFile.height = 128;
				}
			}
			fr.skipBytes(0x8);
			// Split entries take the data file's block table instead, so dataStart is left unset
			// and the offset field is not read.
			if (dataFile.splitFlag > 0) {
				textureFile.indexType = dataFile.splitFlag;
				textureFile.index = dataFile.partTable;
			} else {
				textureFile.dataStart = dataBase + fr.read4Bytes() -1;
			}
			// dataSize is the base level plus max_mip-1 quarter-sized levels, each clamped to
			// maxLimit. DXT1 at 256x256 with flag 5 gives 32768 plus 8192, 2048, 512, 128, 32 and
			// four clamped 8s, 43712 in all.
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
			for (int imip = 0x02; imip<=max_mip; imip++) {
				mipSize /= 4;
				if (mipSize < maxLimit) {
					mipSize = maxLimit;
				}
				currentDataSize+=mipSize;
			}
			textureFile.dataSize = currentDataSize;
			packageFile.textures[i] = textureFile;
		}
	}
	
	private static void readModels(ByteFileReader fr, N2kPackageFile packageFile, long dataBase) throws IOException {
		fr.seek(packageFile.indexOffset);
		long offset = fr.getFilePointer();
		packageFile.models = new N2k3DModelPart[packageFile.modelNum];
		for (int i=0; i<packageFile.modelNum; i++) {
			// Model records are 0xE0 bytes apart from indexOffset; the child table and vertex info
			// are visited by seeking, so the next record is found by seeking again from offset.
			fr.seek(offset + i*0xE0);
			N2k3DModelPart modelPart = new N2k3DModelPart();
			modelPart.packageFlagsD = packageFile.flagsD;
			modelPart.packageFlagsF = packageFile.flagsF;
			modelPart.packageFlagsE = packageFile.flagsE;
			modelPart.modelIndex = i;
			fr.skipBytes(0xC);
			int uvnStride = fr.read4BytesAsInt();
			int childPartSize = 0x30;
			switch(uvnStride) {
				case 0x10:
					childPartSize = 0x40;
					break;
				case 0x11:
					childPartSize = 0x40;
					break;
				default:
					break;
			}			
			modelPart.uvnStride = uvnStride;
			modelPart.childPartSize = childPartSize;
			// From +0x10 this skips to the child count at +0x7C, then reads self-relative child
			// table, data-base-relative face data and self-relative vertex info offsets.
			fr.skipBytes(0x6C);
			int childCount = fr.read4BytesAsInt();
			modelPart.childNum = childCount;
			long childTableAddr = fr.getFilePointer() + fr.read4Bytes() -1;
			modelPart.childTableAddr = childTableAddr;
			modelPart.faceDataStart = dataBase + fr.read4Bytes() -1;
			long vertexInfoAddr = fr.getFilePointer() + fr.read4Bytes() -1;
			modelPart.vertexInfoAddr = vertexInfoAddr;
			fr.skipBytes(0x1C);
			int bufferCount = fr.read4BytesAsInt();
			// A zero at +0xA8 means the buffer count sits 0x28 bytes further on, which also moves
			// the material offset that follows it.
			if (bufferCount == 0) {
				fr.skipBytes(0x28);
				bufferCount = fr.read4BytesAsInt();
			}
			modelPart.bufferCount = bufferCount;
			modelPart.materialAddr = dataBase + fr.read4Bytes() -1;

			fr.seek(childTableAddr);
			modelPart.childParts = new N2k3DChildModelPart[childCount];
			// Each child reads 0x1C bytes and skips the rest of its childPartSize record (0x40 for
			// uvnStride 0x10 or 0x11, else 0x30). faceDataSize ends as the largest
			// indexStart+indexCount, so children (0,300) and (300,120) give 420.
			for (int ichild=0; ichild<childCount; ichild++) {
				fr.skipBytes(0x4);
				N2k3DChildModelPart childModelPart = new N2k3DChildModelPart();
				childModelPart.indexStart = fr.read4BytesAsInt();
				childModelPart.indexCount = fr.read4BytesAsInt();
				childModelPart.coordsStride = fr.read4BytesAsInt();
				fr.skipBytes(0x4);
				childModelPart.vertStart = fr.read4BytesAsInt();
				childModelPart.vertNum = fr.read4BytesAsInt();
				fr.skipBytes(childPartSize - 0x1C);
				modelPart.childParts[ichild] = childModelPart;
				modelPart.faceDataSize = Math.max(modelPart.faceDataSize, childModelPart.indexStart + childModelPart.indexCount);
			}
			
			fr.seek(vertexInfoAddr);
			fr.skipBytes(0x4);
			// The stored chunk count is one less than the real count; a zero vertex count is
			// replaced by the next int, which shifts every later field of this block by four
			// bytes.
			modelPart.dataChunkCount = fr.read4BytesAsInt() + 1;
			modelPart.vertexNum = fr.read4BytesAsInt();
			if (modelPart.vertexNum == 0) {
				modelPart.vertexNum = fr.read4BytesAsInt();
			}
			fr.read4BytesAsInt();
			long dataOffsetSize = fr.getFilePointer() + fr.read4BytesAsInt() -1;
			modelPart.extraFlags = fr.read4BytesAsInt();
			fr.read4BytesAsInt();
			fr.read4BytesAsInt();

			fr.seek(dataOffsetSize);
			fr.skipBytes(0x8);
			// One chunk has its vertex data at a data-base offset and no separate UVN stream,
			// marked by -1 values. With more chunks the vertex offset is self-relative, and the
			// UVN size, face flags and data-base UVN offset are read.
			if (modelPart.dataChunkCount == 1) {
				modelPart.perVertexSize = fr.read4BytesAsInt();
				fr.skipBytes(0x4);
				modelPart.vertexDataStart = dataBase + fr.read4Bytes() -1;
				fr.skipBytes(0x3C);
				modelPart.perUVNSize = -1;
				modelPart.faceFlags = -1;
				modelPart.uvnDataStart = -1;
			} else {
				modelPart.perVertexSize = fr.read4BytesAsInt();
				fr.skipBytes(0x4);
				modelPart.vertexDataStart = fr.getFilePointer() + fr.read4BytesAsInt() -1;
				fr.skipBytes(0x3C);
				modelPart.perUVNSize = fr.read4BytesAsInt();
				modelPart.faceFlags = fr.read4BytesAsInt();
				modelPart.uvnDataStart = dataBase + fr.read4Bytes() -1;
			}
			
			modelPart.hasUvn = false;
			// For one chunk, hasUvn needs perVertexSize 0x34 or 0x30; with several chunks it needs
			// perUVNSize to be one of the four listed sizes.
			int vertexStride = modelPart.perVertexSize - 0xC;
			if (modelPart.dataChunkCount == 1) {
				if (vertexStride == 0x28 || vertexStride == 0x24) {
					modelPart.hasUvn = true;
				}				
			} else {
				if (modelPart.perUVNSize == 0x18 || modelPart.perUVNSize == 0x24 || modelPart.perUVNSize == 0x28 || modelPart.perUVNSize == 0x04) {
					modelPart.hasUvn = true;
				}
			}				
			packageFile.models[i] = modelPart;
		}
		
		
	}
	
	
	
	
}
