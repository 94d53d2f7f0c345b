/*
 * An immutable holder that the form fills in one constructor call and that
 * Registration.setPersonalData stores field by field.
 */
package unnamed;

import java.util.Locale;

/** The client's personal data as the registration form holds it. Gender: 0 unknown, 1 male, 2 female. */
public class PersonalData {
    public final String firstName, lastName, middleName;
    public final int gender;
    public final String email, phone;
    /**
     * Epoch milliseconds; Registration treats 0 as unset.
     */
    public final long birthDate;
    /**
     * May be null, in which case no language is stored.
     */
    public final Locale language;
    /**
     * When null, Registration keeps the country it stored before.
     */
    public final String country;

    public PersonalData(String firstName, String lastName, String middleName, int gender, String email,
                        String phone, long birthDate, Locale language, String country) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.gender = gender;
        this.email = email;
        this.phone = phone;
        this.birthDate = birthDate;
        this.language = language;
        this.country = country;
    }
}
