/*
 * Login item button whose action string maps to a Type; only "register", "forgot_password" and
 * "sign_in" are recognized, and every other action gives INVALID.
 */
package fi.selbenix.maggio.library.login.model;

public class LoginViewItemButton {

    public String action;
    public String name;
    public String label;

    /**
     * Matching is exact and case-sensitive. Unlike LoginViewItem.getType, this never produces the
     * external, browser or paywall types.
     */
    public LoginViewItem.Type getType() {
        if (action.equals("register")) {
            return LoginViewItem.Type.REGISTER;
        } else if (action.equals("forgot_password")) {
            return LoginViewItem.Type.FORGOT_PASSWORD;
        } else if (action.equals("sign_in")) {
            return LoginViewItem.Type.SIGN_IN;
        } else {
            return LoginViewItem.Type.INVALID;
        }
    }

    @Override
    public String toString() {
        return "LoginViewItemButton{" +
                "action='" + action + '\'' +
                ", name='" + name + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
