package selrano.smartcard.errorhandling;

public class EDocException extends Exception {
	private static final long serialVersionUID = 8511634790175017436L;
	private EDocErrorCode errorCode;

	/**
	 * Constructor of EDocException.
	 * @param errorCode error code
	 * @param message error message
	 */
	public EDocException(EDocErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public EDocException(EDocErrorCode errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * Method for fetching error code.
	 * @return errorCode
	 */
	public EDocErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * Override toString method. 
	 */
	@Override
	public String toString() {
		return "EDocException [errorCode=" + errorCode + ", getMessage()=" + getMessage() + "]";
	}
}
