/*
 * Decodes vertex positions, UV coordinates and triangle-strip face indices of one 3D model part
 * from a file reader. resolve3DModelVertexData seeks to the part's vertex block and decodes every
 * vertex into flat coordinate and UV buffers. It then slices those buffers into per-child buffers,
 * which it also stores on each child part. The face readers seek to the face block and, for each
 * child, skip leading degenerate triangles of its strip. They then turn the rest of the strip into
 * a triangle list whose winding alternates with strip position. The constructor copies the file
 * type and file handles from the given iff object.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import calvevex.util.BufferUtil;
import calvevex.util.ByteFileReader;

public class N2kModelPartReader {
	
	protected final static boolean IS_DEBUG = false;
	
	protected BaseIffFile iff;
	protected long fileType;
	protected File file;	
	protected File cdfFile;
	 
	
	/**
	 * Divisor that maps a signed 16-bit value to about [-1, 1], e.g. 16384 / 32767 ≈ 0.5; BYTE_MOD
	 * does the same for signed bytes, so -127 becomes -1.
	 */
	protected final static float MOD = 32767;
	protected final static float BYTE_MOD = 127;
	

	protected N2kModelPartReader(BaseIffFile iff) {
		
		this.iff = iff;
		this.fileType = iff.fileType;
		this.file = iff.file;
		this.cdfFile = iff.cdfFile;		
	}
	
	/**
	 * @param model N2k3DModelPart
	 * @param in ByteFileReader
	 * @return List<FloatBuffer> coords, uv
	 * @throws IOException
	 */
	public List<FloatBuffer> resolve3DModelVertexData(N2k3DModelPart model, ByteFileReader in)
			throws IOException {

		int vertexNum = model.getVertexNum();        //顶点数
		int perVertexSize = model.getPerVertexSize();// 每个点数据size
		int perUVNSize = model.getPerUVNSize(); //每个点的uv和法线数据size
		in.seek(model.getVertexDataStart());        //刚好是起始偏移值

		// All vertices are packed at a fixed stride of perVertexSize bytes, e.g. 100 vertices of
		// 28 bytes give a 2800-byte block read in one call.
		ByteBuffer buffer = ByteBuffer.allocate(vertexNum * perVertexSize);  //长度为每个点的buffer的大小 * 点数
		in.read(buffer.array());							//整个点的数据
		buffer.rewind();									//倒带，position要一个index一个index自己读 vertex的间隔应当约定好
		

		List<FloatBuffer> fb = new ArrayList<FloatBuffer>();
		FloatBuffer coords = FloatBuffer.allocate(vertexNum * 3);//点坐标x y z
		FloatBuffer uv = FloatBuffer.allocate(vertexNum << 1);
		
		int count = model.getDataChunkCount();
		
		boolean isMod = false;
		//判断是不是short
		buffer.position(6);
		
		// The two bytes right after the first vertex's three 2-byte x, y, z values are compared
		// with 32767, and a match switches every position to short decoding; this needs at least 8
		// bytes of vertex data, or the ByteBuffer read underflows.
		if(MOD == BufferUtil.readBytesAsInt(buffer, 2)){
			isMod = true;
		}
		buffer.position(0);

		// With one chunk the UV sits inside each vertex record, right after the position, so both
		// readers share the buffer's position in that order.
		if (count == 1) {//单chunk
			for (int i = 0; i < vertexNum; i++) {
				// The position is set explicitly per vertex, so bytes the readers do not consume,
				// such as normals, are skipped instead of shifting later records.
				buffer.position(i*perVertexSize);
				
				float[] coor = readVertexCoordinate(buffer, perVertexSize, isMod);
				coords.put(coor[0]);
				coords.put(coor[1]);
				coords.put(coor[2]);
				
				//uv紧跟在点坐标之后
				float[] uvCoor = readVertexUVCoordinate(buffer, perVertexSize, isMod);
				uv.put(uvCoor[0]);
				uv.put(uvCoor[1]);
			}

		} else {
			// With several chunks, positions come from the vertex block and UVs from a separate
			// block at getUvnDataStart with a stride of perUVNSize.
			for (int i = 0; i < vertexNum; i++) {
				buffer.position(i*perVertexSize);
				float[] coor = readVertexCoordinate(buffer, perVertexSize, isMod);
				coords.put(coor[0]);
				coords.put(coor[1]);
				coords.put(coor[2]);
			}
			
			in.seek(model.getUvnDataStart());
			//把所有节点的UVN数据取出来，多chunk要用
			ByteBuffer uvnBuffer = ByteBuffer.allocate(vertexNum * perUVNSize);
			in.read(uvnBuffer.array());
			uvnBuffer.rewind();
			for (int i = 0; i < vertexNum; i++) {
				uvnBuffer.position(i*perUVNSize);
				float[] uvCoor = readMultiChunkVertexUVCoordinate(uvnBuffer,perVertexSize,perUVNSize, isMod);
				uv.put(uvCoor[0]);
				uv.put(uvCoor[1]);
			}
		}

		// Each child covers vertices [vertStart, vertStart + vertNum); e.g. vertStart 10 and
		// vertNum 5 copy coords entries 30..44 and uv entries 20..29. The returned list alternates
		// coords and uv per child, so it has twice as many entries as there are children.
		N2k3DChildModelPart[] childs = model.getChildParts();

		for (int i = 0; i < childs.length; i++) {
			N2k3DChildModelPart cm = childs[i];
			
			int start = cm.getVertStart();
			int end = start + cm.getVertNum();

			FloatBuffer coords_c = FloatBuffer.allocate((end - start) * 3);
			FloatBuffer uv_c = FloatBuffer.allocate((end - start) << 1);
			for (int t = start; t < end; t++) {
				coords_c.put(coords.get(t * 3));
				coords_c.put(coords.get(t * 3 + 1));
				coords_c.put(coords.get(t * 3 + 2));

				uv_c.put(uv.get(t << 1));
				uv_c.put(uv.get((t << 1) + 1));
			}

			// Rewound so consumers read from index 0 rather than from the end left by put.
			coords_c.rewind();
			uv_c.rewind();

			cm.setVertexCoords(coords_c);
			cm.setUvCoords(uv_c);

			fb.add(coords_c);
			fb.add(uv_c);
		}

		return fb;
	}

	/**
	 * 读取顶点坐标 
	 * @param perVertexSize 每个点的size
	 */
	protected float[] readVertexCoordinate(ByteBuffer buffer, int perVertexSize, boolean isMod) {
		// isMod reads three shorts scaled by 1/32767; otherwise a 4-byte stride reads three signed
		// bytes scaled by 1/127, and any other stride reads three raw floats (12 bytes). The
		// buffer position advances past what was read, which is where readVertexUVCoordinate
		// continues.
		float[] coord = new float[3];

		float x, y, z;
		if (isMod) {
			x = BufferUtil.readBytesAsShort(buffer, 2);
			y = BufferUtil.readBytesAsShort(buffer, 2);
			z = BufferUtil.readBytesAsShort(buffer, 2);

			coord[0] = x / MOD;
			coord[1] = y / MOD;
			coord[2] = z / MOD;

		} else {
			switch (perVertexSize) {
			case 4:
				x = buffer.get();
				y = buffer.get();
				z = buffer.get();

				coord[0] = x / BYTE_MOD;
				coord[1] = y / BYTE_MOD;
				coord[2] = z / BYTE_MOD;
				break;
				
			default:
				x = BufferUtil.readFloat(buffer); 
				y = BufferUtil.readFloat(buffer);
				z = BufferUtil.readFloat(buffer);

				coord[0] = x;
				coord[1] = y;
				coord[2] = z;
				break;
			}
		}

		return coord;
	}

	/**
	 * 读取多chunk情况下的UV坐标
	 * @throws IOException 
	 */
	protected float[] readMultiChunkVertexUVCoordinate(ByteBuffer buffer, int perVertexSize, int perUVNSize, boolean isMod) throws IOException{
		float[] coord = new float[2];
		
		// Each case moves past the leading bytes of a record of that size so that the two UV
		// shorts come next. For 40 bytes it skips 24 bytes plus two floats, 32 in all. Sizes 24
		// and 4 start with the UV, and any unlisted size throws.
		switch (perUVNSize) {
		case 40:
			buffer.position(buffer.position() + 24);
			BufferUtil.readFloat(buffer);
			BufferUtil.readFloat(buffer);
			break;
		case 24:
			
			break;	
		case 16:
			buffer.position(buffer.position() + 4);
			break;
			
		case 36:
			buffer.position(buffer.position() + 24);
			break;		
		case 4:
			break;
		case 28:
			buffer.position(buffer.position() + 16);
			break;
			
		default:
			throw new IOException("Unkown UVN data Type! " + perUVNSize);
		}
		float u = BufferUtil.readBytesAsShort(buffer, 2);
		float v = BufferUtil.readBytesAsShort(buffer, 2);
		// v is flipped so that a stored 0 becomes 1 and 32767 becomes 0, while u is only scaled.
		coord[0] = u / MOD;
		coord[1] = 1 - v / MOD;
		
		return coord;	
	}
	
	
	protected float[] readVertexUVCoordinate(ByteBuffer buffer, int perVertexSize, boolean isMod) throws IOException {
		float u = 0;
		float v = 0;

		// Offsets are relative to where the position read stopped. Sizes 4, 42 and 56 yield (0,
		// 0). Size 28 reads two 2-byte values at once; 36 skips 24 bytes for shorts or 8 for
		// floats, and 48 and 52 skip 24. Float UVs are returned without the v flip, and an unknown
		// size throws.
		switch (perVertexSize) {
		case 4:

			break;
		case 28:

			u = BufferUtil.readBytesAsInt(buffer, 2);
			v = BufferUtil.readBytesAsInt(buffer, 2);

			u = u / MOD;
			v = 1 - v / MOD;
			break;
		case 36:

			if (isMod) {
				buffer.position(buffer.position() + 24);
				u = BufferUtil.readBytesAsInt(buffer, 2);
				v = BufferUtil.readBytesAsInt(buffer, 2);
				u = u / MOD;
				v = 1 - v / MOD;

			} else {
				buffer.position(buffer.position() + 8);
				u = BufferUtil.readFloat(buffer);
				v = BufferUtil.readFloat(buffer);
			}

			break;
		case 42:
			
			buffer.position(buffer.position() + 4);
			break;
		case 48:
			buffer.position(buffer.position() + 24);
			u = BufferUtil.readBytesAsInt(buffer, 2);
			v = BufferUtil.readBytesAsInt(buffer, 2);
			u = u / MOD;
			v = 1 - v / MOD;
			
			break;
		case 52:
			
			buffer.position(buffer.position() + 24);
			u = BufferUtil.readFloat(buffer);
			v = BufferUtil.readFloat(buffer);
			
			break;
		case 56:
			
			buffer.position(buffer.position() + 4);
			break;
			
		default:
			throw new IOException("Unkown Vertex data Type! " + perVertexSize);
		}

		return new float[] { u, v };
	}

	/**
	 * Unlike readFaceIndices, the indices stay absolute (not reduced by vertStart), and all
	 * children's triangles are appended to one flat list.
	 */
	public List<Integer> resolveIg3DModelFaceData(N2k3DModelPart model, ByteFileReader in)
			throws IOException {
		in.seek(model.faceDataStart);
		ByteBuffer buffer = ByteBuffer.allocate(model.faceDataSize << 1);//每个索引2字节
		in.read(buffer.array());
		buffer.rewind();

		List<Integer> faceIndexes = new ArrayList<Integer>();

		int l = model.childParts.length;

		for (int i = 0; i < l; i++) {
			N2k3DChildModelPart m = model.childParts[i];
			int len = m.indexCount;  //索引数量
			int f0, f1, f2;
			buffer.rewind();
			int nn = 0;
			
			// indexStart counts 2-byte indices, so shifting left by one gives the byte offset,
			// e.g. index 50 is at byte 100.
			buffer.position(m.indexStart << 1);
			f0 = BufferUtil.readBytesAsInt(buffer, 2);
			f1 = BufferUtil.readBytesAsInt(buffer, 2);
			f2 = BufferUtil.readBytesAsInt(buffer, 2);
			
			//跳过开头的退化三角形
			while (f0 == f1 | f0 == f2 | f2 == f1) {
				f0 = f1;
				f1 = f2;
				f2 = BufferUtil.readBytesAsInt(buffer, 2);
				nn++;
			}
			
			// 第一个面也按其在条带中的奇偶定顺序
			faceIndexes.add(nn % 2 == 0 ? f0 : f2);
			faceIndexes.add(f1);
			faceIndexes.add(nn % 2 == 0 ? f2 : f0);

			// 关于索引 共有len个索引，（0）前两个点不画，从第3个点开始画
			// 每个新点和前两个点组成一个面，奇偶面交替反转顺序

			for (int j = 3 + nn; j < len; j++) {
				f0 = f1;
				f1 = f2;
				f2 = BufferUtil.readBytesAsInt(buffer, 2);
				if (!(f0 == f1 | f0 == f2 | f2 == f1)) {
					if (j % 2 == 0) {
						faceIndexes.add(f0);
						faceIndexes.add(f1);
						faceIndexes.add(f2);
					} else {
						faceIndexes.add(f2);
						faceIndexes.add(f1);
						faceIndexes.add(f0);
					}
				}

			}
		}

		return faceIndexes;
	}

	/**
	 * Treats the whole buffer as one strip of capacity / 2 indices, counted from the first two
	 * reads, so it expects the position to start at 0. Here an even i emits f2,f1,f0 and an odd i
	 * emits f0,f1,f2, and repeated-index windows are dropped. The result is a direct IntBuffer
	 * filled with put.
	 */
	static IntBuffer readTriangleStrip(ByteBuffer buffer) throws IOException {
		int f0, f1, f2;
		List<Integer> pool = new ArrayList<Integer>();

		f0 = BufferUtil.readBytesAsInt(buffer, 2);
		f1 = BufferUtil.readBytesAsInt(buffer, 2);
		for (int i = 2; i < buffer.capacity() / 2; i++) {

			if (i % 2 == 0) {
				f2 = BufferUtil.readBytesAsInt(buffer, 2);
				if (!(f2 == f0 | f2 == f1 | f0 == f1)) {
					pool.add(f2);
					pool.add(f1);
					pool.add(f0);
				}

				f0 = f1;
				f1 = f2;

			} else {
				f2 = BufferUtil.readBytesAsInt(buffer, 2);
				if (!(f2 == f0 | f2 == f1 | f0 == f1)) {
					pool.add(f0);
					pool.add(f1);
					pool.add(f2);
				}

				f0 = f1;
				f1 = f2;

			}
		}

		// 符合opengl索引
		IntBuffer indexBuffer = BufferUtil.allocateIntBufferDirect(pool.size());

		for (int i = 0; i < pool.size(); i++) {
			indexBuffer.put(pool.get(i));
		}

		return indexBuffer;

	}

	/**
	 * 获取面索引 Triangles Strip
	 * 
	 * @param model
	 * @param in
	 * @param flag
	 *            非空时不减去子模型的顶点偏移值
	 * @return
	 * @throws IOException
	 */
	static List<IntBuffer> readFaceIndices(N2k3DModelPart model, ByteFileReader in, boolean... flag) throws IOException {

		// Children with vertNum 0 add no entry, so the returned list can be shorter than
		// childParts. Any flag argument keeps the indices absolute; otherwise vertStart is
		// subtracted, e.g. a stored 105 with vertStart 100 gives local index 5, matching the
		// per-child vertex buffers.
		List<IntBuffer> faceIndices = new ArrayList<IntBuffer>();

		in.seek(model.faceDataStart);
		ByteBuffer buffer = ByteBuffer.allocate(model.faceDataSize << 1);
		in.read(buffer.array());

		// 声明变量
		int l = model.childParts.length;
		// 遍历所有子模型
		for (int i = 0; i < l; i++) {
			N2k3DChildModelPart child = model.childParts[i];
			List<Integer> pool = new ArrayList<Integer>();
			int len = child.indexCount;
			// 无意义子模型跳过
			if (child.vertNum == 0) {
				continue;
			}

			int i0, i1, i2;
			int offset = child.vertStart;

			// 是否raw
			if (flag.length > 0) {
				offset = 0;
			}
			/* ****************读取Triangle Strip**************** */
			// 每个子模型有一个顶点偏移值，读取时需要减掉this偏移值,得到局部索引值
			buffer.rewind();
			// The shared buffer is rewound and repositioned per child, because each child's strip
			// starts at its own indexStart.
			buffer.position(child.indexStart << 1);
			i0 = BufferUtil.readBytesAsInt(buffer, 2) - offset;
			i1 = BufferUtil.readBytesAsInt(buffer, 2) - offset;
			i2 = BufferUtil.readBytesAsInt(buffer, 2) - offset;
			// 根据偏移值读取到第一个有效面之后循环
			int acc = 0;
			// acc累计 Degenerate
			while (i0 == i1 | i0 == i2 | i2 == i1) {
				i0 = i1;
				i1 = i2;
				i2 = BufferUtil.readBytesAsInt(buffer, 2) - offset;
				acc++;
			}
			// 添加第一个面, 按其在条带中的奇偶定顺序
			pool.add(acc % 2 == 0 ? i0 : i2);
			pool.add(i1);
			pool.add(acc % 2 == 0 ? i2 : i0);

			// 读取剩下的面
			for (int j = 3 + acc; j < len; j++) {
				i0 = i1;
				i1 = i2;
				i2 = BufferUtil.readBytesAsInt(buffer, 2) - offset; // 每次都得重新计算i2

				// i2确保上一轮的i0,i1
				// 不等于当期的i2，确保是面数据，否则为点
				if (!(i0 == i1 | i0 == i2 | i2 == i1)) {

					if (j % 2 == 0) {
						pool.add(i0);
						pool.add(i1);
						pool.add(i2);
					} else {
						pool.add(i2);
						pool.add(i1);
						pool.add(i0);
					}
				}

			}

			// The same buffer is both stored on the child as coordsIndex and returned in the list.
			IntBuffer indexBuffer = IntBuffer.allocate(pool.size());

			for (int ini = 0; ini < pool.size(); ini++) {
				indexBuffer.put(pool.get(ini));
			}
			indexBuffer.rewind();
			child.coordsIndex = indexBuffer;
			faceIndices.add(indexBuffer);

		}

		return faceIndices;
	}
	
	
}
