/*
 * Checks the two call-log screens against a CallLogDatabase filled before each activity starts.
 * The items are loaded off the main thread, so every check polls the list until it shows the
 * expected numbers. The tests cover newest-first order, tapping a row to hand its number back,
 * selecting all and deleting through the long-press menu, and the call-type spinner of
 * CallLogActivity2.
 */
package com.welrarel.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.welrarel.calllog.CallLogDatabase;
import com.welrarel.calllog.CallLogItem;
import com.welrarel.ifoneplatinum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final CallLogDatabase store = new CallLogDatabase(context);

	/**
	 * The items differ only in number and share one date, so the expected order (1002 before 1001)
	 * cannot come from the date field.
	 */
	private static CallLogItem call(String number) {
		CallLogItem item = new CallLogItem();
		item.setName("Peer " + number);
		item.setNumber(number);
		item.setType(CallLogItem.TYPE_OUTGOING);
		item.setNumberType("2");
		item.setDuration("65000");
		item.setDate("1700000000000");
		return item;
	}

	/** Idles the main looper until the list holds the given numbers (CallLogLoadThread loads off it). */
	private static void assertNumbers(ListView list, String... numbers) throws InterruptedException {
		List<String> expected = Arrays.asList(numbers);
		List<String> shown = new ArrayList<String>();
		// Up to 300 rounds with a 10 ms sleep, about 3 s. The list is rebuilt from scratch each
		// round, so the final assertEquals reports what was last on screen.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shown.clear();
			for (int j = 0; j < list.getCount(); j++) {
				shown.add(((CallLogItem) list.getItemAtPosition(j)).getNumber());
			}
			if (shown.equals(expected)) {
				break;
			}
			Thread.sleep(10);
		}
		assertEquals(expected, shown);
	}

	@Test
	public void listsCallsNewestFirstAndTapReturnsNumber() throws Exception {
		store.insertCall(call("1001"));
		store.insertCall(call("1002"));
		CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.call_log_list);
		assertNumbers(list, "1002", "1001");

		// Position 1 is the second row, which in newest-first order is 1001; the activity must
		// return it as "log-data" and finish.
		list.performItemClick(null, 1, 0);
		assertEquals("1001", shadowOf(activity).getResultIntent().getStringExtra("log-data"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void longPressSelectAllAndDeleteRemovesCallsFromStore() throws Exception {
		store.insertCall(call("1001"));
		store.insertCall(call("1002"));
		CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.call_log_list);
		assertNumbers(list, "1002", "1001");

		// Long-pressing row 0 opens the selection menu; menu item 0 selects every row, so delete
		// must empty both the list and the store.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(activity).clickMenuItem(0);
		activity.findViewById(R.id.delete).performClick();
		// With no numbers given, the expected list is empty.
		assertNumbers(list);
		assertTrue(store.getAllCalls().isEmpty());
	}

	@Test
	public void filtersShowAllVoipAndRegularCalls() throws Exception {
		store.insertCall(call("2001"));
		// One row is stored through insertCall and one through insertUniqueCall; the filter steps
		// below tell them apart.
		store.insertUniqueCall(call("3001"));
		CallLogActivity2 activity = Robolectric.buildActivity(CallLogActivity2.class).setup().get();
		ListView list = activity.findViewById(R.id.call_log_list);
		Spinner filter = activity.findViewById(R.id.call_type);
		assertNumbers(list, "3001", "2001");

		// Selection 1 must keep only the insertCall row and selection 2 only the insertUniqueCall
		// row; selection 0 must restore both in the original order.
		filter.setSelection(1);
		assertNumbers(list, "2001");
		filter.setSelection(2);
		assertNumbers(list, "3001");
		filter.setSelection(0);
		assertNumbers(list, "3001", "2001");
	}
}
