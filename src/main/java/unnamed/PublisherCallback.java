package unnamed;

/** A subscriber of a Publisher channel. */
public interface PublisherCallback {
    void onEvent(int type, int id, Object data);
}
