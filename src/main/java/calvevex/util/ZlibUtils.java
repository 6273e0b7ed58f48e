/*
 * Inflates a whole zlib stream, 8 KB at a time, until it ends. A stall that needs more input or a
 * dictionary throws IOException, a DataFormatException is wrapped as one, and end() frees the
 * inflater on every path.
 */
package calvevex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZlibUtils {

	public static byte[] decompress(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
		byte[] buffer = new byte[8192];
		try {
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IOException("Broken ZLIB Data");
				out.write(buffer, 0, count);
			}
		} catch (DataFormatException e) {
			throw new IOException(e);
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
