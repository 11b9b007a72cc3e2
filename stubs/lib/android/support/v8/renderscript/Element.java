// Stand-in for the RenderScript support runtime (android.support.v8.renderscript), which no
// registry here serves: the members the app calls, computing in Java on the allocations' pixels.
package android.support.v8.renderscript;

public class Element extends BaseObj {
    private Element(RenderScript rs) {
        super(rs);
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(rs);
    }

    public static Element F32(RenderScript rs) {
        return new Element(rs);
    }

    public static Element ALLOCATION(RenderScript rs) {
        return new Element(rs);
    }

    public static Element SCRIPT(RenderScript rs) {
        return new Element(rs);
    }
}
