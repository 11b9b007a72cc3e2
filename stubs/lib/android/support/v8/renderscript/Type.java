// Stand-in for the RenderScript support runtime (android.support.v8.renderscript), which no
// registry here serves: the members the app calls, computing in Java on the allocations' pixels.
package android.support.v8.renderscript;

public class Type extends BaseObj {
    final int x, y, z;

    private Type(RenderScript rs, int x, int y, int z) {
        super(rs);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static class Builder {
        private final RenderScript rs;
        private int x = 1, y = 1, z = 1;

        public Builder(RenderScript rs, Element element) {
            this.rs = rs;
        }

        /**
         * Values below 1 are kept here; the library throws for them.
         */
        public Builder setX(int value) {
            x = value;
            return this;
        }

        public Builder setY(int value) {
            y = value;
            return this;
        }

        public Builder setZ(int value) {
            z = value;
            return this;
        }

        public Type create() {
            return new Type(rs, x, y, z);
        }
    }
}
