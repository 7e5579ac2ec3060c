/*
 * Talks to the provisioning server for the stored account and prepares the encrypted transport.
 * refresh runs authenticate, then setUpTransport, and reports to the CallListener; authenticate
 * puts the grant into the shared AuthResponse, and setUpTransport leaves its client in vpnClient
 * and its replies in authResult. createRegistrar, startRegistrar and releaseRegistrar then start,
 * redo and stop the VpnKeepAlive built on that client for a SipEngine. get is also used by
 * BalanceTask for its request.
 */
package com.welrarel.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrarel.application.WelrarelApplication;
import com.welrarel.callback.CallListener;
import com.welrarel.calllog.CodecInfo;
import com.welrarel.calllog.SettingsStore;
import com.welrarel.exceptions.NetworkException;
import com.welrarel.exceptions.NoAccountInformationException;
import com.welrarel.exceptions.ParseErrorException;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.sip.SipAccount;
import com.welrarel.sip.SipEngine;
import com.welrarel.utils.DnsResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Signs the account in at the operator's provisioning server and, in encrypted mode, sets up the
 * encrypted transport. The request is an HTTP GET with the operator code, user and password as
 * query parameters; the reply is text: a ResultCodes name for a refusal, or name=value lines
 * (sip_host, sip_port, vpn_host, vpn_port, bitrate, name, user, number) for a grant.
 */
public final class AuthManager
{
	private final Context context;

	private CallListener listener;

	/** The resolved provisioning host, cached by DnsResolver under the host name. */
	private final SharedPreferences prefs;

	/**
	 * Null until an encrypted setUpTransport gets both replies; reset at the start of every
	 * setUpTransport.
	 */
	private AuthResult authResult;

	/**
	 * Null until an encrypted setup runs, and again after one throws; while null, no keep-alive is
	 * made.
	 */
	private VpnClient vpnClient;

	private VpnKeepAlive registrar;

	private SipEngine engine;

	public AuthManager(Context context, CallListener listener)
	{	this.context = context;
		this.listener = listener;
		this.prefs = context.getSharedPreferences("PREF_AUTH", Context.MODE_PRIVATE);
	}

	/** Asks the provisioning server; reports a grant by onConnected and anything else by onError.
	  * @param force skip the cached address of the provisioning host.
	  */
	public void refresh(boolean force)
	{	int code;
		try
		{	authenticate(force);
			// Runs only after a grant, so a refused or failed sign-in leaves the transport as it
			// was.
			setUpTransport();
			if (listener != null)
			{	listener.onConnected();
			}
			return;
		}
		catch (NoAccountInformationException e)
		{	code = 6;
		}
		catch (ParseErrorException e)
		{	code = e.getErrorCode();
		}
		catch (NetworkException e)
		{	code = e.getErrorCode();
		}
		// Every failure ends here with a code, 6 for a missing account, otherwise the code the
		// exception carries, turned into text by ResultCodes.messageOf.
		if (listener != null)
		{	listener.onError(ResultCodes.messageOf(code));
		}
	}

