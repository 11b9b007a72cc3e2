// Stand-in for the RenderScript support runtime (android.support.v8.renderscript), which no
// registry here serves: the members the app calls, computing in Java on the allocations' pixels.
package android.support.v8.renderscript;

public class Matrix3f {
    final float[] values = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    /** Column x, row y, as RenderScript stores it. */
    public void set(int x, int y, float value) {
        values[x * 3 + y] = value;
    }
}
