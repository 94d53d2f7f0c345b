package unnamed;

import android.os.Bundle;

import net.syronix.metatrader5.types.ServerRecord;

/** The arguments of the allocation-result screen: the server and whether the account is a demo. */
public class AllocationResultArgs {
    private final Bundle args;

    public AllocationResultArgs(Bundle args) {
        this.args = args;
    }

    public AllocationResultArgs(ServerRecord server, boolean demo) {
        args = new Bundle();
        args.putSerializable("server", server);
        args.putBoolean("demo", demo);
    }

    public Bundle toBundle() {
        return args;
    }

    public ServerRecord getServer() {
        return (ServerRecord) args.getSerializable("server");
    }

    public boolean isDemo() {
        return args.getBoolean("demo");
    }
}
