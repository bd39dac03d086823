// Stands in for the obfuscated T3.j_2 (Flutter's EventChannel.StreamHandler shape; library not served), written from its caller.
package T3;

public interface j_2 {
    void onListen(Object arguments, h_2 events);

    void onCancel(Object arguments);
}
