package com.lanvaren.gallery.edit;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Wraps the saturation kernel; setVar slots 0 to 2 are input, output and saturation, in the
 * kernel's global order. A saturation of 0 is grey, 1 leaves the image as it is, 2 doubles it.
 */
public class SaturationFilter extends ScriptC {

    public SaturationFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    /**
     * Both methods lock this filter, so one thread's apply never sees another thread's changes
     * halfway through setting its globals.
     */
    public synchronized void setSaturation(float saturation) {
        setVar(2, saturation);
    }

    public synchronized void apply(Allocation in, Allocation out) {
        setVar(0, in);
        setVar(1, out);
        // Runs the kernel with the saturation set most recently. Input and output are set again on
        // every apply.
        invoke(0);
    }
}
