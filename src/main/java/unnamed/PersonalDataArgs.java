/*
 * Wraps a fragment's argument Bundle. One constructor builds it from the four values under fixed
 * keys, the other wraps a received Bundle, and the getters read the same keys back.
 */
package unnamed;

import android.os.Bundle;

import net.syronix.metatrader5.types.ServerRecord;

/** The arguments of the personal-data screen: broker, server, demo or real, hedging first. */
public class PersonalDataArgs {
    /**
     * Shared, not copied: toBundle returns this same Bundle, so later changes made to it show in
     * the getters.
     */
    private final Bundle args;

    public PersonalDataArgs(Bundle args) {
        this.args = args;
    }

    public PersonalDataArgs(String broker, ServerRecord server, boolean demo, boolean hedge) {
        args = new Bundle();
        args.putString("broker", broker);
        args.putSerializable("server", server);
        args.putBoolean("demo", demo);
        args.putBoolean("hedge", hedge);
    }

    public Bundle toBundle() {
        return args;
    }

    public String getBroker() {
        return args.getString("broker");
    }

    public ServerRecord getServer() {
        // The cast matches the putSerializable call in the building constructor.
        return (ServerRecord) args.getSerializable("server");
    }

    public boolean isDemo() {
        return args.getBoolean("demo");
    }

    public boolean isHedge() {
        return args.getBoolean("hedge");
    }
}
