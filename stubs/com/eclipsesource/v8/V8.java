// Stand-in for J2V8's com.eclipsesource.v8.V8 (the J2V8 engine is not served on Maven Central):
// the runtime's global object, holding the values set on it.
package com.eclipsesource.v8;

public class V8 extends V8Object {

    public static V8 createV8Runtime() {
        return new V8();
    }
}