	private void authenticate(boolean force) throws NoAccountInformationException, ParseErrorException, NetworkException
	{	SipAccount account = SettingsStore.getInstance(context.getApplicationContext()).toSipAccount();
		// An expires value of -1 marks an unset account; otherwise the same value is sent as the
		// opcode.
		if (account.getExpires() == -1)
		{	throw new NoAccountInformationException();
		}

		String host = context.getString(R.string.provisioning_host);
		// Cached addresses are keyed by the host name itself.
		String address = force ? null : prefs.getString(host, null);
		if (address == null)
		{	address = new DnsResolver(host, prefs).resolve();
		}

		String reply;
		// Any IOException, from building the URL, encoding or the request, becomes
		// NetworkException.
		try
		{	URL url = new URL("http", address, context.getResources().getInteger(R.integer.provisioning_port),
					context.getString(R.string.provisioning_path)
					+ "?opcode=" + account.getExpires()
					+ "&user=" + URLEncoder.encode(account.getUser(), "UTF-8")
					+ "&password=" + URLEncoder.encode(account.getPassword(), "UTF-8"));
			reply = AuthManager.get(url);
		}
		catch (IOException e)
		{	throw new NetworkException();
		}

		// A reply that is a ResultCodes name is a refusal and carries that code out.
		if (ResultCodes.isKnown(reply))
		{	throw new ParseErrorException(ResultCodes.codeOf(reply));
		}

		Properties values = new Properties();
		try
		{	values.load(new StringReader(reply));
			if (values.getProperty("sip_host") == null)
			{	throw new NetworkException();
			}
			// The grant goes into the one shared AuthResponse, overwriting the previous grant
			// field by field.
			AuthResponse grant = AuthResponse.getInstance();
			grant.setToken(values.getProperty("sip_host"));
			// sip_port has no default: when it is missing, parseInt(null) throws
			// NumberFormatException, which becomes NetworkException.
			grant.setInterval(Integer.parseInt(values.getProperty("sip_port")));
			grant.setCode(values.getProperty("vpn_host"));
			grant.setType(Integer.parseInt(values.getProperty("vpn_port", "0")));
			grant.setTimeout(Integer.parseInt(values.getProperty("bitrate", "0")));
			grant.setDescription(values.getProperty("name", ""));
			// A missing user falls back to the account's own user name.
			grant.setUsername(values.getProperty("user", account.getUser()));
			grant.setPassword(values.getProperty("number", ""));
		}
		catch (IOException | NumberFormatException e)
		{	throw new NetworkException();
		}
	}

	/** In encrypted mode, the info and registration exchanges; SipService reports a missing result. */
	private void setUpTransport()
	{	authResult = null;
		// Without encryption it returns with authResult null and vpnClient unchanged.
		if (!((WelrarelApplication) context.getApplicationContext()).isEncryptionEnabled())
		{	return;
		}
		try
		{	vpnClient = new VpnClient(context);
			CodecInfo session = vpnClient.fetchInfo();
			// With no info reply, vpnClient is kept but authResult stays null.
			if (session != null)
			{	authResult = new AuthResult(vpnClient.register(session.getPayloadType()), session);
			}
		}
		catch (RuntimeException e)
		{	// No key text: the encrypted transport cannot start.
			vpnClient = null;
		}
	}

	/** One HTTP GET; the reply text, or IOException when no good answer comes. */
	static String get(URL url) throws IOException
	{	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Both connecting and reading give up after 10 seconds with an IOException.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try
		{	InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null)
			{	throw new IOException("no reply text");
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder text = new StringBuilder();
			for (String line; (line = reader.readLine()) != null; )
			{	text.append(line).append('\n');
			}
			reader.close();
			// Each line gets '\n' and the ends are trimmed, e.g. lines "a=1" and "b=2" give
			// "a=1\nb=2".
			return text.toString().trim();
		}
		finally
		{	connection.disconnect();
		}
	}

	public AuthResult getAuthResult()
	{	return authResult;
	}

	public VpnKeepAlive getRegistrar()
	{	return registrar;
	}

	/** Starts the keep-alive of the encrypted transport for the engine. */
	public void createRegistrar(SipEngine engine)
	{	this.engine = engine;
		if (vpnClient != null)
		{	registrar = new VpnKeepAlive(vpnClient, engine);
		}
	}

	public void attachEngine(SipEngine engine)
	{	this.engine = engine;
	}

	/** After the network came back: registers at the encrypted transport again for the attached engine. */
	public void startRegistrar()
	{	if (vpnClient != null && engine != null)
		{	releaseRegistrar();
			// The old keep-alive is stopped first, then a new client and result are made, then a
			// keep-alive on the new client; if setup throws, vpnClient is null and none is made.
			setUpTransport();
			createRegistrar(engine);
		}
	}

	public void releaseRegistrar()
	{	if (registrar != null)
		{	registrar.stop();
			registrar = null;
		}
	}

	public void shutdown()
	{	releaseRegistrar();
	}

	/**
	 * Afterwards refresh still runs but reports nothing.
	 */
	public void clearListener()
	{	listener = null;
	}
}
