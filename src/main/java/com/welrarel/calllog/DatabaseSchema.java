/*
 * Describes both tables as maps from column name to SQL type, which CallLogDatabase.onCreate joins
 * into one create statement per table.
 */
package com.welrarel.calllog;

import java.util.Hashtable;

public final class DatabaseSchema {
	/**
	 * Static and shared; each buildSchema call puts both tables again under the same names,
	 * replacing the earlier entries rather than adding new ones.
	 */
	private static Hashtable<String, Hashtable<String, String>> tables = new Hashtable<String, Hashtable<String, String>>();

	private static void registerTable(final String tableName,
			final Hashtable<String, String> table) {
		tables.put(tableName, table);
	}

	/**
	 * Returns the shared map itself. Hashtable iteration order is unspecified, so the column order
	 * in the generated SQL need not follow these put calls.
	 */
	public static Hashtable<String, Hashtable<String, String>> buildSchema() {

		// Call log table columns
		Hashtable<String, String> criteria = new Hashtable<String, String>();
		criteria.put("_id", "integer primary key");
		criteria.put("callee_name", "text");
		criteria.put("callee_number", "text");
		criteria.put("callee_type", "integer");
		criteria.put("callee_number_typ", "integer");
		criteria.put("callee_duration", "text");
		criteria.put("callee_date_time", "text");
		// insertCall writes 2 here, insertUniqueCall writes 3, and getCallsByType filters on it.
		criteria.put(MessageColumns.ROUTE_TYPE, "integer");
		registerTable("welrarel_call_log", criteria);

		// Messages table columns
		criteria = new Hashtable<String, String>();
		criteria.put("_id", "integer primary key");
		criteria.put(MessageColumns.SENDER, "text");
		criteria.put(MessageColumns.RECEIVER, "text");
		criteria.put(MessageColumns.BODY, "text");
		criteria.put(MessageColumns.MIME_TYPE, "integer");
		// The messages table reuses this column name; insertMessage stores the timestamp in it and
		// getMessages orders by it.
		criteria.put("callee_date_time", "text");
		criteria.put(MessageColumns.STATUS, "integer");
		criteria.put(MessageColumns.READ, "boolean");
		registerTable("welrarel_messages", criteria);

		return tables;
	}
}
