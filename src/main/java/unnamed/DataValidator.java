/*
 * Checks the fields in order and stops at the first failure, so the form shows one message at a
 * time. Personal data messages come from string resources, some formatted with the minimum length
 * 2. Account parameter messages are fixed English strings.
 */
package unnamed;

import android.content.Context;

import net.syronix.metatrader5_plus.R;

import java.util.Calendar;

/** The rules a registration form must meet; each check gives the first error or null. */
public class DataValidator {
    /** The start of the day 18 years ago: the latest birth date accepted. */
    public static long maxBirthDate() {
        Calendar calendar = Calendar.getInstance();
        // Years are subtracted before the time is zeroed, giving midnight of today's date 18 years
        // back in the default time zone.
        calendar.add(Calendar.YEAR, -18);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public String checkPersonalData(Context context, PersonalData data) {
        // Lengths count after trimming, so "  A " is one character and fails.
        if (data.firstName.trim().length() < 2) {
            return context.getString(R.string.error_first_name, 2);
        }
        if (data.lastName.trim().length() < 2) {
            return context.getString(R.string.error_last_name, 2);
        }
        if (!data.email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return context.getString(R.string.error_email);
        }
        // Only digits count, so "+1 (555) 12-34" has 8 and passes.
        if (data.phone.replaceAll("[^0-9]", "").length() < 7) {
            return context.getString(R.string.error_phone);
        }
        if (data.birthDate > maxBirthDate()) {
            return context.getString(R.string.error_birth_date);
        }
        return null;
    }

    public String checkAccountParams(AccountParams params) {
        if (params.group == null) {
            return "Choose an account type";
        }
        if (params.leverage == null) {
            return "Choose a leverage";
        }
        // A deposit is required only for a demo account, where a null or non-positive one fails.
        if (params.demo && (params.deposit == null || params.deposit <= 0)) {
            return "Choose a deposit";
        }
        return null;
    }
}
