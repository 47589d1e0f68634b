/*
 * Starts and stops monitoring; each call returns an int status.
 */
package selrano.smartcard.edoc;

public interface IInspectionManager {
  public int startMonitoring();

  public int stopMonitoring();
}
