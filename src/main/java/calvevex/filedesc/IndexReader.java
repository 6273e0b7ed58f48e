/*
 * Parses an index-style IFF file that names a separate CDF data file in the same directory, and
 * fills the data-file and block tables from it. After the header, three self-relative offsets
 * locate the file entries, the block table and the CDF name. The part addresses and sizes come
 * from the block table. Each part is then probed in the CDF: if it starts with the H7_COMPRESS
 * marker, its uncompressed size replaces the stored one and its address is chained onto the
 * previous block's end.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;

import calvevex.util.ByteFileReader;

final class IndexReader {

	private BaseIffFile iffFile;

	IndexReader(BaseIffFile iffFile) {
		this.iffFile = iffFile;
	}

	/**
	 * 解析索引文件结构, 并从其CDF文件中读取各数据块的地址与大小.
	 * 
	 * @return 已填充的 BaseIffFile
	 */
	final BaseIffFile parseIndex(ByteFileReader reader) throws IOException {
		iffFile.isIndex = true;
		iffFile.headerSize = reader.read4BytesAsInt();
		iffFile.fileSize = reader.readBytesAsLong(8, true);
		iffFile.fileBlockNum = reader.read4BytesAsInt();
		reader.skipBytes(4);
		iffFile.fileNum = reader.read4BytesAsInt();

		// Each offset is relative to its own field, because the pointer is read before the value:
		// field position plus value minus 1.
		long fileEntryOffset = reader.getFilePointer() + reader.read4Bytes() - 1;
		long blockTableOffset = reader.getFilePointer() + reader.read4BytesAsInt() - 1;
		long nameOffset = reader.getFilePointer() + reader.read4BytesAsInt() - 1;
		reader.seek(nameOffset);

		// The name is stored two bytes per character. Only the first byte of each pair is kept,
		// and the length is half the bytes from nameOffset to fileSize, minus one.
		byte[] nameBytes = new byte[(int) (iffFile.fileSize - nameOffset) / 2 - 1];
		for (int i = 0; i < nameBytes.length; i++) {
			nameBytes[i] = reader.readByte();
			reader.skipBytes(1);
		}
		String cdfName = new String(nameBytes);
		// Keeps the directory part of the index path, so the CDF is resolved beside the index
		// file.
		String fileFullPath = iffFile.file.getPath().substring(0, iffFile.file.getPath().length() - iffFile.file.getName().length());
		fileFullPath += cdfName;
		File cdfFile = new File(fileFullPath);
		File baseDir = iffFile.file.getAbsoluteFile().getParentFile();
		// Canonical paths are compared, so a name such as "../x" that leaves the index file's
		// directory is rejected, as is a file with no parent.
		if (baseDir == null || !isWithinDirectory(baseDir, cdfFile))
			throw new IOException("Invalid CDF File Name: " + cdfName);
		iffFile.cdfFile = cdfFile;
		try (ByteFileReader fileReader = new ByteFileReader(iffFile.cdfFile, "r")) {

			int fileNum = iffFile.fileNum;
			// File entries start after fileNum 4-byte values.
			reader.seek(fileEntryOffset + (fileNum << 2));
			iffFile.dataFiles = new IffDataFile[fileNum];
			int blockNum = 0;
			for (int i = 0; i < fileNum; i++) {
				iffFile.dataFiles[i] = new IffDataFile();
				iffFile.dataFiles[i].fileSerial = reader.read4Bytes();
				iffFile.dataFiles[i].fileType = reader.read4Bytes();
				iffFile.dataFiles[i].partNum = reader.read4BytesAsInt();
				iffFile.dataFiles[i].partAddr = new long[iffFile.dataFiles[i].partNum];
				iffFile.dataFiles[i].partSize = new long[iffFile.dataFiles[i].partNum];
				reader.skipBytes(4 * iffFile.dataFiles[i].partNum);
				blockNum += iffFile.dataFiles[i].partNum;
			}

			iffFile.blocks = new IffBlock[blockNum];
			int blockIndex = 0;
			for (int i = 0; i < iffFile.fileNum; ++i) {
				// For example, with fileNum 2 and 3 parts in file 1, file 1's rows start at
				// blockTableOffset + 8 + 24; each row is an 8-byte address and size pair.
				reader.seek(blockTableOffset + 4 * iffFile.fileNum + (i << 3) * iffFile.dataFiles[i].partNum);
				for (int j = 0; j < iffFile.dataFiles[i].partNum; ++j) {
					iffFile.blocks[blockIndex] = new IffBlock();
					iffFile.dataFiles[i].partAddr[j] = reader.read4Bytes();
					iffFile.dataFiles[i].partSize[j] = reader.read4Bytes();
					iffFile.blocks[blockIndex].blockAddr = iffFile.dataFiles[i].partAddr[j];
					iffFile.blocks[blockIndex].compressedSize = iffFile.dataFiles[i].partSize[j];
					blockIndex++;

					// Part addresses within one file must be ascending, or the CDF is rejected.
					if (j > 0) {
						if (iffFile.dataFiles[i].partAddr[j] < iffFile.dataFiles[i].partAddr[j - 1])
							throw new IOException("UnSupport CDF File");
					}
				}
			}

			blockIndex = 0;
			for (int i = 0; i < iffFile.fileNum; ++i) {
				for (int j = 0; j < iffFile.dataFiles[i].partNum; ++j) {
					fileReader.seek(iffFile.dataFiles[i].partAddr[j]);
					if (fileReader.read4Bytes() != BaseIffFile.H7_COMPRESS)
						iffFile.blocks[blockIndex].blockSize = iffFile.blocks[blockIndex].compressedSize;
					else {
						iffFile.blocks[blockIndex].blockSize = fileReader.readBytesAsLong(4, true);
						iffFile.dataFiles[i].partSize[j] = iffFile.blocks[blockIndex].blockSize;
						// When the size changes, every block after the first is moved to follow
						// the previous block's end, so addresses describe contiguous uncompressed
						// data.
						if (iffFile.blocks[blockIndex].compressedSize != iffFile.blocks[blockIndex].blockSize) {
							if (blockIndex > 0) {
								iffFile.blocks[blockIndex].blockAddr = iffFile.blocks[blockIndex - 1].blockAddr
										+ iffFile.blocks[blockIndex - 1].blockSize;
								iffFile.dataFiles[i].partAddr[j] = iffFile.blocks[blockIndex].blockAddr;
							}
							iffFile.isCompressed = true;
						}
					}
					blockIndex++;
				}
			}
		}
		return iffFile;
	}

	/**
	 * The appended separator stops a sibling directory such as "data2" from matching "data" as a
	 * prefix.
	 */
	private static boolean isWithinDirectory(File dir, File target) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return target.getCanonicalPath().startsWith(dirPath);
	}

}
