// Stand-in for the RenderScript support runtime (android.support.v8.renderscript), which no
// registry here serves: the members the app calls, computing in Java on the allocations' pixels.
// The blur is a box blur over the radius, run across and then down.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur extends ScriptIntrinsic {
    private float radius = 5;
    private Allocation input;

    private ScriptIntrinsicBlur(RenderScript rs) {
        super(rs);
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur(rs);
    }

    public void setRadius(float radius) {
        // Any radius is kept here; the library throws unless it is above 0 and at most 25.
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int w = input.width, h = input.height, r = Math.round(radius);
        int[] across = new int[w * h];
        pass(input.cells, across, w, h, 1, w, r);
        pass(across, output.cells, h, w, w, 1, r);
    }

    /** Averages each line of n cells (step apart) over the radius; lines start line apart. */
    private static void pass(int[] from, int[] to, int n, int lines, int step, int line, int r) {
        for (int l = 0; l < lines; l++) {
            int base = l * line;
            for (int i = 0; i < n; i++) {
                int a = 0, red = 0, green = 0, blue = 0, count = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(n - 1, i + r); k++) {
                    int c = from[base + k * step];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    green += (c >> 8) & 0xff;
                    blue += c & 0xff;
                    count++;
                }
                to[base + i * step] = argb(a / count, red / (float) count, green / (float) count, blue / (float) count);
            }
        }
    }
}
