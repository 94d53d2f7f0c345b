package net.syronix.metatrader5;

/** Phone numbers as the server takes them: "+" and the digits, e.g. "+1 (555) 010-0100" is "+15550100100". */
public class PhoneValidator {
    public String format(String phone) {
        return "+" + phone.replaceAll("[^0-9]", "");
    }
}
