/*
 * Holds one block-table entry: position, stored and uncompressed sizes, and compression flag;
 * BaseIffFile's decompression rewrites blockSize and blockAddr in place.
 */
package calvevex.filedesc;

import java.util.List;
import java.util.Map;

public class IffBlock {
	long blockSerial;
	/**
	 * Uncompressed length, replaced by the inflated length after decompression.
	 */
	long blockSize;
	int partNum;
	long blockAddr;
	/**
	 * Stored length including the compression prefix; it must match the prefix's own size field.
	 */
	long compressedSize;
	boolean compressed;
	int blockFlags = 0;
	Map<Long, DataBlockIndex> partsByAddr = null;
	int blockIndex;
	long blockOffset;
	List<DataBlockIndex> parts;

	public long getBlockAddr() {
		return blockAddr;
	}

	public long getBlockSerial() {
		return blockSerial;
	}

	public long getBlockSize() {
		return blockSize;
	}

	public long getCompressedSize() {
		return compressedSize;
	}

	public int getPartNum() {
		return partNum;
	}

	public boolean isCompressed() {
		return compressed;
	}

	@Override
	public String toString() {
		return String.format("BlockSerial: %X, PartNum: %d, BlockAddr: %#X, "
				+ "BlockSize: %#x, CompressedSize: %#x, isCompressed: %s",
				blockSerial, partNum, blockAddr, blockSize,
				compressedSize, compressed);
	}
}
