package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import net.syronix.metatrader5.terminal.AccountsBase;
import net.syronix.metatrader5.terminal.ServersBase;
import net.syronix.metatrader5.types.ServerLabelInfo;
import net.syronix.metatrader5.types.ServerRecord;
import net.syronix.stubs.RegistrationServer;
import net.syronix.stubs.TradeServer;
import net.syronix.tools.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The account being opened: the personal data and account choices (kept in the settings, so the
 * form comes back filled), the chosen server, the verification codes, and the requests to the
 * server that send the codes and allocate a demo account.
 */
public class Registration {
    public enum Mode { DEMO_REGISTRATION, REAL_REGISTRATION }

    private static final Registration instance = new Registration();
    private Mode mode = Mode.DEMO_REGISTRATION;
    private ServerRecord server;
    private List<ServerRecord> servers;
    private long phoneCode, emailCode;
    private int agreementsMask;
    private RegistrationServer.Allocation allocation;

    public static Registration getInstance() {
        return instance;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** The broker's servers a real registration goes through. */
    public void setServers(List<ServerRecord> servers) {
        this.servers = servers;
    }

    public void setVerifyCodes(long phoneCode, long emailCode) {
        this.phoneCode = phoneCode;
        this.emailCode = emailCode;
    }

    /** The server's demo or real groups; null until its label info is loaded (then 1028). */
    public ServerLabelInfo.Group[] getGroups(int hash, boolean demo) {
        ServerLabelInfo info = ServersBase.getInstance().getLabelInfo(hash);
        if (info == null) {
            ServersBase.getInstance().requestLabelInfo(hash);
            return null;
        }
        List<ServerLabelInfo.Group> groups = new ArrayList<>();
        for (ServerLabelInfo.Group group : info.groups) {
            if (group.demo == demo) {
                groups.add(group);
            }
        }
        return groups.toArray(new ServerLabelInfo.Group[0]);
    }

    public ServerLabelInfo.Group[] getServerGroups(ServerRecord server) {
        return getGroups(server.hash, false);
    }

    /** The phone number of the device's SIM, when the app may read it. */
    public static String getDevicePhone(Context context, String def) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS)
                != PackageManager.PERMISSION_GRANTED) {
            return def;
        }
        String phone = context.getSystemService(TelephonyManager.class).getLine1Number();
        return TextUtils.isEmpty(phone) ? def : phone;
    }

    public static String getDefaultCurrency() {
        return "USD";
    }

    public int getLeverage() {
        return Settings.getInt("Registration.Leverage", 0);
    }

    public int getDeposit() {
        return Settings.getInt("Registration.Deposit", 0);
    }

    /** 0 unknown, 1 male, 2 female. */
    public int getGender() {
        return Math.max(Settings.getInt("Registration.Gender", 0), 0);
    }

    /** Milliseconds; 0 when unset. */
    public long getBirthDate() {
        return Settings.getLong("birth_date", 0);
    }

    public String getCountry() {
        return Settings.getString("Registration.Country", null);
    }

    public void setCountry(String country) {
        Settings.putString("Registration.Country", country);
    }

    public String getGroupName() {
        return Settings.getString("Registration.Group", null);
    }

    public void setGroupName(String group) {
        Settings.putString("Registration.Group", group);
    }

    /** A locale string such as "en" or "en_US". */
    public String getLanguage() {
        return Settings.getString("Registration.Language", null);
    }

    public String getFirstName() {
        return Settings.getString("Registration.FirstName", null);
    }

    public void setFirstName(String name) {
        Settings.putString("Registration.FirstName", name);
    }

    public String getLastName() {
        return Settings.getString("Registration.LastName", null);
    }

    public String getMiddleName() {
        return Settings.getString("Registration.MiddleName", null);
    }

    public String getEmail() {
        return Settings.getString("Registration.Email", null);
    }

    public void setEmail(String email) {
        Settings.putString("Registration.Email", email);
    }

    public String getPhone() {
        return Settings.getString("Registration.Phone", null);
    }

    public void setPhone(String phone) {
        Settings.putString("Registration.Phone", phone);
    }

    /** Keeps the form's personal data for the requests and the next visit. */
    void setPersonalData(PersonalData data) {
        setFirstName(data.firstName);
        Settings.putString("Registration.LastName", data.lastName);
        Settings.putString("Registration.MiddleName", data.middleName);
        Settings.setInt("Registration.Gender", data.gender);
        setEmail(data.email);
        setPhone(data.phone);
        Settings.putLong("birth_date", data.birthDate);
        Settings.putString("Registration.Language", data.language == null ? null : data.language.toString());
        if (data.country != null) {
            setCountry(data.country);
        }
    }

    /** Keeps the chosen group, leverage and deposit. */
    void setAccountParams(AccountParams params) {
        if (params.group != null) {
            setGroupName(params.group.name);
        }
        if (params.leverage != null) {
            Settings.setInt("Registration.Leverage", params.leverage.value);
        }
        if (params.deposit != null) {
            Settings.setInt("Registration.Deposit", params.deposit);
        }
    }

    /** The server the account is opened on; false for none. */
    public boolean setServer(ServerRecord server) {
        this.server = server;
        return server != null;
    }

    /** Bit i: the group's mandatory agreement i was accepted. */
    public void setAgreementsMask(int mask) {
        agreementsMask = mask;
    }

    /** Asks the server to send the codes the group needs; the reply comes on channel 49. */
    public boolean requestVerification() {
        if (server == null) {
            return false;
        }
        AccountsBase.getInstance().accountsVerifyRequest(server.hash, mode != Mode.REAL_REGISTRATION,
                getGroupName(), getPhone(), getEmail());
        return true;
    }

    /** Has the server open a demo account with the kept data; getAllocation holds its answer. */
    public boolean startAllocation() {
        if (server == null) {
            return false;
        }
        allocation = TradeServer.get().registration.allocate(server.hash, getGroupName(), getLeverage(),
                getDeposit(), getPhone(), getEmail(), phoneCode, emailCode);
        return true;
    }

    public RegistrationServer.Allocation getAllocation() {
        return allocation;
    }
}
