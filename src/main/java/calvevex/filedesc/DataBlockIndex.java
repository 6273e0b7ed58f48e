/*
 * Records data blocks as four parallel lists, with one entry per block. add appends to all four
 * lists at once, so index i refers to the same block in each list. getCount uses the size of the
 * type list, and texture code reads the blocks back by address and size.
 */
package calvevex.filedesc;

import java.util.ArrayList;
import java.util.List;

final class DataBlockIndex {

	private List<Integer> types = new ArrayList<>();//block types
	private List<Long> fileOffsets = new ArrayList<>();//type fileoffset address size
	List<Long> addresses = new ArrayList<>();
	private List<Long> sizes = new ArrayList<>();

	final long getAddress(int index) {
		return addresses.get(index);
	}

	final long getSize(int index) {
		return sizes.get(index);
	}

	final int getCount() {
		return types.size();
	}

	final void add(int type, long offset, long address, long size) {
		types.add(type);
		addresses.add(address);
		sizes.add(size);
		fileOffsets.add(offset);
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder(super.toString()).append(":\n");
		for (int i=0; i<types.size(); i++) {
			// Type, file offset and size print with a 0x prefix, while the address prints as bare
			// hex.
			builder.append(String.format("T:0x%X - F:0x%X - A:%X - S:0x%X\n", 
					types.get(i), fileOffsets.get(i), addresses.get(i), sizes.get(i)));
		}
		return builder.toString();
	}
}
