/*
 * IFF file type for this version; it only passes the file to BaseIffFile.
 */
package calvevex.filedesc.v2009;

import java.io.File;
import java.io.IOException;

import calvevex.filedesc.BaseIffFile;

public class IffFile extends BaseIffFile {

	public IffFile(File fileIn) throws IOException {
		super(fileIn);
	}
}
