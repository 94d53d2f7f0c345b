package net.syronix.stubs;

import net.syronix.metatrader5.types.ServerLabelInfo;
import net.syronix.metatrader5.types.ServerRecord;
import net.syronix.metatrader5.types.VerifyInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the registration part of the brokers' trade servers, run in-process. The seed's
 * "registration" key holds the servers and the account groups each offers. Verification codes
 * are random; each one sent lands in {@link #outbox} and the reply carries its hash. A demo
 * account is allocated with a new login and a random password once the codes match.
 */
public class RegistrationServer {
    /** A code sent to a phone or an e-mail address. */
    public static class Message {
        public final String to;
        public final long code;

        Message(String to, long code) {
            this.to = to;
            this.code = code;
        }
    }

    /** The answer to an allocation: 0 and the new account, or the refusal's code. */
    public static class Allocation {
        public int retcode;
        public long login;
        public String password;
        public String group;
        public int leverage;
        public int deposit;
    }

    public final List<Message> outbox = new ArrayList<>();
    public final List<Allocation> accounts = new ArrayList<>();
    private final List<ServerRecord> servers = new ArrayList<>();
    private final Map<Integer, ServerLabelInfo> labels = new HashMap<>();
    private final Set<Integer> realEnabled = new HashSet<>();
    private final Map<String, Long> sent = new HashMap<>();
    private final Random random = new SecureRandom();
    private long nextLogin;

    RegistrationServer(JSONObject seed) throws JSONException {
        nextLogin = seed.getLong("nextLogin");
        JSONArray list = seed.getJSONArray("servers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            ServerRecord record = new ServerRecord();
            TradeServer.fill(record, item);
            record.hash = record.name.hashCode();
            servers.add(record);
            if (item.optBoolean("realEnable")) {
                realEnabled.add(record.hash);
            }
            ServerLabelInfo label = new ServerLabelInfo();
            label.leverages = ints(item.optJSONArray("leverages"));
            JSONArray groups = item.getJSONArray("groups");
            label.groups = new ServerLabelInfo.Group[groups.length()];
            for (int j = 0; j < groups.length(); j++) {
                JSONObject json = groups.getJSONObject(j);
                ServerLabelInfo.Group group = new ServerLabelInfo.Group();
                TradeServer.fill(group, json);
                group.leverages = ints(json.optJSONArray("leverages"));
                JSONArray countries = json.optJSONArray("countries");
                group.countries = new String[countries == null ? 0 : countries.length()];
                for (int k = 0; k < group.countries.length; k++) {
                    group.countries[k] = countries.getString(k);
                }
                JSONArray agreements = json.optJSONArray("agreements");
                group.agreements = new ServerLabelInfo.Agreement[agreements == null ? 0 : agreements.length()];
                for (int k = 0; k < group.agreements.length; k++) {
                    group.agreements[k] = new ServerLabelInfo.Agreement();
                    TradeServer.fill(group.agreements[k], agreements.getJSONObject(k));
                }
                label.groups[j] = group;
            }
            labels.put(record.hash, label);
        }
    }

    private static int[] ints(JSONArray array) throws JSONException {
        int[] result = new int[array == null ? 0 : array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getInt(i);
        }
        return result;
    }

    public synchronized List<ServerRecord> servers() {
        return new ArrayList<>(servers);
    }

    /** The server's leverages and groups; null for a server it does not know. */
    public synchronized ServerLabelInfo labelInfo(int hash) {
        return labels.get(hash);
    }

    /** The demo or real group of that name, on a server that opens such accounts. */
    private ServerLabelInfo.Group group(int hash, String name, boolean demo) {
        for (ServerRecord record : servers) {
            if (record.hash == hash && (demo ? record.demoEnable : realEnabled.contains(hash))) {
                for (ServerLabelInfo.Group group : labels.get(hash).groups) {
                    if (group.demo == demo && group.name.equals(name)) {
                        return group;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends a code to the phone and/or the e-mail address that the group confirms and fills the
     * reply with the codes' hashes. Returns 0, 1032 for an address that takes no mail, 1033 for a
     * number that takes no message, or 1 when the server opens no such account.
     */
    public synchronized int requestCodes(int hash, boolean demo, String groupName, String phone, String email,
                                         VerifyInfo reply) {
        ServerLabelInfo.Group group = group(hash, groupName, demo);
        if (group == null) {
            return 1;
        }
        if (group.confirmEmail && (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
            return 1032;
        }
        if (group.confirmPhone && (phone == null || !phone.replaceAll("[^0-9]", "").matches("[0-9]{7,15}"))) {
            return 1033;
        }
        if (group.confirmPhone) {
            reply.phoneHash = send(phone);
        }
        if (group.confirmEmail) {
            reply.emailHash = send(email);
        }
        return 0;
    }

    private byte[] send(String contact) {
        long code = 100000 + random.nextInt(900000);
        outbox.add(new Message(contact, code));
        sent.put(normalize(contact), code);
        return hash(code, contact);
    }

    private boolean codeMatches(String contact, long code) {
        Long expected = contact == null ? null : sent.get(normalize(contact));
        return expected != null && expected == code;
    }

    /**
     * Opens a demo account in the group. Returns retcode 0 with the login and password, 1 when
     * the server has no such demo group, or 1034 when a code the group needs does not match the
     * last one sent to that phone or address.
     */
    public synchronized Allocation allocate(int hash, String groupName, int leverage, int deposit, String phone,
                                            String email, long phoneCode, long emailCode) {
        Allocation result = new Allocation();
        ServerLabelInfo.Group group = group(hash, groupName, true);
        if (group == null) {
            result.retcode = 1;
        } else if (group.confirmPhone && !codeMatches(phone, phoneCode)
                || group.confirmEmail && !codeMatches(email, emailCode)) {
            result.retcode = 1034;
        } else {
            result.login = nextLogin++;
            StringBuilder password = new StringBuilder();
            String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            for (int i = 0; i < 8; i++) {
                password.append(chars.charAt(random.nextInt(chars.length())));
            }
            result.password = password.toString();
            result.group = group.name;
            result.leverage = leverage;
            result.deposit = deposit;
            accounts.add(result);
        }
        return result;
    }

    /** The contact's letters, digits, '@' and '.', lower-cased: how a contact is matched. */
    private static String normalize(String contact) {
        StringBuilder text = new StringBuilder();
        for (char c : contact.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '@' || c == '.') {
                text.append(Character.toLowerCase(c));
            }
        }
        return text.toString();
    }

    /** The code's hash as the terminal computes it: SHA-256 of "code:contact", normalized. */
    static byte[] hash(long code, String contact) {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest((code + ":" + normalize(contact)).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
