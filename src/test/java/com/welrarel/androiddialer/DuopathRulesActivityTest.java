/*
 * Checks that dialling rules created through the "Add Rules" dialogs are stored and shown again by
 * a freshly created DuopathRulesActivity. Each rule goes through two dialogs: a list of kinds, and
 * for some kinds a text box confirmed with the neutral button. The single test adds one rule of
 * each kind plus one rejected value, destroys the screen and compares the rebuilt list.
 */
package com.welrarel.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.welrarel.ifoneplatinum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DuopathRulesActivityTest {

	/** Picks a kind in the "Add Rules" list and, when a value is given, types it and presses Okay. */
	private static void addRule(DuopathRulesActivity activity, int kind, String value) {
		activity.findViewById(R.id.add).performClick();
		// Clicking add must leave the kind list as the latest dialog; the input dialog, when
		// present, replaces it as the latest.
		AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
		((ListView) kinds.findViewById(R.id.listView1)).performItemClick(null, kind, 0);
		if (value != null) {
			AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) input.findViewById(R.id.input_box)).setText(value);
			input.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		}
		// Runs the work posted by the dialogs so the new rule is in place before the next one is
		// added.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rulesOfEachKindSurviveLeavingAndReopening() {
		ActivityController<DuopathRulesActivity> screen =
				Robolectric.buildActivity(DuopathRulesActivity.class).setup();
		addRule(screen.get(), 0, "4");
		addRule(screen.get(), 1, null);
		// "twelve" is typed for the same kind as "123", but only "123" appears in the expected
		// list, so non-numeric input must not become a rule.
		addRule(screen.get(), 2, "twelve");
		addRule(screen.get(), 2, "123");
		addRule(screen.get(), 3, null);
		// The first screen is fully destroyed, so the second instance can only show rules that
		// were stored.
		screen.pause().stop().destroy();

		ListView rules = Robolectric.buildActivity(DuopathRulesActivity.class).setup().get()
				.findViewById(android.R.id.list);
		List<Object> shown = new ArrayList<Object>();
		for (int i = 0; i < rules.getCount(); i++) {
			shown.add(rules.getItemAtPosition(i));
		}
		// Rules must keep the order they were added: kind 0 with 4 gives "4 Sec Pause", kind 1
		// gives "Wait", kind 2 keeps the digits and kind 3 gives "Pin".
		assertEquals(Arrays.asList("4 Sec Pause", "Wait", "123", "Pin"), shown);
	}
}
