/*
 * Holds the login state for one account: the email with an optional instance suffix, the password,
 * the processing host with its trust flag, and the last auth result. Other code can copy all of it
 * with assignFrom or wipe it with clear.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.APIAuthResult;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

final class SessionData implements java.io.Serializable {
	private static final long serialVersionUID = 8273506042331361426L;
	
	private String email;
	private String password;
	private String processing;
	private String instance;
	private boolean isHostTrusted;
	private APIAuthResult authResult;

	void clear() {
		email = null;
		password = null;
		processing = null;
		authResult = null;
		instance = null;
		isHostTrusted = false;
	}
	
	/**
	 * Copies references field by field; the auth result object ends up shared by both sessions.
	 */
	void assignFrom(SessionData sessionData) {
		this.email = sessionData.email;
		this.password = sessionData.password;
		this.processing = sessionData.processing;
		this.authResult = sessionData.authResult;
		this.instance = sessionData.instance;
		this.isHostTrusted = sessionData.isHostTrusted;
	}

	/**
	 * Splits "user:inst" into email "user" and instance "inst". With limit -1, "user:" gives an
	 * empty instance, and "a:b:c" keeps only "a" and "b". Without a colon the instance is reset to
	 * null.
	 */
	void setEmail(final String email) {
		this.email = email;
		if(email != null && email.contains(":")) {
			final String[] parts = email.split(":", -1);
			this.email = parts[0];
			this.instance = parts[1];
		} else {
			this.instance = null;
		}
	}
	
	String getEmail() {
		return email;
	}
	
	void setPassword(final String password) {
		this.password = password;
	}
	
	String getPassword() {
		return password;
	}
	
	void setProcessing(final String processing, boolean trusted) {
		this.processing = processing;
		this.isHostTrusted = trusted;
	}
	
	String getProcessing() {
		return processing;
	}
	
	/**
	 * Needs both values to be non-null and non-empty; whitespace still counts as content.
	 */
	boolean hasAccountData() {
		return (email != null && email.length() > 0)
				&& (password != null && password.length() > 0);
	}

	APIAuthResult getAuthResult() {
		return authResult;
	}

	void setAuthResult(APIAuthResult authResult) {
		this.authResult = authResult;
	}

	/**
	 * The stored flag only counts while a processing host is set; after setProcessing(null, true)
	 * this returns false.
	 */
	boolean isHostTrusted() {
		return StringUtils.isNotEmpty(processing) && isHostTrusted;
	}

	String getInstance() {
		return instance;
	}
}
