package app.fallback;

public final class RequestBundle {
    public final Request _request;

    public final Config _config;

    public final Payload _payload;

    // Takes the three parts from the source's b, c and d fields.
    public RequestBundle(androidx.recyclerview.widget.c_2 source) {
        // Each cast throws ClassCastException on a mismatched type; a null field stays null.
        _request = (Request) source.b;
        _config = (Config) source.c;
        _payload = (Payload) source.d;
    }
}
