/*
 * Holds parsed header values of a package file: data, texture and index offsets, texture and model
 * counts, and the texture and model arrays. The package-private fields are filled by code in the
 * same package.
 */
package calvevex.filedesc;

import java.util.List;

public class N2kPackageFile {
	
	/** 数据内容偏移 */
	long dataOffset;
	
	/** 贴图数量 */
	int textureNum;

	/** 贴图头偏移 */
	long textureOffset;
	int flagsD;
	int flagsE;
	int flagsF;

	long extraOffset;

	/** 模型数量 */
	int modelNum;

	long indexOffset;

	N2kTextureFile[] textures;

	N2k3DModelPart[] models;

	public int getModelNum() {
		return modelNum;
	}

	public N2k3DModelPart[] getModels() {
		return models;
	}

	public List getSubFiles() {
		return null;
	}

	public int getTextureNum() {
		return textureNum;
	}

	public N2kTextureFile[] getTextures() {
		return textures;
	}

}
