/*
 * Holds 16-bit file identifiers as int constants, used to select the master file and elementary
 * files on an identity document card.
 */
package selrano.smartcard.edoc;

public abstract class FIDs {
  public static final int MF = 0x3f00;
  public static final int EFATR = 0x2f01;

  public static final int EFCVCA = 0x011A;
  public static final int EFChipSecurity = 0x011B;
  public static final int EFCardAccess = 0x011C;
  public static final int EFCardSecurity = 0x011D;

  public static final int EFDIR = 0x2f00;
  public static final int EFCOM = 0x011E;
  /**
   * Shares 0x011D with EFCardSecurity, so a lookup by value cannot tell the two apart.
   */
  public static final int EFSOD = 0x011D;

  // EPASS FIDs
  public static final int EPASS_EFCVCA = 0x011C;
}
