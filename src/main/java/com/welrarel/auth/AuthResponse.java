/*
 * One shared holder for the latest provisioning grant: AuthManager fills it through the setters
 * after each grant, and other code reads it through getInstance. All holders of the instance see
 * each new grant, since the same object is overwritten.
 */
package com.welrarel.auth;

/** The values a provisioning grant hands out: SIP server, encrypted-transport server and the account's own details. */
public final class AuthResponse
{
	/**
	 * Created lazily by getInstance; synchronized so two first callers still get one object.
	 */
	private static AuthResponse instance;

	/** The SIP server host. */
	private String token;

	/** The SIP server port. */
	private int interval;

	/** The encrypted-transport (VPN) server host. */
	private String code;

	/** The encrypted-transport (VPN) server port. */
	private int type;

	/** The codec bit rate the operator asks for. */
	private int timeout;

	/** The display name. */
	private String description;

	/** The account user name. */
	private String username;

	/** The account's own number. */
	private String password;

	public static synchronized AuthResponse getInstance()
	{	if (instance == null)
		{	instance = new AuthResponse();
		}
		return instance;
	}

	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }

	public int getInterval() { return interval; }
	public void setInterval(int interval) { this.interval = interval; }

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }

	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }

	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
}
