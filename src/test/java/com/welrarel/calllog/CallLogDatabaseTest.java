/*
 * Exercises CallLogDatabase on Robolectric's application context. Calls are inserted through both
 * insert paths and read back by route type, and an upgrade from version 1 to 2 must keep the rows
 * already stored.
 */
package com.welrarel.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogDatabaseTest {
	/**
	 * Builds an outgoing call with fixed name, number type and date; only number and duration
	 * vary, so the tests differ only in what they insert.
	 */
	private static CallLogItem call(String number, String duration) {
		CallLogItem item = new CallLogItem();
		item.setName("");
		item.setNumber(number);
		item.setType(CallLogItem.TYPE_OUTGOING);
		item.setNumberType("2");
		item.setDuration(duration);
		item.setDate("1700000000000");
		return item;
	}

	/** VoIP calls (insertCall) are route type 2, native calls (insertUniqueCall) route type 3. */
	@Test
	public void routeTypeFilters() {
		CallLogDatabase db = new CallLogDatabase(RuntimeEnvironment.getApplication());
		assertTrue(db.insertCall(call("1001", "5000")) > 0);
		assertTrue(db.insertUniqueCall(call("555", "")) > 0);
		assertTrue(db.insertCall(call("1002", "")) > 0);

		// Route type 2 returns VoIP calls newest first: 1002 was inserted after 1001 and comes
		// back first.
		List<CallLogItem> voip = db.getCallsByType(2);
		assertEquals(2, voip.size());
		assertEquals("1002", voip.get(0).getNumber());
		assertEquals("1001", voip.get(1).getNumber());
		List<CallLogItem> regular = db.getCallsByType(3);
		assertEquals(1, regular.size());
		assertEquals("555", regular.get(0).getNumber());
		// Type 1 returns all three rows whatever their route, while type 4 matches none.
		assertEquals(3, db.getCallsByType(1).size());
		assertEquals(0, db.getCallsByType(4).size());
	}

	@Test
	public void upgradeKeepsTheLog() {
		CallLogDatabase db = new CallLogDatabase(RuntimeEnvironment.getApplication());
		assertTrue(db.insertCall(call("1001", "5000")) > 0);
		// onUpgrade is called directly on the writable database, and the single row inserted
		// before it must still be there.
		db.onUpgrade(db.getWritableDatabase(), 1, 2);
		assertEquals(1, db.getAllCalls().size());
	}
}
