/*
 * Column names shared by DatabaseSchema and CallLogDatabase; ROUTE_TYPE belongs to the call log
 * table, the others to the messages table.
 */
package com.welrarel.calllog;

public final class MessageColumns {
	public static String SENDER = "msg_sender";
	public static String RECEIVER = "msg_receiver";
	public static String BODY = "msg_body";
	public static String STATUS = "msg_status";
	public static String READ = "msg_read";
	public static String MIME_TYPE = "msg_mine_type";
	public static String ROUTE_TYPE = "callee_route_type";
}
