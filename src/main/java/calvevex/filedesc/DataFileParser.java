/*
 * Fills a BaseIffFile from the header of a data-style IFF file, turning its block table, optional
 * part index and data-file table into absolute part addresses and sizes. The header fields are
 * read first. The block table then builds up the end address of all blocks and records which block
 * is compressed or indexed. If any block is compressed the method returns at that point. Otherwise
 * it reads the index of the flagged block and then the data-file entries, resolving each part
 * offset either through the index or relative to its block. Finally all resolved addresses, plus
 * the end sentinel, are sorted so that each part's size is the gap to the next address.
 */
package calvevex.filedesc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calvevex.util.ByteFileReader;

final class DataFileParser {

	private BaseIffFile iffFile;

	DataFileParser(BaseIffFile iffFile) {
		this.iffFile = iffFile;
	}

	/**
	 * 解析数据文件结构, 计算各数据文件分段的地址与大小.
	 * 
	 * @return 已填充的 BaseIffFile
	 */
	final BaseIffFile parseDataFile(ByteFileReader reader) throws IOException {
		iffFile.headerSize = reader.read4BytesAsInt();
		iffFile.fileSize = reader.readBytesAsLong(8, true);
		iffFile.fileBlockNum = reader.read4BytesAsInt();
		iffFile.blocks = new IffBlock[iffFile.fileBlockNum];
		reader.skipBytes(4);
		iffFile.fileNum = reader.read4BytesAsInt();
		iffFile.dataFiles = new IffDataFile[iffFile.fileNum];
		reader.read4Bytes();
		// Starts at the header size and adds every block's size, so after the loop it marks the
		// end of the last block; for example header 0x40 with blocks 0x100 and 0x200 gives 0x340.
		long nextBlockAddr = iffFile.headerSize;
		for (int i = 0; i < iffFile.fileBlockNum; ++i) {
			iffFile.blocks[i] = new IffBlock();
			iffFile.blocks[i].blockSerial = reader.read4Bytes();
			reader.skipBytes(4);
			reader.skipBytes(4);
			iffFile.blocks[i].blockSize = reader.read4Bytes();
			iffFile.blocks[i].partNum = reader.read4BytesAsInt();
			iffFile.blocks[i].blockAddr = reader.read4Bytes();
			iffFile.blocks[i].compressedSize = reader.read4Bytes();
			nextBlockAddr += iffFile.blocks[i].blockSize;
			// 判断 block 是否有压缩
			iffFile.blocks[i].compressed = iffFile.blocks[i].blockSize != iffFile.blocks[i].compressedSize;
			if (!iffFile.isCompressed)
				iffFile.isCompressed = iffFile.blocks[i].compressed;
			iffFile.blocks[i].blockFlags = reader.read4BytesAsInt();
			// If several blocks have nonzero flags, the last one becomes the indexed block.
			if (iffFile.blocks[i].blockFlags != 0) {
				iffFile.indexedBlock = i;
			}
		}
		// On compressed input the method returns with dataFiles allocated but every entry still
		// null and no part sizes computed.
		if (iffFile.isCompressed)
			return iffFile;
		// 解析数据索引
		if (iffFile.indexedBlock >= 0) {
			int indexLength = reader.read4BytesAsInt();
			int indexType = reader.readBytesAsInt(2);
			long indexFlags = reader.readBytesAsLong(2);
			long indexOffset = reader.read4Bytes();
			long currentPoint = alignOffset(indexFlags, indexType);
			long relativeOffset = 0;
			IffBlock blockIndex = iffFile.blocks[iffFile.indexedBlock];
			// A type 0xBF first entry only supplies the base offset for the index and is not
			// counted as an entry.
			if (indexType == 0xBF) {
				relativeOffset = currentPoint;
				blockIndex.blockOffset = currentPoint;
				indexLength--;
			}
			int[] indexBlockIndexTypes = new int[indexLength];
			long[] indexBlockIndexOffsets = new long[indexLength];
			long[] indexBlockIndexFlags = new long[indexLength];
			long[] indexBlockIndexRelativeOffsets = new long[indexLength];

			int nextIndex = 0;
			// For any other type, the header entry itself becomes entry 0, at the block address.
			if (indexType != 0xBF) {
				indexBlockIndexTypes[0] = indexType;
				indexBlockIndexFlags[0] = currentPoint;
				indexBlockIndexRelativeOffsets[0] = indexOffset;
				indexBlockIndexOffsets[0] = blockIndex.blockAddr + relativeOffset;
				nextIndex++;
			}
			blockIndex.blockIndex = indexLength;
			Map<Long, DataBlockIndex> parts = new HashMap<Long, DataBlockIndex>();
			blockIndex.parts = new ArrayList<DataBlockIndex>();
			for (int i = nextIndex; i < indexLength; i++) {
				indexType = reader.readBytesAsInt(2);
				indexFlags = reader.readBytesAsLong(2);
				indexOffset = reader.read4Bytes();
				currentPoint = alignOffset(indexFlags, indexType);
				long nextOffset;
				// Entries are laid out back to back: each address is the previous address plus the
				// previous length, for example 0x1000 + 0x80 = 0x1080.
				if (i == 0) {
					nextOffset = blockIndex.blockAddr + relativeOffset;
				} else {
					nextOffset = indexBlockIndexOffsets[i - 1] + indexBlockIndexFlags[i - 1];
				}
				// Groups are keyed by start offset. When this entry ends exactly where an existing
				// group starts, it joins that group and the group is re-keyed to this entry's
				// offset. For example, an entry at 0x180 with length 0x80 joins the group keyed
				// 0x200, which becomes keyed 0x180.
				long checkValue = indexOffset + currentPoint;
				DataBlockIndex parti = parts.get(checkValue);
				if (parti == null) {
					parti = new DataBlockIndex();
				} else {
					parts.remove(checkValue);
				}
				parts.put(indexOffset, parti);
				parti.add(indexType, indexOffset, nextOffset, currentPoint);
				indexBlockIndexTypes[i] = indexType;
				indexBlockIndexFlags[i] = currentPoint;
				indexBlockIndexRelativeOffsets[i] = indexOffset;
				indexBlockIndexOffsets[i] = nextOffset;
			}
			blockIndex.partsByAddr = parts;
		}
		// 解析索引结束.
		// 跳过该段剩余数据
		reader.skipBytes((int) (reader.read4Bytes() - 5));

		// 获取数据文件集合
		List<Long> offset = new ArrayList<Long>();
		long[] dataOffsets;
		long area = 0;
		List<Long> dataOffsetsStart = new ArrayList<Long>();
		for (int i = 0; i < iffFile.fileNum; ++i) {
			List<Long> dataFileOffset = new ArrayList<Long>();
			IffDataFile datafile = new IffDataFile();
			datafile.fileSerial = reader.read4Bytes();
			datafile.fileType = reader.read4Bytes();
			int dataPartiNum = reader.read4BytesAsInt();
			datafile.partFlags = new long[dataPartiNum];
			area = 0;
			for (int j = 0; j < dataPartiNum; ++j) {
				long dataOffset = reader.read4Bytes();
				datafile.partFlags[j] = dataOffset;
				dataOffsetsStart.add(dataOffset);
				// Offsets past the end of the blocks are kept in partFlags but not as parts; they
				// set area so that the next accepted offset gets 1 added.
				if (dataOffset > nextBlockAddr) {
					// 超出块范围时, 下一个偏移需加 1
					area = 1;
					continue;
				}
				boolean foundInIndex = false;
				// A flagged block can resolve the raw offset through its index map, taking the
				// first address of the matching group instead of the block-relative sum.
				if (iffFile.blocks[j].blockFlags > 0) {
					DataBlockIndex indexedBlock = iffFile.blocks[j].partsByAddr.get(dataOffset);
					if (indexedBlock != null) {
						foundInIndex = true;
						datafile.splitFlag = iffFile.blocks[j].blockFlags;
						datafile.partTable = indexedBlock;
						dataOffset = indexedBlock.addresses.get(0);
					}
				}
				if (!foundInIndex)
					dataOffset += iffFile.blocks[j].blockAddr + area;
				area = 0;
				offset.add(dataOffset);
				dataFileOffset.add(dataOffset);
			}
			// partNum counts only accepted offsets, so it can be smaller than partFlags.length.
			datafile.partNum = dataFileOffset.size();
			long[] dataFileOffsets = new long[dataFileOffset.size()];
			long[] dataFileSize = new long[dataFileOffset.size()];
			for (int j = 0; j < dataFileOffset.size(); j++)
				dataFileOffsets[j] = dataFileOffset.get(j);
			datafile.partAddr = dataFileOffsets;
			datafile.partSize = dataFileSize;
			iffFile.dataFiles[i] = datafile;
		}
		// The end-of-blocks sentinel gives the highest part a following address to measure
		// against.
		offset.add(nextBlockAddr);

		dataOffsets = new long[offset.size()];
		for (int i = 0; i < offset.size(); i++) {
			dataOffsets[i] = offset.get(i);
		}
		Arrays.sort(dataOffsets);

		long before = 0;
		for (int i = 0; i < iffFile.fileNum; ++i) {
			IffDataFile df = iffFile.dataFiles[i];
			for (int j = 0; j < iffFile.dataFiles[i].partNum; ++j) {
				before = df.partAddr[j];
				// Each size is the next larger address minus this one; for example parts at 0x100
				// and 0x180 with end 0x340 get sizes 0x80 and 0x1C0.
				int position = Arrays.binarySearch(dataOffsets, before);
				long after = dataOffsets[position + 1];
				df.partSize[j] = after - before;
			}
		}
		return iffFile;
	}

	/**
	 * Converts a length field to bytes as flag times 64, plus a fixed extra for three types; for
	 * example flag 3 and type 0x501F give 192 + 20 = 212, and other types add nothing.
	 */
	private static long alignOffset(long flag, int type) {
        long value = flag << 6;
        switch (type) {
            case 0x501F:
                value += 0x14;
                break;
            case 0xC01F:
                value += 0x30;
                break;
            case 0xE01F:
                value += 0x38;
                break;
        }
        return value;
    }
}
