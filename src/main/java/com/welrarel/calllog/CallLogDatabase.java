package com.welrarel.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A {@link SQLiteOpenHelper} for the Call Log and Messages Database.
 */
public final class CallLogDatabase extends SQLiteOpenHelper {
	// All Static variables
	// Database Version
	private static int DATABASE_VERSION = 1;
	// Database Name
	private static String DATABASE_NAME = "WELRAREL.db";

	// Create statements for all tables.
	private List<String> createStatements;
	private ArrayList<String> createdTables = new ArrayList<String>();;
	/**
	 * Written into the trigger SQL when onCreate runs; changing it does not alter a trigger that
	 * already exists.
	 */
	private int maxLogEntries = 20;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the Android context
	 */
	public CallLogDatabase(final Context context) {
		// Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on existing databases.
		super(context, CallLogDatabase.DATABASE_NAME, null,
				CallLogDatabase.DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Create call log table

		List<String> statements = new ArrayList<String>();

		Iterator<Map.Entry<String, Hashtable<String, String>>> it = DatabaseSchema
				.buildSchema().entrySet().iterator();

		// Cleared so that running onCreate again from onUpgrade does not list tables twice.
		this.createdTables.clear();
		
		while (it.hasNext()) {
			Map.Entry<String, Hashtable<String, String>> pair = it.next();
			String tableName = pair.getKey();
			Hashtable<String, String> tableStructure = pair.getValue();
			// IF NOT EXISTS lets onCreate run again from onUpgrade without failing on tables that
			// already exist.
			String sqlQuery = "create table IF NOT EXISTS " + tableName + " (";
			this.createdTables.add(tableName);

			Iterator<Map.Entry<String, String>> in = tableStructure.entrySet()
					.iterator();
			while (in.hasNext()) {
				Map.Entry<String, String> column = in.next();
				String key = column.getKey();
				String val = column.getValue();

				// Columns are joined by commas, and the parenthesis closes after the last one,
				// e.g. "create table IF NOT EXISTS welrarel_call_log ( _id integer primary key,
				// callee_name text, ... )". A table with no columns would leave the statement
				// unclosed.
				sqlQuery = sqlQuery + " " + key + " " + val;
				if (in.hasNext()) {
					sqlQuery = sqlQuery + ",";
				} else {
					sqlQuery = sqlQuery + " )";
				}
			}
			statements.add(sqlQuery);

		}
		this.createStatements = statements;

		for (int i = 0; i < this.createStatements.size(); ++i) {
			db.execSQL(this.createStatements.get(i));
		}

		// Fires a trigger when a row is added to the table.
		// Deletes the first rows if the table has 'maxLogEntries' number of
		// records.
		// IF NOT EXISTS, as for the tables, lets onCreate run again from onUpgrade.
		String trigger = "CREATE TRIGGER IF NOT EXISTS row_limit AFTER INSERT ON "
				+ "welrarel_call_log" + " BEGIN DELETE FROM " + "welrarel_call_log"
				+ " WHERE _id <= (SELECT _id FROM " + "welrarel_call_log"
				+ " ORDER BY _id DESC LIMIT " + maxLogEntries + ", 1);"
				+ "END";
		// Example with a limit of 20: after the 21st insert the subquery picks the 21st newest _id
		// (1), and rows up to it are deleted, keeping ids 2 to 21. With 20 rows or fewer the
		// subquery yields NULL and nothing is deleted.
		db.execSQL(trigger);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// Existing tables are kept as they are; new columns are not added to them.
		this.onCreate(db);
	}

	/**
	 * Inserts a VoIP call (route type 2) into the database.
	 * 
	 * @param call
	 *            the {@link CallLogItem} to record in the database
	 */
	public long insertCall(final CallLogItem call) {
		// Returns -1 when the call is skipped or the insert fails.
		long id = -1;
		// A call without duration is skipped when it repeats the last logged
		// call
		if (call.getDuration().length() == 0 || call.getDuration().equals("0")) {
			// getLastCall closes the database it opened, so the writable one is fetched
			// afterwards, not before.
			CallLogItem lastCall = getLastCall();
			// Compares against the newest row of any route type. Number, type and duration must
			// all match to skip; durations compare as text, so "" and "0" differ.
			if (lastCall == null
					|| !(lastCall.getNumber().equals(call.getNumber())
							&& call.getType() == lastCall.getType() && call
							.getDuration().equals(lastCall.getDuration()))) {
				SQLiteDatabase database = this.getWritableDatabase();

				ContentValues record = new ContentValues();
				record.put("callee_name", call.getName());
				record.put("callee_number", call.getNumber());
				record.put("callee_type", call.getType());
				record.put("callee_number_typ", call.getNumberType());
				record.put("callee_duration", call.getDuration());
				record.put("callee_date_time", call.getDate());
				record.put(MessageColumns.ROUTE_TYPE, 2);

				// The row_limit trigger may delete the oldest rows right after this insert.
				id = database.insert("welrarel_call_log", null, record);

				database.close();
			}
		} else {
			// A call with a duration is always inserted, even if it repeats the last one.
			SQLiteDatabase database = this.getWritableDatabase();

			ContentValues record = new ContentValues();
			record.put("callee_name", call.getName());
			record.put("callee_number", call.getNumber());
			record.put("callee_type", call.getType());
			record.put("callee_number_typ", call.getNumberType());
			record.put("callee_duration", call.getDuration());
			record.put("callee_date_time", call.getDate());
			record.put(MessageColumns.ROUTE_TYPE, 2);

			id = database.insert("welrarel_call_log", null, record);

			database.close();
		}
		return id;
	}
	/**
	 * Inserts a call with route type 3. A call without duration is skipped
	 * when its number matches the last call of that route type.
	 * 
	 * @param call
	 *            the {@link CallLogItem} to record in the database
	 * @return the new row id, or -1 if nothing was inserted
	 */
	public long insertUniqueCall(final CallLogItem call) {
		long id = -1;

		// Only the newest route type 3 row is checked, and only its number is compared; type and
		// duration are ignored.
		if (call.getDuration().length() == 0 || call.getDuration().equals("0")) {
			SQLiteDatabase database = this.getReadableDatabase();
			Cursor cursor = database.rawQuery("select * from "
					+ "welrarel_call_log" + " where " + MessageColumns.ROUTE_TYPE
					+ " = 3 ORDER BY _id DESC", null);
			CallLogItem item = null;

			if (cursor != null && cursor.moveToFirst()) {
				item = new CallLogItem();
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setName(cursor.getString(cursor
						.getColumnIndex("callee_name")));
				item.setNumber(cursor.getString(cursor
						.getColumnIndex("callee_number")));
				item.setType(cursor.getInt(cursor.getColumnIndex("callee_type")));
				item.setNumberType(cursor.getString(cursor
						.getColumnIndex("callee_number_typ")));
				item.setDate(cursor.getString(cursor
						.getColumnIndex("callee_date_time")));
				item.setDuration(cursor.getString(cursor
						.getColumnIndex("callee_duration")));
			}
			if (cursor != null)
				cursor.close();
			// Closed before getWritableDatabase below opens the database again.
			database.close();
			if (item != null) {
				if (item.getNumber().equals(call.getNumber())) {
					// Returns -1, meaning nothing was inserted.
					return id;
				}
			}
		}

		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues record = new ContentValues();
		record.put("callee_name", call.getName());
		record.put("callee_number", call.getNumber());
		record.put("callee_type", call.getType());
		record.put("callee_number_typ", call.getNumberType());
		record.put("callee_duration", call.getDuration());
		record.put("callee_date_time", call.getDate());
		record.put(MessageColumns.ROUTE_TYPE, 3);

		id = database.insert("welrarel_call_log", null, record);

		database.close();
		return id;
	}
	/**
	 * Get last call log item
	 * 
	 * @return {@link CallLogItem}
	 */
	public CallLogItem getLastCall() {
		// Only the first row is read, which is the newest by _id. Returns null on an empty table.
		SQLiteDatabase database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from " + "welrarel_call_log"
				+ " ORDER BY _id DESC", null);
		CallLogItem item = null;

		if (cursor != null && cursor.moveToFirst()) {
			item = new CallLogItem();
			item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			item.setName(cursor.getString(cursor.getColumnIndex("callee_name")));
			item.setNumber(cursor.getString(cursor
					.getColumnIndex("callee_number")));
			item.setType(cursor.getInt(cursor.getColumnIndex("callee_type")));
			item.setNumberType(cursor.getString(cursor
					.getColumnIndex("callee_number_typ")));
			item.setDate(cursor.getString(cursor
					.getColumnIndex("callee_date_time")));
			item.setDuration(cursor.getString(cursor
					.getColumnIndex("callee_duration")));
		}
		if (cursor != null)
			cursor.close();
		database.close();
		return item;
	}

