/*
 * Reads triangle meshes for a set of model parts from a file and builds a Java 3D scene with one
 * Shape3D per child mesh, plus two lights. load resets the instance state, and loadParts fills two
 * things: the flat vertices list and vertexGroups, which holds six lists per child. centerAndScale
 * then changes the shared Point3f objects in place, so every child's list sees the normalized
 * coordinates. buildBranchGroup walks vertexGroups and turns each child's lists into geometry.
 * Scaling must run before building, and because all these steps share the instance fields,
 * concurrent loads on one loader would interfere.
 */
package calvevex.filedesc;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.objectfile.ObjectFile;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import calvevex.util.ByteFileReader;

/**
 * Adds its own load overload to ObjectFile's type instead of parsing text input.
 */
public class N2kModelLoader extends ObjectFile {

	/**
	 * During loading, this holds every vertex of every child. During building, it is reassigned to
	 * one child's list at a time.
	 */
	private ArrayList<Point3f> vertices;
	private ArrayList<TexCoord2f> texCoords;
	private ArrayList<Vector3f> normals;
	private ArrayList<Integer> faceIndices;
	private ArrayList<Integer> colorIndices;
	private String modelName;
	/**
	 * Holds six consecutive entries per child mesh: positions, face indices, normals, colour
	 * indices, texture coordinates, and a second copy of the face indices.
	 */
	private ArrayList<List<?>> vertexGroups;
	/**
	 * Keeps the coordinate array of the most recently built child.
	 */
	private Point3f[] vertexArray = null;
	private Appearance appearance = null;

	/**
	 * The appearance passed in is shared by every Shape3D produced.
	 */
	public BranchGroup load(BaseIffFile iff, N2k3DModelPart[] models, Appearance appearance)
			throws IncorrectFormatException, ParsingErrorException, IOException {
		vertices = new ArrayList<Point3f>();
		texCoords = new ArrayList<TexCoord2f>();
		normals = new ArrayList<Vector3f>();
		faceIndices = new ArrayList<Integer>();
		colorIndices = new ArrayList<Integer>();
		modelName = null;
		this.appearance = appearance;
		vertexGroups = new ArrayList<List<?>>();
		loadParts(iff, models);
		centerAndScale();
		return buildBranchGroup();
	}

	/**
	 * The reader is opened once and closed by try-with-resources after all parts are read, even if
	 * a read throws.
	 */
	private void loadParts(BaseIffFile file, N2k3DModelPart[] parts) throws IOException {
		try (ByteFileReader reader = new ByteFileReader(file.getFile(), "r")) {
			for (int i = 0; i < parts.length; i++) {
				N2k3DModelPart part = parts[i];
				// The list returned here alternates per child: index 2j holds the positions and
				// 2j+1 holds the texture coordinates.
				List vertexGroup = file.getChildModelVertets(part, reader);
				List fc = file.getChildModelFaces(part, reader);
				for (int j = 0; j < part.getChildNum(); j++) {
					FloatBuffer verts = (FloatBuffer) vertexGroup.get(j << 1);
					FloatBuffer texc = (FloatBuffer) vertexGroup.get((j << 1) + 1);
					List v = new ArrayList<Point3f>();
					List indices = new ArrayList<Integer>();
					ArrayList<Integer> ignored1 = new ArrayList<Integer>();
					ArrayList<Integer> ignored2 = new ArrayList<Integer>();
					List texx = new ArrayList<TexCoord2f>();
					List faces = new ArrayList<Integer>();
					// Each vertex uses three floats, so a capacity of 12 gives 4 vertices. Any
					// remainder floats are dropped.
					int vertexCount = verts.capacity() / 3;
					for (int k = 0; k < vertexCount; k++) {
						Point3f p3d = new Point3f();
						// These are relative reads, so the position and texture buffers must start
						// at position zero and hold two texture floats for every vertex.
						float x = verts.get();
						float y = verts.get();
						float z = verts.get();
						p3d.x = x;
						p3d.y = y;
						p3d.z = z;
						v.add(p3d);
						// The same Point3f is added to both lists, so the later in-place scaling
						// also shows in the child's list.
						vertices.add(p3d);
						TexCoord2f p2d = new TexCoord2f();
						float tu = texc.get();
						float tv = texc.get();
						p2d.x = tu;
						p2d.y = tv;
						texx.add(p2d);
					}
					IntBuffer face = (IntBuffer) fc.get(j);
					// This uses the backing array's length, so the buffer must be array-backed.
					// For example, 9 ints give 3 triangles.
					int faceCount = face.array().length / 3;
					for (int k = 0; k < faceCount; k++) {
						int v1 = face.get();
						int v2 = face.get();
						int v3 = face.get();
						indices.add(v1);
						indices.add(v2);
						indices.add(v3);
						faces.add(v1);
						faces.add(v2);
						faces.add(v3);
					}
					// The order of these six adds must match the offsets read in buildBranchGroup.
					// The two empty lists leave normals and colour indices empty.
					vertexGroups.add(v);
					vertexGroups.add(indices);
					vertexGroups.add(ignored1);
					vertexGroups.add(ignored2);
					vertexGroups.add(texx);
					vertexGroups.add(faces);
				}
			}
		}
	}

