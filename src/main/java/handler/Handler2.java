package handler;

/** Handles a failure of interf. */
public interface Handler2 {
    void handle(Object interf, Object exception);
}
