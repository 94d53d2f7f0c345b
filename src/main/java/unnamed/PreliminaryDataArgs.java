/*
 * Wraps the screen's argument Bundle, either built here from a server and a group or received as
 * it is, and reads both values back by the same keys.
 */
package unnamed;

import android.os.Bundle;

import net.syronix.metatrader5.types.ServerLabelInfo;
import net.syronix.metatrader5.types.ServerRecord;

/** The arguments of the preliminary-data screen: the server and the group. */
public class PreliminaryDataArgs {
    private final Bundle args;

    public PreliminaryDataArgs(Bundle args) {
        this.args = args;
    }

    public PreliminaryDataArgs(ServerRecord server, ServerLabelInfo.Group group) {
        args = new Bundle();
        args.putSerializable("server", server);
        args.putSerializable("group", group);
    }

    public Bundle toBundle() {
        return args;
    }

    public ServerRecord getServer() {
        return (ServerRecord) args.getSerializable("server");
    }

    public ServerLabelInfo.Group getGroup() {
        // Both getters return null when their key is absent, as in a Bundle not built here.
        return (ServerLabelInfo.Group) args.getSerializable("group");
    }
}
