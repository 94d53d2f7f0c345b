package unnamed;

/** Deletes a pending order. */
public interface OrderDeleteListener {
    void onOrderDelete(long order);
}
