// Stand-in for the RenderScript support runtime (android.support.v8.renderscript), which no
// registry here serves: the members the app calls, computing in Java on the allocations' pixels.
package android.support.v8.renderscript;

import java.util.HashMap;

public class Script extends BaseObj {
    final HashMap<Integer, Object> vars = new HashMap<>();

    Script(RenderScript rs) {
        super(rs);
    }

    public void setVar(int index, float value) {
        vars.put(index, value);
    }

    public void setVar(int index, BaseObj value) {
        vars.put(index, value);
    }

    static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    static int argb(int alpha, float red, float green, float blue) {
        return (alpha << 24) | (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
    }
}
