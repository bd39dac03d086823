// Stands in for the obfuscated T3.h_2 (Flutter's EventChannel.EventSink shape; library not served), written from its caller.
package T3;

public interface h_2 {
}
