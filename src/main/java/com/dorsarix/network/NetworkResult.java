/*
 * Holds the outcome of a Network call: a string code that defaults to CODE_OK, a message and data
 * object fixed at construction, and a credit change that can be set afterwards.
 */
package com.dorsarix.network;

public class NetworkResult {

	/**
	 * Codes are Strings, so compare them with equals; several, such as "040101", keep leading
	 * zeros that parsing to an int would drop.
	 */
	public static final String CODE_OK = "0";
	public static final String CODE_NETERROR = "1";
	public static final String CODE_SERVERERROR = "2";

	public static final String CODE_SYS_ERROR = "100001";
	public static final String CODE_GENERAL_ERROR = "100002";

	public static final String CODE_REGISTER_ERROR = "040101";
	public static final String CODE_LOGIN_ERROR = "040201";
	public static final String CODE_CHANGE_PASSWORD_ERROR = "040301";
	public static final String CODE_ADD_LOCATION_ERROR = "040501";
	public static final String CODE_DELETE_FRIEND_ERROR = "041001";
	public static final String CODE_SESSION_OVERDUE_ERROR = "041501";
	public static final String CODE_SESSION_OVERDUE_ERROR2 = "060301";

	public static final String CODE_ACTIVE_ERROR = "080101";
	public static final String CODE_NO_USER = "090101";

	/**
	 * Holds only CODE_SYS_ERROR.
	 */
	public static final String[] APP_ERRORS = { CODE_SYS_ERROR };

	private String code = CODE_OK;
	private String message;
	private Object data;
	/**
	 * Defaults to 0 and is the only field with a setter.
	 */
	private int creditChange;

	public NetworkResult() {
	}

	public NetworkResult(String code) {
		this.code = code;
	}

	public NetworkResult(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public NetworkResult(String code, String message, Object data) {
		this.code = code;
		this.message = message;
		this.data = data;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}

	public int getCreditChange() {
		return creditChange;
	}

	public void setCreditChange(int creditChange) {
		this.creditChange = creditChange;
	}
}
