/*
 * Declares a checked exception type that has only the implicit no-argument constructor.
 */
package selrano.eformular;

public class EFormParseException extends Exception {
}