	/**
	 * These helpers copy list elements into a typed array. They throw ClassCastException if an
	 * element has another type.
	 */
	private static Point3f[] toPoint3fArray(ArrayList list) {
		Point3f[] p3d = new Point3f[list.size()];
		for (int i = 0; i < list.size(); i++) {
			p3d[i] = (Point3f) list.get(i);
		}
		return p3d;
	}

	private static Vector3f[] toVector3fArray(ArrayList list) {
		Vector3f[] v3d = new Vector3f[list.size()];
		for (int i = 0; i < list.size(); i++) {
			v3d[i] = (Vector3f) list.get(i);
		}
		return v3d;
	}

	private static TexCoord2f[] toTexCoord2fArray(ArrayList list) {
		TexCoord2f[] t2d = new TexCoord2f[list.size()];
		for (int i = 0; i < list.size(); i++) {
			t2d[i] = (TexCoord2f) list.get(i);
		}
		return t2d;
	}

	private BranchGroup buildBranchGroup() {
		BranchGroup objRoot = new BranchGroup();
		// Steps by six because each child contributes six entries to vertexGroups.
		for (int gcc = 0; gcc < vertexGroups.size(); gcc += 6) {
			vertices = (ArrayList<Point3f>) vertexGroups.get(gcc);
			faceIndices = (ArrayList<Integer>) vertexGroups.get(gcc + 1);
			normals = (ArrayList<Vector3f>) vertexGroups.get(gcc + 2);
			colorIndices = (ArrayList<Integer>) vertexGroups.get(gcc + 3);
			texCoords = (ArrayList<TexCoord2f>) vertexGroups.get(gcc + 4);
			int vnum = vertices.size() / 3;
			vertexArray = toPoint3fArray(vertices);
			Vector3f[] normalArray = null;
			if (normals.size() > 0) {
				normalArray = new Vector3f[vnum];
				normals.toArray(normalArray);
			}
			TexCoord2f[] texcArray = null;
			if (texCoords.size() > 0) {
				TexCoord2f[] texcArrayCache = new TexCoord2f[vnum];
				texcArray = texCoords.toArray(texcArrayCache);
			}
			// The normals list is always empty here, so this flag is true and NormalGenerator
			// computes the normals.
			boolean needApproxNormals = normalArray == null || normalArray.length == 0;
			boolean usingTexture = texcArray != null && texcArray.length > 0;
			if (!needApproxNormals) {
				toVector3fArray(normals);
			}
			if (usingTexture) {
				toTexCoord2fArray(texCoords);
			}
			// The 1 selects a triangle-array primitive, so every three indices form one triangle.
			GeometryInfo gi = new GeometryInfo(1);
			gi.setCoordinates(vertexArray);
			IntBuffer fi = IntBuffer.allocate(faceIndices.size());
			// Only whole triplets are copied, so a trailing one or two indices are ignored.
			int faceSize = fi.capacity() / 3;
			for (int i = 0; i < faceSize; i++) {
				fi.put(faceIndices.get(i * 3));
				fi.put(faceIndices.get(i * 3 + 1));
				fi.put(faceIndices.get(i * 3 + 2));
			}
			fi.rewind();
			// The same index array serves coordinates, colours or texture coordinates, and
			// normals. This works because those per-vertex lists are parallel to the positions.
			gi.setCoordinateIndices(fi.array());
			fi.rewind();
			// Only meshes with no vertices reach this branch, because every vertex gets a texture
			// coordinate.
			if (!usingTexture) {
				byte[] colorCache = new byte[vnum * 3];
				for (int i = 0; i < vnum; i++) {
					colorCache[i * 3] = (byte) 0xFF;
					colorCache[i * 3 + 1] = (byte) 0xAE;
					colorCache[i * 3 + 2] = 1;
				}
				gi.setColorIndices(fi.array());
				gi.setColors3(colorCache);
			} else {
				// Sets one texture-coordinate set with two components per coordinate.
				gi.setTextureCoordinateParams(1, 2);
				gi.setTextureCoordinateIndices(0, fi.array());
				gi.setTextureCoordinates(0, texcArray);
			}
			fi.rewind();
			if (needApproxNormals) {
				NormalGenerator ng = new NormalGenerator();
				ng.generateNormals(gi);
			} else {
				gi.setNormalIndices(fi.array());
				gi.setNormals(normalArray);
			}
			Shape3D shape = new Shape3D(gi.getGeometryArray(true, true, false));
			shape.setAppearance(appearance);
			objRoot.addChild(shape);
		}
		// A white directional light is bounded by a sphere of radius 1000 at the origin. This
		// comfortably covers the model, which has been scaled to fit the range minus one to one.
		Color3f light1Color = new Color3f(1.0f, 1.0f, 1.0f);
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
		Vector3f light1Direction = new Vector3f(4.0f, -7.0f, -12.0f);
		DirectionalLight light1 = new DirectionalLight(light1Color, light1Direction);
		light1.setInfluencingBounds(bounds);
		objRoot.addChild(light1);
		AmbientLight ambientLightNode = new AmbientLight(new Color3f(0.5f, 0.5f, 0.5f));
		objRoot.addChild(ambientLightNode);
		return objRoot;
	}

