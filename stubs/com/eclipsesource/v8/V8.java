// Stand-in for J2V8's com.eclipsesource.v8.V8 (J2V8 is not served on Maven Central for both x86 and
// Arm): the runtime hands its scripts on to Rhino, interpreted, in one global scope.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class V8 extends V8Object {

    private V8() {
        try (Context cx = enter()) {
            object = cx.initStandardObjects();
        }
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    static Context enter() {
        Context cx = Context.enter();
        cx.setInterpretedMode(true);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    /**
     * Returns the script's value: null for undefined, a String, Number or Boolean, or a V8Object.
     * Script errors are thrown as Rhino's RhinoException.
     */
    public Object executeScript(String script, String scriptName, int lineNumber) {
        try (Context cx = enter()) {
            Object result = cx.evaluateString(object, script, scriptName, lineNumber, null);
            if (result instanceof Undefined) {
                return null;
            }
            if (result instanceof CharSequence) {
                return result.toString();
            }
            if (result instanceof Scriptable) {
                V8Object value = new V8Object();
                value.object = (Scriptable) result;
                return value;
            }
            return result;
        }
    }

    public void executeVoidScript(String script) {
        executeScript(script, null, 0);
    }

    /** Rhino's objects are garbage collected; the runtime only drops its scope. */
    public void release() {
        object = null;
    }
}
