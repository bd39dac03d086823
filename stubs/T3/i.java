// Stands in for the obfuscated T3.i (an event sink that takes an event through a; library not served), written from its caller.
package T3;

public interface i extends h_2 {
    void a(Object event);
}
