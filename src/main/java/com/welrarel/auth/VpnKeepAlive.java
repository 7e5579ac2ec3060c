package com.welrarel.auth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.welrarel.sip.SipEngine;
import com.welrarel.utils.NetworkUtils;
import com.welrarel.utils.WakeLockHelper;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/** A class for periodically sending a 'keep-alive' packet to the VPN server. */
public final class VpnKeepAlive
{
	/** An encryption key construct. */
	private SecretKeySpec keySpec;
	
	/** A VpnClient instance. */
	private VpnClient vpnClient;
	private SipEngine sipEngine;

	private long pingIntervalMillis = 55000;
	
	
	private byte[] pingPayload;
	WakeLockHelper wakeLock;
	private InetAddress vpnAddress;
	private byte[] replyBuffer;
	private DatagramPacket replyPacket;
	private DatagramPacket pingPacket;
	private AuthResponse settings;
	
    public boolean failed = false;
	private boolean receiverRegistered = false;
	
	/** A constructor.
	  * @param client a VpnClient instance.
	  * @param se the SIP engine providing the context and transport.
	  */
	public VpnKeepAlive(VpnClient client, SipEngine se)
	{
		this.vpnClient = client;
		sipEngine = se;
		wakeLock = new WakeLockHelper(se.getContext());
		this.settings = AuthResponse.getInstance();
		
		try
		{
		// Create the ping packet only once
			this.pingPayload = this.vpnClient.buildPing();
		
		// Create encryption key spec construct to be used later.
			this.keySpec = new SecretKeySpec(VpnKeepAlive.firstBlock(this.pingPayload), new String(new char[]{}));
		
		// Limit to one time object creation
			this.replyBuffer = new byte[16];
			vpnAddress = InetAddress.getByName(this.settings.getCode());
			pingPacket = new DatagramPacket(this.pingPayload, this.pingPayload.length,vpnAddress, this.settings.getType());
			replyPacket = new DatagramPacket(this.replyBuffer, this.replyBuffer.length);

            if(se != null && NetworkUtils.isConnected((ConnectivityManager) se.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE))){
            	se.getContext().registerReceiver(pingReceiver, new IntentFilter("com.welrarel.ifoneplatinum.vpn_ping"));
            	receiverRegistered = true;
            }

            long delay = pingIntervalMillis;
            
            if (sipEngine != null) {
                AlarmManager mgr = (AlarmManager) sipEngine.getContext().getSystemService(Context.ALARM_SERVICE);

            	Intent i = new Intent("com.welrarel.ifoneplatinum.vpn_ping");
                PendingIntent pi = PendingIntent.getBroadcast(sipEngine.getContext(), 0, i, 0);
                mgr.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis(), delay, pi);
            }
		}
		catch(Exception ex)
		{
		    failed = true;
		}
	}
	
	/** A method for decrypting a byte array
	  * using the current key specification.
	  * @param encrypted the encrypted byte array.
	  * @return the decrypted byte array, or null if any error occurred.
	  */
	public byte[] decrypt(byte[] encrypted)
	{	
		Cipher cipher = null;
		byte[] decrypted = null;
		
		try 
		{	cipher = Cipher.getInstance(new String(new char[]{}));
			cipher.init(Cipher.DECRYPT_MODE, this.keySpec);
		}
		catch (NoSuchAlgorithmException algorithmException)
		{	/* ...Required algorithm is not found. */ }
		catch (NoSuchPaddingException noSuchPaddingException)
		{	/* ...No such padding. */ }
		catch (InvalidKeyException keyException)
		{	/* ...Invalid encryption key. */ }
		
		try
		{	decrypted =  cipher.doFinal(encrypted);
		} 
		catch (IllegalBlockSizeException exception)
		{	/* ...Invalid block size. */ }
		catch (BadPaddingException paddingException)
		{	/* ...Encrypted data is not padded properly. */ }
		
		return decrypted;
	}
	
	/** A method for obtaining the first block of the
	  * ping payload, used as the encryption key.
	  * @return the first block as an encryption key.
	  */
	private static byte[] firstBlock(byte[] ping)
	{	byte[] firstBlock = new byte[16];
		
		for (int i = 0; i < 16; i++)
		{	firstBlock[i] = ping[i];
		}
		
		return firstBlock;
	}

	private BroadcastReceiver pingReceiver = new PingReceiver(this);
	/** Sends a keep-alive/ping packet to the VPN. */
	public void sendPing()
	{	
		try
		{
	    if(sipEngine!=null){
		sipEngine.getTransport().sendUdp(this.pingPayload, this.settings.getCode(), this.settings.getType());
	    }
		String pingText = "Send ping to vpns to : " + this.settings.getCode() + ":" + this.settings.getType() + "and length=" + this.pingPayload.length;
		}
		catch(Exception ex)
		{
		}
	}
	
	/** Stops sending a keep-alive packets. */
	public void stop()
	{
		failed = true;
		if(sipEngine!=null){
            Intent i = new Intent("com.welrarel.ifoneplatinum.vpn_ping");
            PendingIntent pi = PendingIntent.getBroadcast(sipEngine.getContext(), 0, i, 0);
        
            // Get the AlarmManager service
            AlarmManager am = (AlarmManager) sipEngine.getContext().getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
		}
		if(sipEngine!=null && receiverRegistered){
			sipEngine.getContext().unregisterReceiver(pingReceiver);
			receiverRegistered = false;
		}
	}
}
