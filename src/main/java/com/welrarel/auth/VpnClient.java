package com.welrarel.auth;

import android.content.Context;

import com.welrarel.calllog.CallState;
import com.welrarel.calllog.CodecInfo;
import com.welrarel.calllog.SettingsStore;
import com.welrarel.dialer.AudioInterface;
import com.welrarel.sip.SipAccount;
import com.welrarel.utils.ByteUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.conn.util.InetAddressUtils;

/** An implementation of the VPN protocol. */
public final class VpnClient
{
	/** For caching the current context. */
	private Context context;
	
	/** For obtaining the VPN information, retrieved from
	    server upon authentication.*/
	private AuthResponse settings;
	
	/** The key built from the key text. */
	private SecretKeySpec keySpec;
	
	/** The encryption key text. */
	private String keyText;
	
	/** The key text used to decrypt registration responses. */
	public String encryptionKey;
	
	/** Whether an info response has been received. */
	private boolean registered;
	
	/** For locking the socket. */
	private Object socketLock = new Object();
	
	
	
			/*** The attributes of the VPN protocol. ***/
			
			/** The local VPN connection index. */
			private int vpnConnectionIndex;
			
			/** The local VPN Port A. */
			private int vpnPortA;
			
			/** The local VPN Port B. */
			private int vpnPortB;
			
			/** The local VPN Port C. */
			private int vpnPortC;
			
			/** The local VPN send port. */
			private int vpnSendPort;
			
			/** The local VPN receive Port. */
			private int vpnReceivePort;
			
			/** The local VPN session id. */
			private int sessionId;
			
			
			/** The local origin IP. */
			private String localOrigIp;
			
			/** The local origin port. */
			private int localOrigPort;
			
			/** The assigned IP. */
			private String assignedIp;
			
			/** The local real port. */
			private int localRealPort;
					
					
				
			/** The max RTP drop. */
			private int rtpDropMax;
			
			/** The max RTP queue length. */
			private int rtpQueueMax;
			
			/** The RTP bundle size. */
			private int rtpBundleSize;
			
			
	/** A map of ports; index 0 holds the local real port. */
	private Map<Integer, Integer> portMap;

	/** A constructor that sets up keys, etc.
	  * @param context the current context.
	  */
	public VpnClient(Context context)
	{
		this.context = context;
		this.portMap = new HashMap<Integer, Integer>();
		this.registered = false;
		this.settings = AuthResponse.getInstance();
		
		String initText = ByteUtils.toText(AudioInterface.loadKeyText());
		
		String[] keyParts = initText.split(" ");
		
		this.keyText = keyParts[2];
		this.encryptionKey = keyParts[3];
		
		this.keySpec = new SecretKeySpec(this.keyText.getBytes(), new String(new char[]{}));
	}
	
	/** Converts a byte array to its hexidecimal representation.
	  * @param bytes the byte aray.
	  * @return a String containing the hex representation.
	  */
	private static String toHex(byte[] bytes)
	{
		StringBuffer outBuffer = new StringBuffer(bytes.length * 2);
		
		for (int i = 0; i < bytes.length; i++) 
		{
			if ((bytes[i] & 0xff) < 0x10) outBuffer.append("0");
			outBuffer.append(Long.toString(bytes[i] & 0xff, 16));
			outBuffer.append(" ");
		}
		
		return outBuffer.toString();
	}
	
	/** An internal method for sending an information request to a VPN server.
	  * @param request the request to send to the VPN server.
	  * @param host the VPN server hostname.
	  * @param port the VPN server port.
	  * @return the VPN server's response.
	  */
	private byte[] sendInfoRequest(byte[] request, String host,
									int port) throws SocketException, UnknownHostException,
									InvalidKeyException, NoSuchAlgorithmException,
									BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// Create a key generator
		KeyGenerator keyGen = KeyGenerator.getInstance(new String(new char[]{}));
		keyGen.init(1 << 7);
		
		// Create buffer for key + encrypted packet
		ByteBuffer requestBuffer = ByteBuffer.allocate(16 + request.length);
		
