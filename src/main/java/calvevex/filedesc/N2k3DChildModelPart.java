/*
 * Holds one sub-mesh of a model: index and vertex ranges into its parent's data, plus the decoded
 * vertex, UV and face-index buffers. The buffers are attached through setters, and the getters
 * return the stored buffers themselves.
 */
package calvevex.filedesc;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class N2k3DChildModelPart {
    int indexStart;
    int indexCount;
    int coordsStride;
    int vertStart;
    int vertNum;
    private FloatBuffer vertexCoords;
    IntBuffer coordsIndex;
    private FloatBuffer uvCoords;

    public FloatBuffer getVertexCoords() {
        return this.vertexCoords;
    }

    public IntBuffer getCoordsIndex() {
        return this.coordsIndex;
    }

    public FloatBuffer getUvCoords() {
        return this.uvCoords;
    }

    public int getVertStart() {
        return this.vertStart;
    }

    public int getVertNum() {
        return this.vertNum;
    }

    /**
     * Always returns 0, independent of any field.
     */
    public int getUvnStart() {
        return 0;
    }

    public void setVertexCoords(FloatBuffer vertexCoords) {
        this.vertexCoords = vertexCoords;
    }

    public void setUvCoords(FloatBuffer uvCoords) {
        this.uvCoords = uvCoords;
    }
}
