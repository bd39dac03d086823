// Stand-in for J2V8's com.eclipsesource.v8.V8Object (J2V8 is not served on Maven Central for both
// x86 and Arm): a JS object of the runtime, held as a Rhino object in the runtime's scope.
package com.eclipsesource.v8;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class V8Object {

    Scriptable object;

    V8Object() {
    }

    public V8Object(V8 v8) {
        try (Context cx = V8.enter()) {
            object = cx.newObject(v8.object);
        }
    }

    private V8Object put(String key, Object value) {
        ScriptableObject.putProperty(object, key, value);
        return this;
    }

    public V8Object add(String key, int value) {
        return put(key, value);
    }

    public V8Object add(String key, double value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Object value) {
        return put(key, value.object);
    }

    /** Rhino's objects are garbage collected: releasing a handle frees nothing. */
    public void release() {
    }

    /**
     * Makes jsFunctionName a function of this object that calls the public method methodName of
     * object with the JS arguments converted to parameterTypes (missing ones are null/0).
     */
    public void registerJavaMethod(final Object object, String methodName, String jsFunctionName,
                                   final Class<?>[] parameterTypes) {
        final Method method;
        try {
            method = object.getClass().getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        put(jsFunctionName, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                Object[] javaArgs = new Object[parameterTypes.length];
                for (int i = 0; i < javaArgs.length; i++) {
                    Object arg = i < args.length ? args[i] : Undefined.instance;
                    javaArgs[i] = arg == null || arg instanceof Undefined
                            ? (parameterTypes[i].isPrimitive() ? Context.jsToJava(0, parameterTypes[i]) : null)
                            : Context.jsToJava(arg, parameterTypes[i]);
                }
                try {
                    Object result = method.invoke(object, javaArgs);
                    return result == null ? null : Context.javaToJS(result, scope);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw Context.throwAsScriptRuntimeEx(e.getCause());
                }
            }
        });
    }
}
