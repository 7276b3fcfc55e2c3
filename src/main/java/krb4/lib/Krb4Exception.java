package krb4.lib;

/**
 * This class provides accessor functions to obtain and describe
 * various Krb4 error codes.
 * 
 */
public class Krb4Exception extends Exception {

	private int returnCode;
	private String errorMessage;

	/**
	 * Creates a function return code error.
	 */
	public Krb4Exception(int code) {
		this.returnCode = code;
		this.errorMessage = (String)Krb4.errMsgList.get(new Integer(this.returnCode));
	}

	/**
	 * Creates a function return code error with additional
	 * more descriptive error message.
	 */
	public Krb4Exception(int code, String message) {
		this.returnCode = code;
		this.errorMessage = message;
	}

	/**
	 * Returns the function return code - an integer value.
	 */
	public int returnCode() {
		return this.returnCode;
	}

	/**
	 * Returns the return code symbol of this exception.
	 */
	public String returnCodeSymbol() {
		return returnCodeSymbol(this.returnCode);
	}

	/**
	 * Returns the return code symbol; not yet implemented.
	 */
	public static String returnCodeSymbol(int retCode) {
		return "not yet implemented";
	}

	/**
	 * Returns the error message associated with the function
	 * return code.
	 */
	public String returnCodeMessage() {
		return (String)Krb4.errMsgList.get(new Integer(returnCode));
	}

	/**
	 * Returns the error message associated with the given return code.
	 */
	public static String errorMessage(int code) {
		return (String)Krb4.errMsgList.get(new Integer(code));
	}

	/**
	 * Returns the error message of this exception.
	 */
	public String errorMessage() {
		return errorMessage;
	}

	/*********************************************************************
	 * This is printed when hitting an exception.
	 */
	public String krbErrorMessage() {
		StringBuffer strbuf = new StringBuffer("krb_error " + this.returnCode);
		if (this.errorMessage != null) {
			strbuf.append(" ");
			strbuf.append(this.errorMessage);
		}
		return strbuf.toString();
	}
}
