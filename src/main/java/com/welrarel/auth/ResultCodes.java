/*
 * Gives each message in a fixed list a numeric code and maps both ways, with codes from 1 in list
 * order, filled once by the static block.
 */
package com.welrarel.auth;

import java.util.Hashtable;

public final class ResultCodes 
{
	public static String[] messages = new String[]{"WrongOpCode", "backdated", "inactive", "expired", "exceed", "No Operator Code",
													"Authenticating..", "Initializing..", "Network Error", "PermissionDenied"};
	
	private static Hashtable<String, Integer> codesByName = new Hashtable<String, Integer>();
	
	private static Hashtable<Integer, String> namesByCode = new Hashtable<Integer, String>();
	
	static 
	{	int index = 1;
		
		for ( String message : ResultCodes.messages )
		{	ResultCodes.codesByName.put(message, index);
			ResultCodes.namesByCode.put(index, message);
			// Example: "WrongOpCode" gets 1, "PermissionDenied" gets 10.
			index++;
		}
	}
	
	/**
	 * Codes outside 1 to 10 give null.
	 */
	public static String messageOf(int code)
	{	return ResultCodes.namesByCode.get(code);
	}
	
	/**
	 * Null or unlisted messages give -1.
	 */
	public static int codeOf(String message)
	{	return (message == null || !ResultCodes.codesByName.containsKey(message)) ? -1 : ResultCodes.codesByName.get(message);
	}
	
	/**
	 * Null counts as known here, though codeOf gives -1 for it.
	 */
	public static boolean isKnown(String message)
	{	return (message == null) || ResultCodes.codesByName.containsKey(message);
	}
}
