package net.syronix.metatrader5.terminal;

/** The accounts the terminal knows, with their verification and one-time-password state. */
public class AccountsBase {
    private static final AccountsBase instance = new AccountsBase();

    public static AccountsBase getInstance() {
        return instance;
    }
}
