/*
 * Describes one packed entry as parallel per-part arrays of address and size. decompressDataFiles
 * overwrites partAddr, and writeIndexExportFile reads the arrays, or uses partTable when splitFlag
 * is positive.
 */
package calvevex.filedesc;

import java.util.Arrays;

public class IffDataFile {
	long fileSerial;
	long fileType;
	int partNum;
	long[] partAddr;
	long[] partSize;
	long[] partFlags;
	/**
	 * Starts at -1, which selects plain part-by-part export.
	 */
	int splitFlag = -1;
	DataBlockIndex partTable;

	public long[] getPartAddr() {
		return partAddr;
	}

	public long getFileSerial() {
		return fileSerial;
	}

	public long getFileType() {
		return fileType;
	}

	public int getPartNum() {
		return partNum;
	}

	public long[] getPartSize() {
		return partSize;
	}

	@Override
	public String toString() {
		return String.format("FileSerial: %X, FileType: %X, PartNum: %d, "
				+ "PartAddr: %s, PartSize: %s",
				fileSerial, fileType, partNum,
				Arrays.toString(partAddr), Arrays.toString(partSize));
	}

}
