/*
 * Provides a deep copy by Java serialization and a main method that starts an external command
 * through Runtime.exec.
 */
package calvevex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CloneTool {
	public static void main(String[] args) {
		try {
			Runtime.getRuntime().exec("Nba2k9ModTool.jar");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Round-trips obj through in-memory object streams, so obj and everything it reaches must be
	 * Serializable. Any failure, such as NotSerializableException, is rethrown as
	 * IllegalArgumentException.
	 */
	public static Object deepClone(Object obj) {
		Object cloneObj = null;

		try {
			ByteArrayOutputStream baoput = new ByteArrayOutputStream();
			ObjectOutputStream ooput = new ObjectOutputStream(baoput);
			ooput.writeObject(obj);

			ByteArrayInputStream baiput = new ByteArrayInputStream(baoput.toByteArray());
			ObjectInputStream oiput = new ObjectInputStream(baiput);

			cloneObj = oiput.readObject();
		} catch (Exception e) { 
			throw new IllegalArgumentException("Can`t clone " + obj, e);
		}

		return cloneObj;
	}

	public static void serialFile(File saveFile) throws IOException {
	}
}
