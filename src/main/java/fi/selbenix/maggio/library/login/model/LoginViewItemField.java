/*
 * Named input field of a login item; FIELD_USERNAME and FIELD_PASSWORD are the names the basic
 * sign-in configuration assigns.
 */
package fi.selbenix.maggio.library.login.model;

public class LoginViewItemField {

    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_EMAIL = "email";


    public String name;
    public String label;

    @Override
    public String toString() {
        return "LoginViewItemField{" +
                "name='" + name + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
