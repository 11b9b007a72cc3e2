/*
 * Wraps a compiled RenderScript kernel loaded from a resource id. Each setter pushes a value into
 * script global slots 0 to 4 (input allocation, output allocation, script, strength, ratio) and
 * keeps a copy in a field. invokeScript runs the kernel's invokable at slot 0, so the globals must
 * be set before it is called.
 */
package com.lanvaren.gallery.edit;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

public class LutBlendScript extends ScriptC {

    private Element allocationElement;
    private Element scriptElement;

    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private float strength;
    private float ratio;
    private Element floatElement;
    private Element rgba8Element;
    private Script scriptRef;


    public LutBlendScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);

        this.allocationElement = Element.ALLOCATION(rs);
        this.scriptElement = Element.SCRIPT(rs);

        // These starting values live only in the Java fields; the script receives strength or
        // ratio only once setStrength or setRatio is called.
        this.strength = 0.25f;
        this.floatElement = Element.F32(rs);
        this.ratio = 0.5f;
        this.rgba8Element = Element.U8_4(rs);

    }

    public void invokeScript(){
        invoke(0);
    }

    public synchronized void setStrength(float strength) {
        setVar(3, strength);
        this.strength = strength;
    }

    public synchronized void setRatio(float ratio) {
        setVar(4, ratio);
        this.ratio = ratio;
    }

    public synchronized void setOutputAllocation(Allocation alloc) {
        setVar(1, alloc);
        this.outputAllocation = alloc;
    }

    public synchronized void setInputAllocation(Allocation alloc) {
        setVar(0, alloc);
        this.inputAllocation = alloc;
    }

    public synchronized void setScript(Script script) {
        setVar(2, script);
        this.scriptRef = script;
    }


}
