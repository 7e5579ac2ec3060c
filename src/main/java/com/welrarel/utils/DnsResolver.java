/*
 * Resolves a host name to an IPv4 address by sending hand-built DNS A queries over UDP and parsing
 * the first answer. The constructor builds the fixed query parts once. resolve assembles them and
 * tries each server and port pair until one replies. On a parsed answer it stores the address in
 * the preferences under the host name; otherwise it returns the host name itself.
 */
package com.welrarel.utils;

import android.content.SharedPreferences;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * Basic implementation of DNS lookup. Resolves the provided host name through a fixed list of DNS servers
 * and caches the result in the given preferences.
 *
 */
public final class DnsResolver {

	private final String[] dnsServers;
	private final int[] dnsPorts;

	private String host;
	private SharedPreferences prefs;

	byte[] header, queryType, queryClass;
	Random random;
	byte[] questionName;

	public DnsResolver(String host, SharedPreferences prefs) 
	{
		dnsServers = new String[2];
		// Either server can be replaced through the welrarel.dns1 and welrarel.dns2 system
		// properties; the literals apply only when those are unset.
		dnsServers[0] = System.getProperty("welrarel.dns1", "208.67.222.222");
		dnsServers[1] = System.getProperty("welrarel.dns2", "208.67.220.220");
		
		dnsPorts = new int[3];
		dnsPorts[0] = 53;
		dnsPorts[1] = 443;
		dnsPorts[2] = 5353;

		this.host = host;

		random = new SecureRandom();
		header = new byte[12];
		queryType = new byte[2];
		queryClass = new byte[2];

		// Bytes 0 and 1 hold a random query ID that parseResponse compares against the reply. Byte
		// 2 set to 1 is the recursion-desired flag, and byte 5 set to 1 is a question count of
		// one.
		header[0] = (byte)random.nextInt(256);
		header[1] = (byte)random.nextInt(256);
		header[2] = 1;
		header[3] = 0;
		header[4] = 0;
		header[5] = 1;
		this.prefs = prefs;
		for(int i=6; i<12; i++)
			header[i] = 0;

		String[] hostParts = host.split("\\.");
		int numBytes = 0;
		// The encoded name is two bytes longer than the host: each dot becomes a length byte, plus
		// one leading length byte and the closing zero. For "a.bc" the bytes are
		// 1,'a',2,'b','c',0, six bytes for a four-character host.
		questionName = new byte[host.length()+2];
		
		for (int i=0; i<hostParts.length; i++) {
			byte[] record = hostParts[i].getBytes();
			questionName[numBytes++] = (byte)hostParts[i].length();
			for (int j=0; j<hostParts[i].length(); j++) {
				questionName[numBytes++] = record[j];
			}
		}
	    questionName[numBytes] = 0;

		// Type 1 and class 1 ask for an IPv4 address record in the Internet class.
		queryType[0] = 0;
		queryType[1] = 1;
		queryClass[0] = 0;
		queryClass[1] = 1;
	}
	
	public final String resolve() {

		byte[] response = null;
		// Ports form the outer loop, so both servers are tried on port 53 before either is tried
		// on 443 and then 5353. With the two-second socket timeout, six silent attempts take about
		// twelve seconds.
		for(int i=0; i<dnsPorts.length; i++) {
			for(int j=0; j<dnsServers.length; j++) {
				byte[] query = new byte[header.length + questionName.length + queryType.length + queryClass.length];
				int pos = 0;
				System.arraycopy(header, 0, query, pos, header.length);
				pos += header.length;
				System.arraycopy(questionName, 0, query, pos, questionName.length);
				pos += questionName.length;
				System.arraycopy(queryType, 0, query, pos, queryType.length);
				pos += queryType.length;
				System.arraycopy(queryClass, 0, query, pos, queryClass.length);
				pos += queryClass.length;

				response = sendQuery(query, dnsServers[j], dnsPorts[i]);

				if(response != null) {
					break;
				}
			}
			if(response != null) {
				break;
			}
		}

		String result = null;
		if(response == null) {
			result = host;
		} else {
			result = null;
			try {
				// Any exception from parsing, such as an index past the end of a short reply, is
				// swallowed and treated as no answer, so the host name is returned instead.
				result = parseResponse(response, response.length);
			} catch(Exception e) {
			}
			if(result != null) {
				prefs.edit().putString(host, result).commit();
			} else {
				result = host;
			}
			
		}

		return result;
	}

	private String parseResponse(final byte[] response, final int length) {

		String retVal = null;

		if(length < 2) {
			return retVal;
		}

		// Verify response matches query ID
		if(((response[0] & 0xFF) * 256 + (response[1] & 0xFF)) ==
				((header[0] & 0xFF) * 256 + (header[1] & 0xFF))) {
			// Verify that the recursion-desired flag is echoed back
			if((response[2] & 0x01) != 0) {
				// skip the question name, a series of length-prefixed labels
				int pos = header.length;

				int len = response[pos++] & 0xFF;
				while(len > 0) {
					pos += len;
					len = response[pos++] & 0xFF;
				}

				pos += 4; // skip Qclass and Qtype from query
				len = response[pos++] & 0xFF;
				while(len > 0) {
					// The answer name is normally a two-byte pointer starting with 0xC0. Here pos
					// already points at its second byte, so one more step lands on the answer
					// type.
					if((response[pos-1] & 0xFF) == 0xC0) {
						// name is compressed
						pos++;
						break;
					}
					pos += len;
					len = response[pos++] & 0xFF;
				}
				int type = (response[pos] & 0xFF) * 256 + (response[pos+1] & 0xFF);
				if(type != 1) {
					// not an IPv4 address
					return retVal;
				}
				// Skip to IP address length
				pos += 8;
				len = (response[pos] & 0xFF) * 256 + (response[pos+1] & 0xFF);
				if(len != 4) {
					// IpV4 address is not 4 bytes long
					return retVal;
				}
				// Grab the IP address bytes
				pos += 2;
				if(pos + len > length) {
					// response is truncated
					return retVal;
				}
				// Get the IP address
				retVal = "";
				InetAddress address = null;
				try {
					address = InetAddress.getByAddress(Arrays.copyOfRange(response, pos, len+pos));
				} catch(UnknownHostException e) {}

				if(address != null) {
					retVal = address.getHostAddress();
				}
			}
		}

		return retVal;
	}

	@Override public final String toString() {
		return "" + header + questionName + queryType + queryClass;
	}

	private static byte[] sendQuery(byte[] queryBytes, String dnsServer, int port) {

		DatagramSocket socket = null;
		try {			
			socket = new DatagramSocket();
			socket.setSoTimeout(2000);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}

		// A reply longer than this buffer is cut to its size; the copy below keeps only the bytes
		// actually received.
		byte[] responseBytes = new byte[8096];
		byte[] retVal = null;
		try {
			DatagramPacket query = new DatagramPacket(queryBytes, 
					queryBytes.length, 
					InetAddress.getByName(dnsServer), 
					port);
			socket.send(query);
			DatagramPacket response = new DatagramPacket(responseBytes, 
					responseBytes.length);
			socket.receive(response);
			retVal = Arrays.copyOfRange(response.getData(), 0, response.getLength());
			socket.close();
		} catch(Exception e) {
			e.printStackTrace();
			socket.close();
			socket = null;
		}

		return retVal;
	}
}
