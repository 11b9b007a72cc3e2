// Stand-in for the RenderScript support runtime (android.support.v8.renderscript), which no
// registry here serves: the members the app calls, computing in Java on the allocations' pixels.
// Cells of 4 bytes hold colours as Android's packed ARGB ints.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation extends BaseObj {
    final int[] cells;
    final int width, height;

    private Allocation(RenderScript rs, int width, int height, int depth) {
        super(rs);
        this.width = width;
        this.height = height;
        this.cells = new int[width * height * depth];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(rs, bitmap.getWidth(), bitmap.getHeight(), 1);
        bitmap.getPixels(allocation.cells, 0, allocation.width, 0, 0, allocation.width, allocation.height);
        return allocation;
    }

    /**
     * The Element is ignored: cells are ints, where the library sizes them by Element.
     */
    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(rs, type.x, type.y, type.z);
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(cells, 0, width, 0, 0, width, height);
    }

    public void copyFromUnchecked(int[] data) {
        System.arraycopy(data, 0, cells, 0, Math.min(data.length, cells.length));
    }
}
