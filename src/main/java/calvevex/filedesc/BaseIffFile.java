/*
 * Reads and rewrites an IFF container. The constructor reads a four-byte type tag and hands the
 * open reader to one of two parsers, which fill the shared protected fields: blocks, dataFiles,
 * counts, header size, compression flag and, for the second layout, cdfFile. Most public read,
 * import and export methods are thin delegates that wrap this object in a fresh helper, so they
 * rely on those fields being filled during construction. The class itself decodes vertex positions
 * and UVs into float buffers. It also writes a decompressed copy of the container through a temp
 * file and swaps it in behind a .bak backup, and it copies one indexed entry's raw bytes to a
 * separate file.
 */
package calvevex.filedesc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import calvevex.filedesc.util3d.DX3Dmath;
import calvevex.util.BufferUtil;
import calvevex.util.ByteFileReader;
import calvevex.util.H7CompressUtils;
import calvevex.util.ZlibUtils;

public abstract class BaseIffFile {
	public static final float VERSION = 0.18f;
	public static final long TYPE_TEXTURE = 1547079785L;
	public static final long TYPE_PACKAGE = 3798768477L;

	public static final long H7_COMPRESS = 3275180046L;

	/**
	 * Compared with the four-character tag at the start of each compressed block in
	 * decompressBlocks; any other tag takes the H7 decoding path.
	 */
	public static final String ZLIB_COMPRESS = "ZLIB";

	/**
	 * Raw four-byte tag read first by the constructor; the same two values later pick the
	 * decompression path in writeDecompressFile and the source file in writeIndexExportFile.
	 */
	protected long fileType;

	protected boolean isIndex = false;
	/**
	 * Number of entries of blocks that decompressBlocks walks, so it must not exceed
	 * blocks.length.
	 */
	protected int fileBlockNum;
	protected long fileSize;
	/**
	 * Number of entries of dataFiles that decompressDataFiles walks.
	 */
	protected int fileNum;
	/**
	 * When false, writeDecompressFile returns true at once without writing anything.
	 */
	protected boolean isCompressed = false;
	/**
	 * Block table shared by both layouts: for the first it lists container blocks, for the second
	 * one entry per compressed part, numbered across all data files in order.
	 */
	protected IffBlock[] blocks;
	protected IffDataFile[] dataFiles;
	/**
	 * Number of leading bytes copied unchanged to the decompressed output before any block data.
	 */
	protected int headerSize;

	protected int indexedBlock = -1;

	protected final static boolean IS_DEBUG = false;

	/**
	 * Path of the container; each method that needs its bytes reopens it, because the constructor
	 * closes its reader.
	 */
	protected File file;
	/**
	 * Assigned only after parsing finishes, so it is still null while the constructor's parsers
	 * run.
	 */
	protected N2kModelPartReader modelPartReader;
	/**
	 * Companion file holding the part data of the second layout; decompressDataFiles and
	 * writeIndexExportFile read from it, so it must be set for that layout.
	 */
	protected File cdfFile;

	
	/**
	 * 默认IFF构造器
	 * @param fileIn
	 * @throws IOException
	 */
	protected BaseIffFile(File fileIn) throws IOException {
        file = fileIn;
        // try-with-resources closes the reader whether parsing succeeds or throws.
        try (ByteFileReader reader = new ByteFileReader(file, "r")) {
            // Only the two known tags are accepted; any other value aborts construction with an
            // IOException, so a built object always has one of the two layouts.
            fileType = reader.read4Bytes();
            if (fileType == 4282118036L) {
                new DataFileParser(this).parseDataFile(reader);
            } else if (fileType == 4036513840L) {
                new IndexReader(this).parseIndex(reader);
            } else {
                throw new IOException("Unsuport IFF File: " + file.getPath());
            }
        }
        // Created through the overridable getN2kModelPartReader, so a subclass can supply its own
        // reader.
        this.modelPartReader = getN2kModelPartReader();
    }

	/**
	 * Goes through the per-instance model-part reader, unlike resolve3DModelFaceData, which calls
	 * a static method on the reader class.
	 */
	protected List<Integer> resolveIg3DModelFaceData(N2k3DModelPart part, ByteFileReader in)throws IOException{
        return this.modelPartReader.resolveIg3DModelFaceData(part, in);

	}


	
	/**
	 * Each export method builds a new helper around this object on every call, so no helper state
	 * carries over between calls.
	 */
	public void exportIgModel(File outfile, N2k3DModelPart[] models)
			throws IOException {
		new BinaryModelWriter(this).writeBinaryModel(outfile, models);
	}

