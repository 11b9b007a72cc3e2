// Stand-in for the RenderScript support runtime (android.support.v8.renderscript), which no
// registry here serves: the members the app calls, computing in Java on the allocations' pixels.
package android.support.v8.renderscript;

public class ScriptIntrinsicColorMatrix extends ScriptIntrinsic {
    private float[] m = new Matrix3f().values;

    private ScriptIntrinsicColorMatrix(RenderScript rs) {
        super(rs);
    }

    public static ScriptIntrinsicColorMatrix create(RenderScript rs, Element element) {
        return new ScriptIntrinsicColorMatrix(rs);
    }

    public void setColorMatrix(Matrix3f matrix) {
        m = matrix.values.clone();
    }

    /** Each output channel y is the sum over input channels x of the matrix at (x, y). */
    public void forEach(Allocation in, Allocation out) {
        for (int i = 0; i < in.cells.length; i++) {
            int c = in.cells[i];
            float r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            out.cells[i] = argb(c >>> 24, m[0] * r + m[3] * g + m[6] * b, m[1] * r + m[4] * g + m[7] * b, m[2] * r + m[5] * g + m[8] * b);
        }
    }
}
