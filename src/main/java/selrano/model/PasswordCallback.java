/*
 * Contract for supplying a password as characters in answer to a prompt message.
 */
package selrano.model;

public interface PasswordCallback {
    char[] getPassword(String message);
}
