// Stand-in for the RenderScript support runtime (android.support.v8.renderscript), which no
// registry here serves: the members the app calls, computing in Java on the allocations' pixels.
// The LUT is indexed x = red, y = green, z = blue, read between its cells as the real one is.
package android.support.v8.renderscript;

public class ScriptIntrinsic3DLUT extends ScriptIntrinsic {
    private Allocation lut;

    private ScriptIntrinsic3DLUT(RenderScript rs) {
        super(rs);
    }

    public static ScriptIntrinsic3DLUT create(RenderScript rs, Element element) {
        // The element is not checked here; the library throws unless it is U8_4.
        return new ScriptIntrinsic3DLUT(rs);
    }

    public void setLUT(Allocation lut) {
        this.lut = lut;
    }

    public void forEach(Allocation in, Allocation out) {
        int nx = lut.width, ny = lut.height, nz = lut.cells.length / (nx * ny);
        for (int i = 0; i < in.cells.length; i++) {
            int c = in.cells[i];
            float x = ((c >> 16) & 0xff) * (nx - 1) / 255f;
            float y = ((c >> 8) & 0xff) * (ny - 1) / 255f;
            float z = (c & 0xff) * (nz - 1) / 255f;
            float[] sum = new float[3];
            for (int corner = 0; corner < 8; corner++) {
                int cx = (int) x + (corner & 1), cy = (int) y + ((corner >> 1) & 1), cz = (int) z + (corner >> 2);
                float weight = share(x, cx) * share(y, cy) * share(z, cz);
                if (weight == 0) {
                    continue;
                }
                int cell = lut.cells[Math.min(cx, nx - 1) + nx * (Math.min(cy, ny - 1) + ny * Math.min(cz, nz - 1))];
                sum[0] += weight * ((cell >> 16) & 0xff);
                sum[1] += weight * ((cell >> 8) & 0xff);
                sum[2] += weight * (cell & 0xff);
            }
            out.cells[i] = argb(c >>> 24, sum[0], sum[1], sum[2]);
        }
    }

    private static float share(float position, int cell) {
        return 1 - Math.abs(position - cell);
    }
}