	private Point3f[] computeBounds() {
		Point3f v = new Point3f();
		Point3f[] bounds = null;
		bounds = new Point3f[2];
		// The bounds start inverted so that the first vertex sets both corners. With no vertices
		// they remain at these extremes.
		bounds[0] = new Point3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
		bounds[1] = new Point3f(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		for (int i = 0; i < vertices.size(); i++) {
			v = vertices.get(i);
			if (v.x < bounds[0].x)
				bounds[0].x = v.x;
			if (v.x > bounds[1].x)
				bounds[1].x = v.x;
			if (v.y < bounds[0].y)
				bounds[0].y = v.y;
			if (v.y > bounds[1].y)
				bounds[1].y = v.y;
			if (v.z < bounds[0].z)
				bounds[0].z = v.z;
			if (v.z > bounds[1].z)
				bounds[1].z = v.z;
		}
		return bounds;
	}

	private void centerAndScale() {
		Point3f v = new Point3f();
		Point3f[] bounds = null;
		bounds = computeBounds();
		// The translation is minus the box midpoint. For x in 2 to 6, y in 0 to 2 and z in 0 to 1,
		// it is (-4, -1, -0.5).
		Vector3f translation = new Vector3f(-0.5f * (bounds[0].x + bounds[1].x),
				-0.5f * (bounds[0].y + bounds[1].y), -0.5f * (bounds[0].z + bounds[1].z));
		// scale by the largest extent of the bounding box
		float size = bounds[1].x - bounds[0].x;
		if (size < bounds[1].y - bounds[0].y)
			size = bounds[1].y - bounds[0].y;
		if (size < bounds[1].z - bounds[0].z)
			size = bounds[1].z - bounds[0].z;
		// This is half the largest extent. In the example, 4 divided by 2 gives 2, so (6, 2, 1)
		// maps to (1, 0.5, 0.25), and every coordinate ends in the range minus one to one. If
		// every vertex is the same point, the size is zero and the division yields NaN.
		size = size / 2.0f;
		for (int i = 0; i < vertices.size(); i++) {
			v = vertices.get(i);
			v.add(v, translation);
			v.x = v.x / size;
			v.y = v.y / size;
			v.z = v.z / size;
		}
	}
}
