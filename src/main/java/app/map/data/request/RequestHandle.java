package app.map.data.request;

/**
 * A running request that can be cancelled; a cancelled request delivers nothing more.
 */
public interface RequestHandle {
    void cancel();
}