	public void exportModelFile(File outfile,
			N2k3DModelPart[] models) throws IOException {
		new N2kModelExporter(this).exportModelFile(outfile, models);
	}
	
	public void exportModelFile0(File outfile,
			N2k3DModelPart[] models) throws IOException {
		new N2kModelExporter(this).exportModelFile0(outfile, models);
	}

	public void exportModelToOBJFile(File outfile,
			N2k3DModelPart[] models) throws IOException {
		new ObjModelWriter(this).writeObj(outfile, models);
	}

	/**
	 * Writes one texture entry as a standalone file: first the fixed-size header, then the
	 * payload, each read from the position recorded in target.
	 */
	public void exportSubFile(N2kTextureFile target, File outfile)
            throws IOException {
        try (ByteFileReader reader = new ByteFileReader(this.file, "r");
                ByteFileReader out = new ByteFileReader(outfile, "rw")) {
            ByteBuffer buffer = ByteBuffer.allocate(N2kTextureFile.headerSize);
            reader.seek(target.headerStart);
            reader.read(buffer.array());
            out.write(buffer.array());
            buffer.clear();
            // The payload is read into one array, so dataSize must fit in an int.
            buffer = ByteBuffer.allocate((int) target.dataSize);
            reader.seek(target.dataStart);
            reader.read(buffer.array());
            out.write(buffer.array());
            // Truncating at the write position drops any old tail when outfile already existed and
            // was longer.
            out.setLength(out.getFilePointer());
        }
    }

	public void exportTextureFile(File outfile, N2kTextureFile target)
			throws IOException {
		new N2kTextureExporter(this).exportTextureFile(outfile, target);
	}

	public IffBlock[] getBlocks() {
		return blocks;
	}

	/**
	 * Delegates to the protected resolve3DModelFaceData without a needBase flag, so a subclass
	 * that overrides that method changes what this returns.
	 */
	public List<IntBuffer> getChildModelFaces(N2k3DModelPart model, ByteFileReader in)
			throws IOException {
		return this.resolve3DModelFaceData(model, in);
	}


	public List<FloatBuffer> getChildModelVertets(N2k3DModelPart model, ByteFileReader in)
            throws IOException {
        return this.modelPartReader.resolve3DModelVertexData(model, in);
	}

	public IffDataFile[] getDataFiles() {
		return dataFiles;
	}

	public File getFile() {
		return file;
	}

	public int getFileBlockNum() {
		return fileBlockNum;
	}