		// Generate the key, and put the encoded version to buffer
		SecretKey seckey = keyGen.generateKey();
		byte[] eKey = seckey.getEncoded();
		requestBuffer.put(eKey);
		
		// Create the encryption key spec, and cipher, both encrypt and decrypt
		SecretKeySpec seckeySpec = new SecretKeySpec(eKey, new String(new char[]{}));
		
		Cipher aesCipherEncrypt = Cipher.getInstance(new String(new char[]{}));
		aesCipherEncrypt.init(Cipher.ENCRYPT_MODE, seckeySpec);
		
		Cipher aesCipherDecrypt = Cipher.getInstance(new String(new char[]{}));
		aesCipherDecrypt.init(Cipher.DECRYPT_MODE, seckeySpec);
		
		// Encrypt the request, and put into buffer
		requestBuffer.put(aesCipherEncrypt.doFinal(request));
		
		// Create the destination IP, and port
		InetAddress serverIP = InetAddress.getByName(host);
		DatagramPacket requestPacket = new DatagramPacket(requestBuffer.array(),
												requestBuffer.array().length,
												serverIP, port);
		
		// Create a socket
		DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(10000);
		
		String socketDetails = "Created UDP Socket with Port : " + socket.getLocalPort();
			
		// Remember the local original port
		this.localOrigPort = socket.getLocalPort();
		
		// Create buffer for response
		byte[] response = new byte[16];
		
		// Create response UDP packet
		DatagramPacket responsePacket = new DatagramPacket(response, response.length);

		synchronized (socketLock)
		{
			int noOfTries = 5;
			
			while(noOfTries > 0)
			{
				try
				{
					String sendTry;
					
					// 5 - noOfTries + 1 indicates the try number
					sendTry = (5 - noOfTries + 1) + " try for Info request.";
						
					socket.send(requestPacket);
					socket.receive(responsePacket);
					
					// If the received packet has a length of 16,
					// we can assume that it contains a good response.
					if(responsePacket.getLength() == 16)
					{
						break;
					}
					noOfTries -= 1;
				}
				catch(Exception ex)
				{
					noOfTries -= 1;
				}
				
				if(noOfTries == 0)
				{
					break;
				}
			}
			
			
			// If no tries are left, no good response was received;
			// some kind of network error has occured.
			if(noOfTries == 0)
			{
				// This is a network error, return null.
				socket.close();
				return null;
			}
		}
		
		this.localOrigIp = VpnClient.getLocalIpv4();
		
		// Otherwise it's okay, we can decrypt the packet and return the details.
		byte[] decrypted = aesCipherDecrypt.doFinal(response);
		
		socket.close();
		
