/*
 * Builds the value of a SIP Authorization or Proxy-Authorization digest header. It hashes
 * username:realm:password and METHOD:uri separately, hex-encoding each with BufferConfig.toHex. It
 * then hashes those two hashes together with the nonce, plus the qop when qop contains "auth", to
 * form the response field. If the MessageDigest cannot be obtained, the exception is swallowed and
 * an empty string is returned.
 */
package com.welrarel.sip;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.welrarel.utils.BufferConfig;
import com.welrarel.utils.ByteUtils;

/**
 * The Class AuthenticationHandler.
 */
public final class AuthenticationHandler {

	/**
	 * The Enum AuthType.
	 */
	enum AuthType {

		/** The proxy authorization. */
		AUTH_TYPE_PROXY_AUTHENTICATION,
		/** The www authentication. */
		AUTH_TYPE_WWW_AUTHENTICATE
	}

	/**
	 * Compute digest header.
	 * 
	 * @param authType
	 *            the auth_type
	 * @param method
	 *            the method
	 * @param realm
	 *            the realm_string
	 * @param username
	 *            the username
	 * @param psw
	 *            the pass
	 * @param uri
	 *            the uri
	 * @param nonce
	 *            the nonce_string
	 * @param qop
	 *            the qop_string
	 * @param opaque
	 *            the opaque_string
	 * @return the string
	 */
	public static String computeDigestHeader(AuthType authType, String method,
			String realm, String username, String psw, String uri,
			String nonce, String qop, String opaque) {

		String authHeader = "";
		final String algorithm = "";
		try {
			final MessageDigest algorithmMd5 = MessageDigest
					.getInstance(algorithm);
			// A1 combines the credentials, e.g. user "alice", realm "r", password "p" gives
			// "alice:r:p".
			String a1 = username + ":" + realm + ":" + psw;
			algorithmMd5.update(a1.getBytes(), 0, a1.length());
			final String pHash = BufferConfig.toHex(algorithmMd5
					.digest());
			// The method is upper-cased first, so "register" with uri "sip:host" hashes
			// "REGISTER:sip:host".
			final String a2 = method.toUpperCase() + ":" + uri;
			// Reusing the same MessageDigest is possible because digest() resets it after
			// producing each hash.
			algorithmMd5.update(a2.getBytes(), 0, a2.length());
			final String aHash = BufferConfig.toHex(algorithmMd5
					.digest());
			String rawRespone;
			String data = "";

			String cnonse = "";

			// qop picks the form: null or a value without "auth" takes the plain branch
			// (pHash:nonce:aHash). Any value containing "auth", such as "auth-int", takes this
			// branch and adds qop and cnonce fields to the header.
			if (qop != null && qop.contains("auth")) {
				data = pHash + ":" + nonce + "" + qop + ":" + aHash;
				algorithmMd5.update(data.getBytes(), 0, data.length());
				rawRespone = BufferConfig.toHex(algorithmMd5
						.digest());

				String authName = "";
				// Only the WWW type yields "Authorization: "; every other type, including null,
				// yields "Proxy-Authorization: ".
				if (authType == AuthType.AUTH_TYPE_WWW_AUTHENTICATE) {
					authName = "Authorization: ";
				}

				else {
					authName = "Proxy-Authorization: ";
				}

				// The opaque field is appended only when ByteUtils.isEmpty reports opaque as
				// non-empty; otherwise it is left out entirely.
				authHeader = (authName + "DIGEST username=\"" + username
						+ "\", realm=\"" + realm + "\"," + " uri=\"" + uri
						+ "\", nonce=\"" + nonce + "" + ""
						+ ", algorithm=MD5, qop=" + qop + ", "
						+ (ByteUtils.isEmpty(opaque) ? ""
								: "opaque=\"" + opaque + "\", ") + "cnonce=\""
						+ cnonse + "\", " + "response=\"" + rawRespone + "\"");

			} else {

				data = pHash + ":" + nonce + ":" + aHash;
				algorithmMd5.update(data.getBytes(), 0, data.length());
				rawRespone = BufferConfig.toHex(algorithmMd5
						.digest());
				String authName = "";
				if (authType == AuthType.AUTH_TYPE_WWW_AUTHENTICATE) {
					authName = "Authorization: ";
				}

				else {
					authName = "Proxy-Authorization: ";
				}

				authHeader = (authName + "DIGEST username=\"" + username
						+ "\", realm=\"" + realm + "\"," + " uri=\"" + uri
						+ "\", nonce=\"" + nonce + "\", algorithm=MD5, "
						+ (ByteUtils.isEmpty(opaque) ? ""
								: "opaque=\"" + opaque + "\", ") + "response=\""
						+ rawRespone + "\"");

			}

		} catch (NoSuchAlgorithmException e) {

		}

		// Stays empty when the digest instance could not be created, so callers get "" rather than
		// null.
		return authHeader;
	}
}
