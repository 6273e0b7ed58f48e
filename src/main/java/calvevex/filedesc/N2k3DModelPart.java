/*
 * Carries a model part's layout metadata: where its vertex, UV and face streams start in the file,
 * the vertex count, the byte size of each record, and its child sub-meshes. readVertexAndUvBuffers
 * reads the vertex count, record sizes, chunk count and the two start offsets.
 */
package calvevex.filedesc;

public class N2k3DModelPart {
	/**
	 * A value of 1 means positions and UVs are interleaved in one record per vertex; any other
	 * value means separate vertex and UV streams.
	 */
	int dataChunkCount;
	int modelIndex;
	int childNum;
	N2k3DChildModelPart[] childParts;
	long childTableAddr;
	long vertexInfoAddr;
	int vertexNum;
	/**
	 * Bytes per vertex record: 8 means packed 16-bit positions, other sizes start with three
	 * floats.
	 */
	int perVertexSize;
	/**
	 * Bytes per record in the separate UV stream; only 40, 36 or 24 are decoded.
	 */
	int perUVNSize;
	long uvnDataStart;
	int faceFlags;
	int faceDataSize;
	int childPartSize;
	long vertexDataStart;
	long faceDataStart;
	boolean hasUvn;

	int modelDef1;
	int modelDef2;
	int modelVersion;
	int uvnStride;
	int uvnDefType;

	int packageFlagsD;
	int packageFlagsE;
	int packageFlagsF;
	int bufferCount;
	long materialAddr;
	int extraFlags;

	public int getModelVersion() {
		return modelVersion;
	}

	public int getModelDef1() {
		return modelDef1;
	}

	public int getModelDef2() {
		return modelDef2;
	}

	public int getDataChunkCount() {
		return dataChunkCount;
	}

	public int getVertexNum() {
		return vertexNum;
	}

	public void setVertexNum(int vertexNum) {
		this.vertexNum = vertexNum;
	}

	public int getPerVertexSize() {
		return perVertexSize;
	}

	public void setPerVertexSize(int perVertexSize) {
		this.perVertexSize = perVertexSize;
	}

	public int getPerUVNSize() {
		return perUVNSize;
	}

	public long getUvnDataStart() {
		return uvnDataStart;
	}
	
	public int getUvnDefType() {
		return uvnDefType;
	}

	public int getFaceDataSize() {
		return faceDataSize;
	}

	public void setFaceDataSize(int faceDataSize) {
		this.faceDataSize = faceDataSize;
	}

	public long getVertexDataStart() {
		return vertexDataStart;
	}

	public void setVertexDataStart(long vertexDataStart) {
		this.vertexDataStart = vertexDataStart;
	}

	public long getFaceDataStart() {
		return faceDataStart;
	}

	public void setFaceDataStart(long faceDataStart) {
		this.faceDataStart = faceDataStart;
	}

	public int getChildNum() {
		return childNum;
	}

	public void setChildNum(int childNum) {
		this.childNum = childNum;
	}

	public N2k3DChildModelPart[] getChildParts() {
		return childParts;
	}


}
