// Stand-in for the RenderScript support runtime (android.support.v8.renderscript), which no
// registry here serves: the members the app calls, computing in Java on the allocations' pixels.
package android.support.v8.renderscript;

public class BaseObj {
    BaseObj(RenderScript rs) {
    }

    /** Nothing native to free here: the pixels are Java arrays that the collector takes. */
    public void destroy() {
    }
}
