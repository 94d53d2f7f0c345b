package net.syronix.metatrader5.types;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/** What a server offers new accounts: its leverages and its account groups. */
public class ServerLabelInfo {
    public int[] leverages;
    public Group[] groups;

    /** An account type. The lowest bit of flags asks to show the demo flag. */
    public static class Group implements Serializable {
        public String name;
        public String displayName;
        public String currency;
        public int defaultLeverage;
        public int[] leverages;
        public int defaultDeposit;
        public Agreement[] agreements;
        public int flags;
        public boolean demo;
        public boolean hedge;
        public boolean confirmPhone;
        public boolean confirmEmail;
        /** ISO codes of the countries the group is open to; empty for every country. */
        public String[] countries = new String[0];

        public boolean isHedge() {
            return hedge;
        }

        public boolean isConfirmationGroup() {
            return confirmPhone || confirmEmail;
        }

        public boolean needConfirmEmail() {
            return confirmEmail;
        }

        public boolean needConfirmPhone() {
            return confirmPhone;
        }

        public List<String> getCountries() {
            return Arrays.asList(countries);
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /** A document the client accepts; a mandatory one must be checked to register. */
    public static class Agreement implements Serializable {
        public String title;
        public String url;
        public boolean mandatory;
    }
}