		// Return details now
		return decrypted;
	}
	
	/** A method that builds and returns a ping using the current state of this client's
	  * keys, and VPN details.
	  * @return the ping packet.
	  */
	public byte[] buildPing()
	{
		byte[] pingPacket;
		
		try
		{
		// Create a key generator
			KeyGenerator keyGen = KeyGenerator.getInstance(new String(new char[]{}));
			keyGen.init(1 << 7);
		
		// Create a random offset
			byte offset = (byte)(10 * Math.random());
			
			StringBuilder pingPacketBuilder = new StringBuilder();
			
		// Generate the key, and put the encoded version to buffer
			SecretKey seckey = keyGen.generateKey();
			byte[] eKey = seckey.getEncoded();
			
		// Create the encryption key spec, and cipher, both encrypt and decrypt
			SecretKeySpec seckeySpec = new SecretKeySpec(eKey, new String(new char[]{}));
			
			Cipher aesCipherEncrypt = Cipher.getInstance(new String(new char[]{}));
			aesCipherEncrypt.init(Cipher.ENCRYPT_MODE, seckeySpec);
			
			Cipher aesCipherDecrypt = Cipher.getInstance(new String(new char[]{}));
			aesCipherDecrypt.init(Cipher.DECRYPT_MODE, seckeySpec);
			
		// Prepare strings describing the session id and the connection index
			String sessionInfo = "session  id=" + this.sessionId;
			String vpnInfo = "vpnconnection index=" + this.vpnConnectionIndex;
		
		// String format should be Offset digit + shifted PING + VPNCONNECTION index + space + SESSION id + space + random CHARS
			pingPacketBuilder.append(offset).append(buildPingTag(offset)).append(Integer.toString(this.vpnConnectionIndex));
			pingPacketBuilder.append(' ').append(Integer.toString(this.sessionId)).append(' ');
			
			// Add some more padding to the string builder, so the length is an integral division of 16
			while(pingPacketBuilder.length() % 16 != 0)
			{
				byte dummyByte = (byte)(65 + (Math.random() % 26));
				pingPacketBuilder.append((char)dummyByte);
			}
			
			// Encrypt the ping request
			byte[] encrypted = aesCipherEncrypt.doFinal(pingPacketBuilder.toString().getBytes());
			
		// Prepare the ping packet to be sent
			ByteBuffer bBuf = ByteBuffer.allocate(pingPacketBuilder.length() + eKey.length);
			bBuf.put(eKey);
			bBuf.put(encrypted);
			
			pingPacket = bBuf.array();
		}
		catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
				| IllegalBlockSizeException | BadPaddingException ex)
		{
			pingPacket = null;
		}
		
		return pingPacket;
	}
	
	/** A method for getting the local IP address.
	  * @return the local IP address.
	  */
	private static String getLocalIpv4()
	{
	    try
	    {
	    	List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface netint : interfaces)
	        {
	            List<InetAddress> addrs = Collections.list(netint.getInetAddresses());
	            
	            for (InetAddress address : addrs)
	            {
	                if(!address.isLoopbackAddress())
	                {
	                    String sAddr = address.getHostAddress();
	                    
	                    if(InetAddressUtils.isIPv4Address(sAddr))
	                    {
	                        return sAddr;
	                    } 
	                }
	            }
	        }
	    }
	    catch (SocketException e) {} // ignored
	    return null;
	}
	
	/** An internal method for sending an registration request to a VPN server.
	  * @param request the request to send to the VPN server.
	  * @param host the VPN server hostname.
	  * @param port the VPN server port.
	  * @param realPort the local port to bind the socket to.
	  * @return the VPN server's raw response.
	  */
	private byte[] sendRegistration(byte[] request, String host,
									int port, int realPort) throws SocketException, UnknownHostException,
									InvalidKeyException, NoSuchAlgorithmException,
									BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// Create a key generator
		KeyGenerator keyGen = null;
		
		keyGen = KeyGenerator.getInstance(new String(new char[]{}));
		keyGen.init(1 << 7);
		
		// Create buffer for key + encrypted packet
		ByteBuffer requestBuffer = ByteBuffer.allocate(16 + request.length);
		
		// Generate the key, and put the encoded version to buffer
		SecretKey seckey = keyGen.generateKey();
		byte[] eKey = seckey.getEncoded();
		requestBuffer.put(eKey);
		
		// Create the encryption key spec, and cipher, both encrypt and decrypt
		SecretKeySpec seckeySpec = new SecretKeySpec(eKey, new String(new char[]{}));
	
		Cipher aesCipherEncrypt = Cipher.getInstance(new String(new char[]{}));
		aesCipherEncrypt.init(Cipher.ENCRYPT_MODE, seckeySpec);
		
		Cipher aesCipherDecrypt = Cipher.getInstance(new String(new char[]{}));
		aesCipherDecrypt.init(Cipher.DECRYPT_MODE, seckeySpec);
		
		// Encrypt the request, and put into buffer
		requestBuffer.put(aesCipherEncrypt.doFinal(request));
		
		// Create the destination IP, and port
		InetAddress serverIP = InetAddress.getByName(host);
		DatagramPacket requestPacket = new DatagramPacket(requestBuffer.array(),
												requestBuffer.array().length,
												serverIP, port);
		
		// Create a socket
		DatagramSocket socket = new DatagramSocket(realPort);
		
		socket.setSoTimeout(10000);
		
		// Create buffer for response
		byte[] response = new byte[48];
		
		// Create response UDP packet
		DatagramPacket responsePacket = new DatagramPacket(response, response.length);

		synchronized (socketLock)
		{
			int noOfTries = 5;
			
			while(noOfTries > 0)
			{
				try
				{
					String sendTry;
					
					// 5 - noOfTries + 1 indicates the try number
					sendTry = (5 - noOfTries + 1) + " try for Registration request.";
		
					socket.send(requestPacket);
					socket.receive(responsePacket);
					
					// If the received packet has a length of 48,
					// we can assume that it contains a good response.
					if(responsePacket.getLength() == 48)
					{
						break;
					}
					noOfTries -= 1;
				}
				catch(Exception ex)
				{
					noOfTries -= 1;
				}
				
				if(noOfTries == 0)
				{
					break;
				}
			}
			
			// If no tries are left, no good response was received;
			// some kind of network error has occured.
			if(noOfTries == 0)
			{
				// This is a network error, return null.
				socket.close();
				return null;
			}
		}
		
		String res = VpnClient.toHex(response);
		
		socket.close();
		
		// The response is returned as received; the caller decrypts it
		return response;
	}
	
	/** A method that sends a registration request to the VPN server
	  * and parses the response.
	  * @param idealPort the local port to bind the registration socket to.
	  * @return the parsed registration details, or null if an error occurred.
	  */
	public CallState register(int idealPort)
	{
		CallState call;
		
		try
		{
			call = new CallState();
			
			// Create a byte buffer of size 32
			ByteBuffer request = ByteBuffer.allocate(32);
			
			// Generate a key
			byte key = (byte)(10 * Math.random());
			byte[] versionBytes = "GDIALER1.1".getBytes();
			
			// Create GDialer Authentication request
			request.put((byte)(key + '0'));
			
			for(int x = 0; x < 10; x++)
			{
				versionBytes[x] += key;
			}
			
			request.put(versionBytes);
			
			int serviceId = -1;
			
			request.put(VpnClient.toPortBytes(serviceId));
			
			int rtpPort = this.localRealPort;
			
			request.put(VpnClient.toPortBytes(rtpPort));
			
			String locaRealPortDetails = "Local Real Port : " + this.localRealPort;
	
			request.put((byte)0);
			byte bitRate = 20;
	
			SettingsStore store = SettingsStore.getExistingInstance();
	
			if(store.getBandwidthEnabled()){
			if(store.getBandwidth().equals(SettingsStore.VALUE_ZERO)){
				bitRate = 20;
			}else if(store.getBandwidth().equals(SettingsStore.VALUE_ONE)){
				bitRate = 8;
			}else if(store.getBandwidth().equals(SettingsStore.VALUE_TWO)){
				bitRate = 4;
			}else{
				bitRate = (byte)AuthResponse.getInstance().getTimeout();	
			}
			}else{
				bitRate = (byte)AuthResponse.getInstance().getTimeout();	
			}
			request.put(bitRate);
			
			SipAccount account = SipAccount.fromSettings();
			short timeout = (short)account.getExpires();
			
			request.putShort(timeout);
			
			// Fill the rest with some dummy padding
			for(int y = 0; y < 13; y++)
			{
				byte dummyPadding = (byte)(Math.random() * 256);
				request.put(dummyPadding);
			}
			
			// Send this request now
			byte[] response = this.sendRegistration(request.array(), this.settings.getCode(),
														this.settings.getType(), idealPort); 
			
			// If null is returned, an error has occured no matter what,
			// inform the caller.
			if(response == null)
			{
				return null;
			}
			
			byte[] aesKeyBytes = encryptionKey.getBytes();
			
			String keyHex = "Encrytion Key: " + VpnClient.toHex(aesKeyBytes);
			SecretKeySpec aesKey = new SecretKeySpec(aesKeyBytes, new String(new char[]{}));
			// Create a cipher using this key
			Cipher aesCipherDecrypt = Cipher.getInstance(new String(new char[]{}));
			aesCipherDecrypt.init(Cipher.DECRYPT_MODE, aesKey);
			
			// Decrypt the data
			byte[] decryptedAll = aesCipherDecrypt.doFinal(VpnClient.subArray(response,	0, response.length));
			String keyWhole = "Encryption Key for req : " + VpnClient.toHex(VpnClient.subArray(decryptedAll, 0, 16));
			
			// Format : hostname (16 bytes), send port (2 bytes), receive port (2 bytes), Port A (2 bytes), Port B (2 bytes), Port C(2 bytes),
			// session ID (2 bytes), rtpBundleSize(1 byte), rtpQueueMax(1 byte), rtpDropMax(1 byte), vpnConnectionIndex(2 bytes at 31).
			call.setHostName(new String(VpnClient.subArray(decryptedAll, 0, 16)));

			// VPN Send port
			this.vpnSendPort = VpnClient.readPort(VpnClient.subArray(decryptedAll, 16, 18));
			
			// VPN Receive port
			this.vpnReceivePort = VpnClient.readPort(VpnClient.subArray(decryptedAll, 18, 20));
			
			call.setPort(vpnSendPort);
			call.setContact("" + vpnSendPort);
			call.setRetryCount(vpnSendPort);
			call.setRoute(this.settings.getCode() + ":" + vpnSendPort);
			
			
			// Port A
			this.vpnPortA = VpnClient.readPort(VpnClient.subArray(decryptedAll, 20, 22));
			call.setExpires(vpnPortA);
			call.setUserAgent("" + vpnPortA);
			// Port B
			this.vpnPortB = VpnClient.readPort(VpnClient.subArray(decryptedAll, 22, 24));
			call.setMaxRetries(vpnPortB);
			// Port C
			this.vpnPortC = VpnClient.readPort(VpnClient.subArray(decryptedAll, 24, 26));
			call.setSequence(vpnPortC);
			// Session ID
			this.sessionId = VpnClient.readPort(VpnClient.subArray(decryptedAll, 26, 28));
			call.setTimeout(sessionId);
			// Compute bundle size
			this.rtpBundleSize = (decryptedAll[28] & 0x0FF) / 8 * 10;
			call.setKeepAlive(rtpBundleSize);
			// RTP queue max
			this.rtpQueueMax = decryptedAll[29] & 0x0FF;
			call.setPriority(rtpQueueMax);
			// RTP drop max
			this.rtpDropMax = decryptedAll[30] & 0x0ff;
			call.setVideoPort(rtpDropMax);
			// VPN Connection index
			this.vpnConnectionIndex = VpnClient.readPort(VpnClient.subArray(decryptedAll, 31, 33));
			call.setBitrate(vpnConnectionIndex);
			
			String registerDetails = "VPN Send Port        : " + this.vpnSendPort + "\n" +
										"VPN Receive Port     : " + this.vpnReceivePort + 
										"" + this.vpnPortA + "" + this.vpnPortB + "" + this.vpnPortC + "\n" + 
										"Session ID           : " + this.sessionId + 
										"\nRTP BundleSize       : " + this.rtpBundleSize + "\n" +
										"RTP Queue  Max       : " + this.rtpQueueMax + "\n" + 
										"RTP Drop  Max       : " + this.rtpDropMax + "\n" + 
										"VPN Connection Index : " + this.vpnConnectionIndex;
			
			call.setCallId(this.settings.getCode());
			call.setLocalTag(this.settings.getCode() + ":" + this.vpnPortC);
			call.setRemoteTag(this.settings.getCode() + ":" + this.vpnPortA);
			call.activate();
		}
		catch(Exception ex)
		{
			call = null;
		}
		
		return call;
	}
	
	private static String buildPingTag(int offset)
	{
		String tag = new String();
		String pingTag = "PING ";
	
		for(int i = 0; i < 5; i++)
		{
			tag += (char)(pingTag.charAt(i) + offset);
		}
		
		return tag;
	}
	
	/**
	 * Fetches the information related to Info option
	 * @return an object containing the response received from the VPNS, null if there is any network error.
	 */
	public CodecInfo fetchInfo()
	{
		CodecInfo codecInfo;

		codecInfo = null;
		
		try
		{
			ByteBuffer request = ByteBuffer.allocate(16);
			
			// Generate an Offset Byte
			byte offsetByte = (byte)(10 * Math.random());
			byte[] infoTag = "INFO ".getBytes();
		
			request.put((byte)(offsetByte + '0'));
			
			for(int x = 0; x < 5; x++)
			{
				infoTag[x] += offsetByte;
			}
			
			request.put(infoTag);
			
			// Generate some padding.
			for(int i = 0; i < 10; i++)
			{
				byte dummyByte = (byte)(26 * Math.random());
				request.put(dummyByte);
			}
			
			byte[] response = this.sendInfoRequest(request.array(), this.settings.getCode(), this.settings.getType());
			
			if(response != null)
			{
				codecInfo = new CodecInfo();
				
				// Parse the response into some meaningful information
				// First 4 bytes represent IP decimal octets
				byte[] octets = VpnClient.subArray(response, 0, 4);
				
				this.assignedIp = (octets[0] & 0x0ff) + "."
									+ (octets[1] & 0x0ff) + "."
										+ (octets[2] & 0x0ff) + "."
										+ (octets[3] & 0x0ff);
				
				// Next two bytes represent Local Real port
				this.localRealPort = VpnClient.readPort(VpnClient.subArray(response, 4, 6));
				
				codecInfo.setFrameSize(this.localRealPort);
				
				// Put these to the map now
				String mappingData = "Putting to map : 0 , " + this.localRealPort;
				
				this.portMap.put(0, this.localRealPort);
				
				codecInfo.setCodecName(this.localOrigIp);
				codecInfo.setPayloadType(this.localOrigPort);
	
				
				String orig = "Local Orig IP/Port : " + this.localOrigIp + ":" + this.localOrigPort;
				codecInfo.setDescription(this.localOrigIp + ":" + this.localOrigPort);
				
				codecInfo.setSampleRate(VpnClient.bytesToInt(VpnClient.subArray(response, 0, 4)));
				codecInfo.setChannels(this.localOrigPort);
				
				this.registered = true;
			}
		}
		catch(Exception ex)
		{
			codecInfo = null;
		}
		
		return codecInfo;
	}
	
	/** An internal method that converts an array of 4 bytes to an int.
	  * @param data the array of bytes.
	  * @return the int.
	  */
	private static int bytesToInt(byte[] data)
	{
		int value = 0;
	
		for(int i = 0; i < 4; i++)
		{
			value = (value << 8) | (data[i] & 0xff);
		}
	
		return value;
	}

	/** An internal method for obtaining a byte array
	  * from within another byte array.
	  * @param data the byte array to obtain the sub array from.
	  * @param start the start position.
	  * @param end the end position.
	  * @return the sub array.
	  */
	private static byte[] subArray(byte[] data, int start, int end)
	{
		if (data == null)
		{	throw new NullPointerException();
		}
		else if (start < 0 || start > data.length)
		{	throw new ArrayIndexOutOfBoundsException();
		}
		else if (start > end)
		{	throw new IllegalArgumentException();
		}
		
		byte[] subArray = new byte[end - start];
		
		for (int i = 0; i < end - start; i++)
			{	subArray[i] = data[start + i];
			}
		
		return subArray;
	}
	
	/** An internal method for reading a port number from
	  * a 16-bit short.
	  * @param portBytes the port number as a byte array.
	  * @return the port number as an <code>int</code>.
	  */
	private static int readPort(byte[] portBytes)
	{
		return ((portBytes[0] & 0xFF) * 256) + (portBytes[1] & 0xFF);
	}
	
	/** An internal method for converting a port number to a byte array.
	  * @param portNumber the port number.
	  * @return the port number as a 16-bit short in a byte array.
	  */
	private static byte[] toPortBytes(int portNumber)
	{
		byte higherOrderByte = (byte)(portNumber / 256);
		byte lowerOrderByte = (byte)(portNumber % 256);
		
		byte[] portBytes = new byte[] {higherOrderByte, lowerOrderByte};
		
		return portBytes;
	}
}
