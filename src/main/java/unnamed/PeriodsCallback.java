package unnamed;

/** Told the periods an indicator is shown on once they are picked. */
public interface PeriodsCallback<T> {
    void onPeriodsChanged(T periods);
}
