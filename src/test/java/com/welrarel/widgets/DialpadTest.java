package com.welrarel.widgets;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

	@Test
	public void eachKeyReportsItsDtmfEventCode() {
		Dialpad pad = new Dialpad(RuntimeEnvironment.getApplication(), null);
		List<Integer> codes = new ArrayList<>();
		pad.setOnDialKeyListener((index, dtmfCode) -> codes.add(dtmfCode));
		for (int row = 0; row < 4; row++) {
			for (int key = 0; key < 3; key++) {
				((ViewGroup) pad.getChildAt(row)).getChildAt(key).performClick();
			}
		}
		// 1 to 9, then * = 10, 0 and # = 11
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 11), codes);
	}
}
