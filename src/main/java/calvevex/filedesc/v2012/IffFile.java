/*
 * IFF file type for this version; it passes the file to BaseIffFile and supplies
 * VertexDataReader2012 as its model part reader.
 */
package calvevex.filedesc.v2012;

import java.io.File;
import java.io.IOException;

import calvevex.filedesc.BaseIffFile;
import calvevex.filedesc.N2kModelPartReader;

public class IffFile extends BaseIffFile {

	public IffFile(File fileIn) throws IOException {
		super(fileIn);
	}

	@Override
	protected N2kModelPartReader getN2kModelPartReader() {
		return new VertexDataReader2012(this);
	}
}
