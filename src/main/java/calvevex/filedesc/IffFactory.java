/*
 * Maps a version number to the matching IffFile subclass, built directly from the file; any number
 * other than 2009 to 2012 raises an IOException.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;

import calvevex.filedesc.v2009.IffFile;

public class IffFactory {
	public static BaseIffFile readIffFile(File file, int version)
			throws IOException {
		switch (version) {
		case 2009:
			return new IffFile(file);
		case 2010:
			return new calvevex.filedesc.v2010.IffFile(file);
		case 2011:
			return new calvevex.filedesc.v2011.IffFile(file);
		case 2012:
			return new calvevex.filedesc.v2012.IffFile(file);
		default:
			throw new IOException("Unkown Iff File version: " + version);
		}
	}
}
