package net.syronix.metatrader5.types;

import java.io.Serializable;

/** A broker's trade server, as the server list names it. */
public class ServerRecord implements Serializable {
    public int hash;
    public String company;
    public String name;
    public boolean demoEnable;
    public String website;

    @Override
    public String toString() {
        return name;
    }
}
