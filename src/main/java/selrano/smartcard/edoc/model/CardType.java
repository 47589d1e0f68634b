/*
 * Lists known document card kinds and maps each to and from its constant name.
 */
package selrano.smartcard.edoc.model;

public enum CardType {
  EVR, EID, EPASS, UNKNOWN, LOGINCARD;

  public String value() {
    return name();
  }

  public static CardType fromValue(String v) {
    // Enum valueOf throws IllegalArgumentException for an unknown name and NullPointerException
    // for null.
    return valueOf(v);
  }

  public String progressFormText() {
    String retVal = "";
    // Only EID gives a non-empty suffix.
    switch (this) {
      case EID:
        retVal = " z eID";
        break;
      default:
        retVal = "";
        break;
    }
    return retVal;
  }
}
