package unnamed;

/** The data of the account being opened; each part set is kept by the Registration. */
public class AccountData {
    public void setPersonalData(PersonalData data) {
        Registration.getInstance().setPersonalData(data);
    }

    public void setAccountParams(AccountParams params) {
        Registration.getInstance().setAccountParams(params);
    }
}
