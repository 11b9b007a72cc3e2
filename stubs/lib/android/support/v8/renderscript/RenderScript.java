// Stand-in for the RenderScript support runtime (android.support.v8.renderscript), which no
// registry here serves: the members the app calls, computing in Java on the allocations' pixels.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** No native context or threads stand behind this one, so there is nothing to stop. */
    public void destroy() {
    }
}
