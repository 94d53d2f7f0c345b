package unnamed;

import net.syronix.metatrader5.types.ServerLabelInfo;

/** The account chosen in the form; group, leverage and deposit are null when none is chosen. */
public class AccountParams {
    public final ServerLabelInfo.Group group;
    public final Leverage leverage;
    public final Integer deposit;
    public final boolean demo;

    public AccountParams(ServerLabelInfo.Group group, Leverage leverage, Integer deposit, boolean demo) {
        this.group = group;
        this.leverage = leverage;
        this.deposit = deposit;
        this.demo = demo;
    }
}
