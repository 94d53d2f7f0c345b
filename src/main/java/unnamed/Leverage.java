package unnamed;

/** A leverage choice, shown as "1:100". */
public class Leverage {
    public final int value;

    public Leverage(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "1:" + value;
    }
}
