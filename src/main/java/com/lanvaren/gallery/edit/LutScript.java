/*
 * Follows the LutBlendScript pattern without a ratio: setters write slots 0 to 3 (input
 * allocation, output allocation, script, strength) through setVar and mirror each value in a
 * field. invokeScript runs invokable slot 0 of the kernel loaded from the given resource id. The
 * setters are synchronized on the instance, so two threads setting values finish one write and its
 * field copy before the other begins.
 */
package com.lanvaren.gallery.edit;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

public class LutScript extends ScriptC {


    private Element allocationElement;
    private Element scriptElement;


    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private float strength;
    private Element floatElement;
    private Element rgba8Element;
    private Script scriptRef;


    public LutScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);

        this.allocationElement = Element.ALLOCATION(rs);
        this.scriptElement = Element.SCRIPT(rs);

        this.floatElement = Element.F32(rs);
        this.rgba8Element = Element.U8_4(rs);

    }

    public void invokeScript(){
        invoke(0);
    }

    public synchronized void setStrength(float strength) {
        setVar(3, strength);
        this.strength = strength;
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
