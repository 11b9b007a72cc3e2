// Stand-in for the RenderScript support runtime (android.support.v8.renderscript), which no
// registry here serves: the members the app calls, computing in Java on the allocations' pixels.
// No RenderScript compiler is here, so a kernel's bitcode can't run: the app's three kernels run in
// Java, chosen by the entry name of the raw resource the script is built from. invoke(0) runs the
// kernel from the input allocation (slot 0) into the output allocation (slot 1):
// brightness (slot 3 strength, 0 to 1: 0 keeps the image, more is brighter), brightcontrastfilter
// (the same and slot 4 ratio, -0.25 to 0.25, the contrast, 0 keeps it) and saturation (slot 2:
// 0 grey, 1 keeps the image, 2 twice as saturated).
package android.support.v8.renderscript;

import android.content.res.Resources;

public class ScriptC extends Script {
    private final String kernel;

    protected ScriptC(RenderScript rs, Resources resources, int resourceId) {
        super(rs);
        kernel = resources.getResourceEntryName(resourceId);
    }

    /**
     * The slot is ignored: any slot runs the kernel named by the resource.
     */
    protected void invoke(int slot) {
        Allocation in = (Allocation) vars.get(0), out = (Allocation) vars.get(1);
        for (int i = 0; i < in.cells.length; i++) {
            int c = in.cells[i];
            float[] rgb = {(c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff};
            float grey = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
            for (int k = 0; k < 3; k++) {
                switch (kernel) {
                    case "saturation":
                        rgb[k] = grey + number(2) * (rgb[k] - grey);
                        break;
                    case "brightcontrastfilter":
                        rgb[k] = Math.max(0, Math.min(255, (rgb[k] - 127.5f) * (1 + 4 * number(4)) + 127.5f));
                        // and the brightness below
                    case "brightness":
                        rgb[k] += (255 - rgb[k]) * number(3);
                        break;
                    default:
                        throw new IllegalStateException("no kernel " + kernel);
                }
            }
            out.cells[i] = argb(c >>> 24, rgb[0], rgb[1], rgb[2]);
        }
    }

    private float number(int slot) {
        Object value = vars.get(slot);
        return value == null ? 0 : (Float) value;
    }
}