	public int getFileNum() {
		return fileNum;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getFileType() {
		return this.fileType;
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public boolean importIffModel(
            BaseIffFile impiff,
            N2kPackageFile imppack,
            int impindex,
            N2k3DModelPart model) throws IOException {
		return new ModelPartCopier(this).copyModelPart(impiff, imppack, impindex, model);
	}

	public void importModel(File modelfile, N2kPackageFile pagFile) throws IOException {
        new IffModelFileImporter(this).importModelFile(modelfile, pagFile);
    }

	public void importTextureFile(File impfile, N2kTextureFile target)
			throws IOException {
		new N2kTextureImporter(this).importTextureFile(impfile, target);
	}

	public boolean isCompressed() {
		return isCompressed;
	}


	public BufferedImage readN2KTexture(N2kTextureFile src)
			throws IOException {
		return new N2kTextureReader(this).readN2KTexture(src);
	}

	
	public N2kPackageFile readPackageFile(int index) throws IOException {
        return new N2kPackageFileReader(this).readPackageFile(index);
    }
	
	public N2kTextureFile readTextureFile(int index) throws IOException {
        return new N2kTextureReader(this).readTextureFile(index);
    }




	/**
	 * needBase is varargs so callers may omit it; it is passed unchanged to the static reader.
	 */
	protected List<IntBuffer> resolve3DModelFaceData(N2k3DModelPart model,ByteFileReader in,boolean... needBase)
            throws IOException {
		return N2kModelPartReader.readFaceIndices(model, in, needBase);
	}


    /**
     * Called once, at the end of the constructor.
     */
    protected N2kModelPartReader getN2kModelPartReader() {
		return new N2kModelPartReader(this);
	}


	/**
	 * Returns two rewound buffers in this order: positions with 3 floats per vertex, then UVs with
	 * 2 floats per vertex.
	 */
	static List<FloatBuffer> readVertexAndUvBuffers(N2k3DModelPart model, ByteFileReader in)
            throws IOException {
        int vsize = model.vertexNum;
        int vesize = model.perVertexSize;
        int uvnsize = model.perUVNSize;
        in.seek(model.vertexDataStart);
        // All vertex records are read at once, vertexNum * perVertexSize bytes starting at
        // vertexDataStart.
        ByteBuffer bytebuf = ByteBuffer.allocate(vsize * vesize);
        in.read(bytebuf.array());
        bytebuf.rewind();
        List<FloatBuffer> vectexlist = new ArrayList<>();
        FloatBuffer vsbuf = FloatBuffer.allocate(vsize * 3);
        // vsize << 1 gives two floats per vertex, for u and v.
        FloatBuffer uvnbuf = FloatBuffer.allocate(vsize << 1);
        // Any chunk count other than 1 means positions and UVs sit in separate streams; a count of
        // 1 means both are interleaved in one record per vertex.
        if (model.dataChunkCount != 1) {
            int i;
            // An 8-byte record holds three 16-bit position components plus 2 further bytes; each
            // component is divided by 467.67, so a stored 935 becomes about 2.0.
            if (vesize == 8) {
                for (i = 0; i < vsize; ++i) {
                    float x = BufferUtil.readBytesAsShort(bytebuf, 2);
                    // y is made non-negative before scaling.
                    float y = Math.abs(BufferUtil.readBytesAsShort(bytebuf, 2));
                    float z = BufferUtil.readBytesAsShort(bytebuf, 2);
                    // Consumes the last 2 bytes of the 8-byte record without using them.
                    BufferUtil.readBytesAsInt(bytebuf, 2);
                    x /= 467.67f;
                    y /= 467.67f;
                    z /= 467.67f;
                    vsbuf.put(x);
                    vsbuf.put(y);
                    vsbuf.put(z);
                }
            } else {
                // Other record sizes start with three floats, and the remaining vesize - 12 bytes
                // are skipped; a 32-byte record skips 20.
                for (i = 0; i < vsize; ++i) {
                    vsbuf.put(BufferUtil.readFloat(bytebuf));
                    vsbuf.put(BufferUtil.readFloat(bytebuf));
                    vsbuf.put(BufferUtil.readFloat(bytebuf));
                    bytebuf.position(bytebuf.position() + (vesize - 12));
                }
            }
            // UVs come from their own stream at uvnDataStart, vertexNum * perUVNSize bytes long.
            in.seek(model.uvnDataStart);
            bytebuf = ByteBuffer.allocate(vsize * uvnsize);
            in.read(bytebuf.array());
            bytebuf.rewind();
            // 40-byte UV record: skip 24, read u and v as floats, skip 8 (24 + 4 + 4 + 8 = 40); v
            // is stored flipped as 1 - v.
            if (uvnsize == 40) {
                for (i = 0; i < vsize; ++i) {
                    bytebuf.position(bytebuf.position() + 24);
                    uvnbuf.put(BufferUtil.readFloat(bytebuf));
                    uvnbuf.put(1.0f - BufferUtil.readFloat(bytebuf));
                    bytebuf.position(bytebuf.position() + 8);
                }
            } else if (uvnsize == 36) {
                // 36-byte record: skip 22, skip a 2-byte value, read u and v as 16-bit integers
                // divided by N2kModelPartReader.MOD, skip 8 (22 + 2 + 2 + 2 + 8 = 36).
                for (i = 0; i < vsize; ++i) {
                    bytebuf.position(bytebuf.position() + 22);
                    BufferUtil.readBytesAsInt(bytebuf, 2);
                    float u = BufferUtil.readBytesAsInt(bytebuf, 2);
                    float v = BufferUtil.readBytesAsInt(bytebuf, 2);
                    uvnbuf.put(u / N2kModelPartReader.MOD);
                    uvnbuf.put(1.0f - v / N2kModelPartReader.MOD);
                    bytebuf.position(bytebuf.position() + 8);
                }
            } else if (uvnsize == 24) {
                // 24-byte record: u and v come first as 16-bit integers, then 20 bytes are skipped
                // (2 + 2 + 20 = 24).
                for (i = 0; i < vsize; ++i) {
                    float u = BufferUtil.readBytesAsInt(bytebuf, 2);
                    float v = BufferUtil.readBytesAsInt(bytebuf, 2);
                    uvnbuf.put(u / N2kModelPartReader.MOD);
                    uvnbuf.put(1.0f - v / N2kModelPartReader.MOD);
                    bytebuf.position(bytebuf.position() + 20);
                }
            } else {
                throw new IOException("UnSupport Nba2K 3D Model Type");
            }
        } else {
            // Interleaved records start with three position floats; how the rest is read depends
            // on the remaining size, vesize - 12.
            for (int i = 0; i < vsize; ++i) {
                vsbuf.put(BufferUtil.readFloat(bytebuf));
                vsbuf.put(BufferUtil.readFloat(bytebuf));
                vsbuf.put(BufferUtil.readFloat(bytebuf));
                // 40 remaining bytes: skip 24, read u and v as two half-precision values converted
                // to float, skip 12 (24 + 4 + 12 = 40).
                if (vesize - 12 == 40) {
                    bytebuf.position(bytebuf.position() + 24);
                    float[] conArray = DX3Dmath.D3DXFloat16To32Array(new short[]{BufferUtil.readBytesAsShort(bytebuf, 2), BufferUtil.readBytesAsShort(bytebuf, 2)});
                    float u = conArray[0];
                    float v = 1.0f - conArray[1];
                    uvnbuf.put(u);
                    uvnbuf.put(v);
                    bytebuf.position(bytebuf.position() + 12);
                    continue;
                }
                // 36 remaining bytes follow the same layout as the separate 36-byte UV stream.
                if (vesize - 12 == 36) {
                    bytebuf.position(bytebuf.position() + 22);
                    BufferUtil.readBytesAsInt(bytebuf, 2);
                    float u = BufferUtil.readBytesAsInt(bytebuf, 2);
                    float v = BufferUtil.readBytesAsInt(bytebuf, 2);
                    uvnbuf.put(u / N2kModelPartReader.MOD);
                    uvnbuf.put(1.0f - v / N2kModelPartReader.MOD);
                    bytebuf.position(bytebuf.position() + 8);
                    continue;
                }
                // For any other remaining size no UV is written, so those vertices keep the zeros
                // that FloatBuffer.allocate filled in.
                bytebuf.position(bytebuf.position() + (vesize - 12));
            }
        }
        vsbuf.rewind();
        uvnbuf.rewind();
        vectexlist.add(vsbuf);
        vectexlist.add(uvnbuf);
        return vectexlist;
    }

	public boolean writeDecompressFile() throws IOException {
        ByteFileReader reader = new ByteFileReader(this.file, "r");
        if (!isCompressed) {
            reader.close();
            return true;
        }
        File temp = new File(this.file.getPath() + ".temp");
        ByteFileReader out = new ByteFileReader(temp, "rw");
        try {
            // The header is copied as is; decompressBlocks later patches sizes and addresses
            // inside this copy.
            byte[] headerByte = new byte[headerSize];
            reader.read(headerByte);
            out.write(headerByte);
            if (fileType == 4282118036L) {
                decompressBlocks(reader, out);
            } else if (fileType == 4036513840L) {
                decompressDataFiles(reader, out);
            } else {
                throw new IOException("UnSupport IFF File: " + file.getPath());
            }
        } catch (IOException | RuntimeException e) {
            out.close();
            temp.delete();
            throw e;
        } finally {
            reader.close();
            out.close();
        }
        File bakFile = new File(file.getPath() + ".bak");
        if (bakFile.exists()) {
            bakFile.delete();
        }
        // If this rename fails, the original stays in place and the decompressed temp file remains
        // beside it.
        if (!file.renameTo(bakFile)) {
            throw new IOException("Can`t Rename Temp File");
        }
        temp.renameTo(file);
        return true;
    }

    /**
     * Writes every block of the first layout uncompressed and in order, then patches the header
     * copy so sizes and addresses match the new layout; reader must already be positioned just
     * after the header.
     */
    private void decompressBlocks(ByteFileReader reader, ByteFileReader out) throws IOException {
        for (int i = 0; i < fileBlockNum; ++i) {
            int dataLen2;
            // A compressed block starts with a 4-character method tag and three 4-byte values; the
            // second value must equal the block's recorded compressedSize or the file is rejected.
            if (blocks[i].compressed) {
                long dataLen1;
                String compName = reader.readBytesAsString(4);
                long blockSize = reader.readBytesAsLong(4, true);
                dataLen1 = reader.readBytesAsLong(4, true);
                reader.readBytesAsLong(4, true);
                if (blocks[i].compressedSize != dataLen1) {
                    throw new IOException("UnSupport IFF File: " + file.getPath());
                }
                if (ZLIB_COMPRESS.equals(compName)) {
                    // For zlib the stored size includes the 16-byte prefix, so the payload is
                    // compressedSize - 16; a compressedSize of 0x1010 leaves 0x1000 bytes to
                    // inflate.
                    dataLen2 = (int) (dataLen1 - 16);
                    byte[] blockByte = new byte[dataLen2];
                    reader.read(blockByte);
                    byte[] outByte = ZlibUtils.decompress(blockByte);
                    out.write(outByte);
                    // blockSize is set to the inflated length so the header patch below writes the
                    // real size.
                    blocks[i].blockSize = outByte.length;
                } else {
                    // Other tags carry one more 4-byte value, which goes to the H7 decoder along
                    // with the first size value; this prefix is 20 bytes, so the payload is
                    // compressedSize - 20.
                    dataLen2 = reader.readBytesAsInt(4, true);
                    dataLen1 = dataLen1 - 20L;
                    byte[] blockByte = new byte[(int) dataLen1];
                    reader.read(blockByte);
                    byte[] outByte = H7CompressUtils.decompress(blockByte, (int) blockSize, dataLen2);
                    out.write(outByte);
                    blocks[i].blockSize = outByte.length;
                }
            } else {
                // Uncompressed blocks are copied byte for byte, blockSize bytes each.
                byte[] blockByte = new byte[(int) blocks[i].blockSize];
                reader.read(blockByte);
                out.write(blockByte);
            }
            // The next block starts where this one ended in the output, so its address is taken
            // from the output pointer; block 0 keeps its address.
            if (i < fileBlockNum - 1) {
                blocks[i + 1].blockAddr = out.getFilePointer();
            }
        }
        // The total output length is stored as a 4-byte value at offset 8 of the header copy.
        fileSize = out.getFilePointer();
        out.setLength(out.getFilePointer());
        out.seek(8L);
        out.writeInt((int) fileSize);
        // Table entries are 32 bytes long and start at offset 32, and writes begin 12 bytes into
        // each entry (block 2: 32 + 64 + 12 = 108). Only compressed blocks are rewritten: size, 4
        // bytes skipped, address (skipped for block 0), then size again.
        for (int i = 0; i < fileBlockNum; ++i) {
            out.seek(32 + (i * 32) + 12);
            if (blocks[i].compressed) {
                out.writeIntLittleEndian((int) blocks[i].blockSize);
                out.skipBytes(4);
                if (i != 0) {
                    out.writeIntLittleEndian((int) blocks[i].blockAddr);
                } else {
                    out.skipBytes(4);
                }
                out.writeIntLittleEndian((int) blocks[i].blockSize);
            }
        }
    }

    /**
     * For the second layout the parts live in cdfFile: each one is inflated into <cdf>.temp, the
     * companion file is swapped in behind a .bak backup, and the part table in the header copy is
     * rewritten with the new addresses.
     */
    private void decompressDataFiles(ByteFileReader reader, ByteFileReader out) throws IOException {
        ByteFileReader cdfReader = new ByteFileReader(cdfFile, "r");
        File tempFile = new File(cdfFile.getPath() + ".temp");
        ByteFileReader tempOut = new ByteFileReader(tempFile, "rw");
        try {
            int index = 0;
            for (int i = 0; i < fileNum; ++i) {
                for (int j = 0; j < dataFiles[i].partNum; ++j) {
                    // index runs over (file i, part j) in order, so blocks must hold at least the
                    // sum of partNum across all data files.
                    blocks[index].blockAddr = tempOut.getFilePointer();
                    dataFiles[i].partAddr[j] = blocks[index].blockAddr;
                    // Each part has a 20-byte prefix: 4 skipped bytes, the uncompressed and
                    // compressed sizes (both checked against the block), another 4-byte value, and
                    // a value passed to the H7 decoder.
                    cdfReader.skipBytes(4);
                    long dataLen1 = cdfReader.readBytesAsLong(4, true);
                    long dataLen2 = cdfReader.readBytesAsLong(4, true);
                    if (blocks[index].blockSize != dataLen1 || blocks[index].compressedSize != dataLen2) {
                        throw new IOException("UnSupport IFF File: " + file.getPath() + ",\n" + cdfFile.getPath());
                    }
                    cdfReader.readBytesAsLong(4, true);
                    int unkData1 = cdfReader.readBytesAsInt(4, true);
                    // The compressed size includes the 20-byte prefix, which is subtracted to get
                    // the payload length.
                    byte[] blockByte = new byte[(int) (dataLen2 - 20)];
                    cdfReader.read(blockByte);
                    byte[] outByte = H7CompressUtils.decompress(blockByte, (int) dataLen1, unkData1);
                    tempOut.write(outByte);
                    ++index;
                }
            }
            tempOut.setLength(tempOut.getFilePointer());
        } catch (IOException | RuntimeException e) {
            tempOut.close();
            tempFile.delete();
            throw e;
        } finally {
            cdfReader.close();
            tempOut.close();
        }
        // Same backup-and-swap step as writeDecompressFile, here applied to the companion file.
        File bakFile = new File(cdfFile.getPath() + ".bak");
        if (bakFile.exists()) {
            bakFile.delete();
        }
        if (!cdfFile.renameTo(bakFile)) {
            throw new IOException("Can`t Rename Temp File");
        }
        tempFile.renameTo(cdfFile);
        reader.seek(32L);
        // The stored value at offset 32 is relative: table = 32 + value - 1, so a stored 0x21
        // gives 32 + 33 - 1 = 64.
        long parttable = reader.getFilePointer() + reader.read4BytesAsInt() - 1;
        // The next 4 bytes are read and not used.
        reader.read4BytesAsInt();
        for (int i = 0; i < fileNum; ++i) {
            // Pairs of address and size (8 bytes per part) are written after a 4-byte-per-file
            // area at the table start; with fileNum 3, i = 2 and partNum 4, the offset is table +
            // 12 + 64.
            out.seek(parttable + (4 * fileNum) + ((i << 3) * dataFiles[i].partNum));
            for (int j = 0; j < dataFiles[i].partNum; ++j) {
                out.writeIntLittleEndian((int) dataFiles[i].partAddr[j]);
                out.writeIntLittleEndian((int) dataFiles[i].partSize[j]);
            }
        }
    }

	/**
	 * Copies one data file's raw bytes to outfile, reading from file for the first layout and from
	 * cdfFile for the second; idx indexes dataFiles directly.
	 */
	public boolean writeIndexExportFile(File outfile, int idx) throws IOException {
        ByteFileReader reader = null;
        if (this.fileType == 4282118036L) {
            reader = new ByteFileReader(file, "r");
        } else if (this.fileType == 4036513840L) {
            reader = new ByteFileReader(cdfFile, "r");
        }
        try (ByteFileReader out = new ByteFileReader(outfile, "rw")) {
            IffDataFile dataFile = dataFiles[idx];
            int partNum = dataFile.partNum;
            int i;
            // A splitFlag of zero or less means the parts are concatenated in order from their
            // recorded addresses and sizes.
            if (dataFile.splitFlag <= 0) {
                for (i = 0; i < partNum; ++i) {
                    long partSize = dataFile.partSize[i];
                    long partAddr = dataFile.partAddr[i];
                    ByteBuffer buffer = ByteBuffer.allocate((int) partSize);
                    reader.seek(partAddr);
                    reader.read(buffer.array());
                    out.write(buffer.array());
                    buffer.clear();
                }
            } else {
                // Otherwise part 0 is written first, then all partTable entries are gathered into
                // one buffer in reverse index order, last entry first.
                long partSize = dataFile.partSize[0];
                long partAddr = dataFile.partAddr[0];
                ByteBuffer buffer = ByteBuffer.allocate((int) partSize);
                reader.seek(partAddr);
                reader.read(buffer.array());
                out.write(buffer.array());
                buffer.clear();
                DataBlockIndex table = dataFile.partTable;
                int partCount = table.getCount();
                int totalSize = 0;
                // The sizes are summed first so one buffer can hold every entry; sizes 0x100 and
                // 0x80 give 0x180.
                for (i = partCount - 1; i >= 0; --i) {
                    totalSize += table.getSize(i);
                }
                buffer = ByteBuffer.allocate(totalSize);
                int offset = 0;
                for (i = partCount - 1; i >= 0; --i) {
                    long addr = table.getAddress(i);
                    long size = table.getSize(i);
                    reader.seek(addr);
                    reader.read(buffer.array(), offset, (int) size);
                    offset += size;
                }
                out.write(buffer.array());
            }
            // Truncating drops any old tail left by a longer existing outfile.
            out.setLength(out.getFilePointer());
        } finally {
            reader.close();
        }
        // true is returned whenever no exception was thrown.
        return true;
    }
}
