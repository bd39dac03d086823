// Stands in for Flutter's io.flutter.plugin.common.JSONMethodCodec (not served): method calls and result envelopes as UTF-8 JSON,
// {"method": ..., "args": ...} for a call, [result] for a success and [code, message, details] for an error.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JSONMethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    public ByteBuffer encodeMethodCall(MethodCall call) {
        try {
            return encode(new JSONObject().put("method", call.method).put("args", JSONObject.wrap(call.arguments)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        Map<?, ?> map = (Map<?, ?>) decode(message);
        return new MethodCall((String) map.get("method"), map.get("args"));
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(new JSONArray().put(JSONObject.wrap(result)));
    }

    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return encode(new JSONArray().put(errorCode).put(JSONObject.wrap(errorMessage)).put(JSONObject.wrap(errorDetails)));
    }

    /** The result of a success envelope; an error envelope is thrown as a FlutterException. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        List<?> list = (List<?>) decode(envelope);
        if (list.size() == 1) return list.get(0);
        throw new FlutterException((String) list.get(0), (String) list.get(1), list.get(2));
    }

    private static ByteBuffer encode(Object json) {
        return ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Object decode(ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.duplicate().get(bytes);
        try {
            return unwrap(new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /** JSON objects and arrays back to maps and lists, JSON null to null. */
    private static Object unwrap(Object o) throws JSONException {
        if (o == JSONObject.NULL) return null;
        if (o instanceof JSONArray) {
            JSONArray array = (JSONArray) o;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(unwrap(array.get(i)));
            return list;
        }
        if (o instanceof JSONObject) {
            JSONObject object = (JSONObject) o;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, unwrap(object.get(key)));
            }
            return map;
        }
        return o;
    }
}
