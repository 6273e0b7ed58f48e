package calvevex.filedesc;

import java.nio.ByteBuffer;

/**
 * Nothing in this class assigns these fields, so every getter returns null or zero until they are
 * set.
 */
public class N2kTextureFile {
	
	protected long serial; //8 bytes serial number
	protected String pixelFormat;//Pixel Format, ie DXT5 or such
	protected int bmpFlag;//if BMP
	protected ByteBuffer pixelData;//can be the read pixel Data
	protected int width, height;
	protected long headerStart, dataStart, dataSize;
	protected static final int headerSize = 240;//size of texture header within IFF file
	
	protected short flag;
	protected int dataType = 0;
	protected DataBlockIndex index;
	protected int indexType;
	protected String fileType;
	protected int mip;

	
	public String toString() {
		return String.format("PixelFormat: %s, Width: %d, Height: %d", pixelFormat, width, height);
	}
	
	public String getPixelFormat() {
		return pixelFormat;
	}
	
	/**
	 * Returns the stored buffer itself, so reads by one caller move its position for all.
	 */
	public ByteBuffer getPixelData() {
		return this.pixelData;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public long getDataSize() {
		return this.dataSize;
	}
	
	public String getFileType() {
		return fileType;
	}

}
