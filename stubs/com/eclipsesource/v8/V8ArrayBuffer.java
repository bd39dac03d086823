// Stand-in for J2V8's com.eclipsesource.v8.V8ArrayBuffer (J2V8 is not served on Maven Central for
// both x86 and Arm): a JS ArrayBuffer of the Rhino runtime holding a copy of the given bytes.
package com.eclipsesource.v8;

import java.nio.ByteBuffer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

public class V8ArrayBuffer extends V8Object {

    public V8ArrayBuffer(V8 v8, ByteBuffer buffer) {
        try (Context cx = V8.enter()) {
            NativeArrayBuffer arrayBuffer = (NativeArrayBuffer) cx.newObject(v8.object, "ArrayBuffer",
                    new Object[]{buffer.limit()});
            ByteBuffer source = buffer.duplicate();
            source.rewind();
            source.get(arrayBuffer.getBuffer(), 0, buffer.limit());
            object = arrayBuffer;
        }
    }
}