	/**
	 * Get all call log items
	 * 
	 * @return {@link CallLogItem}
	 */
	public List<CallLogItem> getAllCalls() {
		// Newest first by _id; an empty table gives an empty list.
		List<CallLogItem> lstResult = new ArrayList<CallLogItem>();
		SQLiteDatabase database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from " + "welrarel_call_log"
				+ " ORDER BY _id DESC", null);
		CallLogItem item = null;

		if (cursor != null && cursor.moveToFirst()) {
			do {
				item = new CallLogItem();
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setName(cursor.getString(cursor
						.getColumnIndex("callee_name")));
				item.setNumber(cursor.getString(cursor
						.getColumnIndex("callee_number")));
				item.setType(cursor.getInt(cursor.getColumnIndex("callee_type")));
				item.setNumberType(cursor.getString(cursor
						.getColumnIndex("callee_number_typ")));
				item.setDate(cursor.getString(cursor
						.getColumnIndex("callee_date_time")));
				item.setDuration(cursor.getString(cursor
						.getColumnIndex("callee_duration")));
				lstResult.add(item);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		database.close();
		return lstResult;
	}
	/**
	 * Get call log items by route type: 1 returns all calls, 2 and 3 the
	 * calls of that route type, anything else an empty list.
	 * 
	 * @param type
	 *            route type
	 * @return matching {@link CallLogItem}s, newest first
	 */
	public List<CallLogItem> getCallsByType(int type) {
		List<CallLogItem> lstResult = new ArrayList<CallLogItem>();
		SQLiteDatabase database = this.getReadableDatabase();
		String sqlQuery = "";
		// Type 1 ignores route type entirely.
		if (type == 1) {
			sqlQuery = "select * from " + "welrarel_call_log"
					+ " ORDER BY _id DESC";
		} else if (type == 2) {
			sqlQuery = "select * from " + "welrarel_call_log" + " where "
					+ MessageColumns.ROUTE_TYPE + " = 2 ORDER BY _id DESC";
		} else if (type == 3) {
			sqlQuery = "select * from " + "welrarel_call_log" + " where "
					+ MessageColumns.ROUTE_TYPE + " = 3 ORDER BY _id DESC";
		} else {
			return lstResult;
		}
		Cursor cursor = database.rawQuery(sqlQuery, null);
		CallLogItem item = null;

		if (cursor != null && cursor.moveToFirst()) {
			do {
				item = new CallLogItem();
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setName(cursor.getString(cursor
						.getColumnIndex("callee_name")));
				item.setNumber(cursor.getString(cursor
						.getColumnIndex("callee_number")));
				item.setType(cursor.getInt(cursor.getColumnIndex("callee_type")));
				item.setNumberType(cursor.getString(cursor
						.getColumnIndex("callee_number_typ")));
				item.setDate(cursor.getString(cursor
						.getColumnIndex("callee_date_time")));
				item.setDuration(cursor.getString(cursor
						.getColumnIndex("callee_duration")));
				lstResult.add(item);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		database.close();
		return lstResult;
	}
	/**
	 * Deletes a call log entry.
	 * 
	 * @param callId
	 *            database id of the call
	 */
	public void deleteCall(int callId) {
		SQLiteDatabase database = this.getWritableDatabase();
		String query = "delete from " + "welrarel_call_log" + " where _id = "
				+ callId;
		try {
			database.execSQL(query);
		} catch (Exception e) {
			// If record not found
		}
		database.close();
	}
	/**
	 * Lists the numbers other than the given one that appear as sender or
	 * receiver of a message.
	 * 
	 * @param myNumber
	 *            number to leave out
	 * @return the other numbers
	 */
	public List<ConversationPartner> getChatPartners(String myNumber) {
		List<ConversationPartner> lstResult = new ArrayList<ConversationPartner>();
		// Senders are aliased as msg_receiver so both halves of the UNION share one column. UNION
		// drops duplicates, so each number appears once. NULL numbers fail != and are left out.
		String sqlQuery = "select " + MessageColumns.SENDER + " as "
				+ MessageColumns.RECEIVER + " from " + "welrarel_messages"
				+ " where " + MessageColumns.SENDER + " != ?"
				+ " union select " + MessageColumns.RECEIVER + " from "
				+ "welrarel_messages" + " where " + MessageColumns.RECEIVER
				+ " != ?";

		SQLiteDatabase database = this.getReadableDatabase();

		try {
			Cursor cursor = database.rawQuery(sqlQuery, new String[] {
					myNumber, myNumber });
			ConversationPartner partner;
			if (cursor != null && cursor.moveToFirst()) {
				do {
					partner = new ConversationPartner();
					partner.setNumber(cursor.getString(cursor
							.getColumnIndex(MessageColumns.RECEIVER)));
					lstResult.add(partner);
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception exception) {
			// Query failed, return what was collected
		}
		database.close();
		return lstResult;
	}

	/**
	 * Stores a message.
	 * 
	 * @param msg
	 *            the message to store
	 * @return the new row id, or -1 on error
	 */
	public long insertMessage(final Message msg) {
		ContentValues values = new ContentValues();

		values.put(MessageColumns.BODY, msg.body);
		values.put(MessageColumns.RECEIVER, msg.receiver);
		values.put(MessageColumns.SENDER, msg.sender);
		values.put(MessageColumns.MIME_TYPE, msg.mimeType);
		values.put(MessageColumns.READ, msg.read);
		values.put(MessageColumns.STATUS, msg.status);
		// The column has text affinity, so the long is stored as decimal text. Sorting by it
		// compares text, which matches time order only while all timestamps have the same digit
		// count.
		values.put("callee_date_time", msg.timestamp);

		long rowId;

		// Inserting Row
		SQLiteDatabase database = this.getWritableDatabase();
		rowId = database.insert("welrarel_messages", null, values);
		database.close();

		return rowId;
	}

	/**
	 * Gets the messages exchanged between two numbers, oldest first.
	 * 
	 * @param partner
	 *            one side of the conversation
	 * @param myNumber
	 *            the other side; messages sent by it are marked as mine
	 * @return the messages
	 */
	public List<Message> getMessages(String partner, String myNumber) {

		List<Message> lstResult = new ArrayList<Message>();
		// Matches messages in both directions between the two numbers.
		String selectQuery = "select " + MessageColumns.BODY + " , "
				+ "callee_date_time" + " , " + MessageColumns.RECEIVER + " , "
				+ MessageColumns.SENDER + " from " + "welrarel_messages"
				+ " where (" + MessageColumns.RECEIVER + "=? and "
				+ MessageColumns.SENDER + "=?) or (" + MessageColumns.SENDER
				+ "=? and " + MessageColumns.RECEIVER + "=?) order by "
				+ "callee_date_time";
		SQLiteDatabase database = this.getWritableDatabase();
		// Null numbers match the text "null" as before
		Cursor cursor = database.rawQuery(selectQuery, new String[] {
				String.valueOf(partner), String.valueOf(myNumber),
				String.valueOf(partner), String.valueOf(myNumber) });
		Message temp;

		if (cursor != null && cursor.moveToFirst()) {

			do {
				temp = new Message();
				temp.sender = cursor.getString(cursor
						.getColumnIndex(MessageColumns.SENDER));
				temp.receiver = cursor.getString(cursor
						.getColumnIndex(MessageColumns.RECEIVER));

				// Throws NullPointerException for a null myNumber once any row is returned.
				if (myNumber.equals(cursor.getString(cursor
						.getColumnIndex(MessageColumns.SENDER)))) {
					temp.mine = true;
				} else {
					temp.mine = false;
				}
				temp.body = cursor.getString(cursor
						.getColumnIndex(MessageColumns.BODY));
				// Requires decimal text; a non-numeric stored timestamp throws
				// NumberFormatException.
				temp.timestamp = Long.parseLong(cursor.getString(cursor
						.getColumnIndex("callee_date_time")));
				lstResult.add(temp);
			} while (cursor.moveToNext());

		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return lstResult;
	}
}
