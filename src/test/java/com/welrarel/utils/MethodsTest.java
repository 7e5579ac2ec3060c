/*
 * Checks Methods' duration formatting, colour spans and contact lookups. Contact providers are
 * registered under "com.android.contacts" per test, and descriptor counts show that lookups leave
 * no files open.
 */
package com.welrarel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.welrarel.calllog.CallLogItem;
import com.welrarel.start.Phone;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MethodsTest {
	@Test
	public void formatDurationShowsWholeSecondsAndHoursOnlyWhenThere() {
		// The input is milliseconds as text. 999 ms truncates to 0 s.
		assertEquals("00:00", Methods.formatDuration("999").toString());
		// 65000 ms is 65 s, which gives 01:05.
		assertEquals("01:05", Methods.formatDuration("65000").toString());
		// The hours field appears only from 3600000 ms up.
		assertEquals("01:00:00", Methods.formatDuration("3600000").toString());
		// 360059000 ms is 360059 s, or 100 h 0 min 59 s. Hours are not limited to two digits.
		assertEquals("100:00:59", Methods.formatDuration("360059000").toString());
		// Text that is not a whole number throws.
		assertThrows(NumberFormatException.class, () -> Methods.formatDuration("1:05"));
	}

	@Test
	public void colorizeSpansTheWholeTextInTheColour() {
		SpannableString text = Methods.colorize("simple", "#0054A5");
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(Color.rgb(0x00, 0x54, 0xA5), spans[0].getForegroundColor());
		assertEquals(0, text.getSpanStart(spans[0]));
		// The span runs from 0 to 6, the full length of "simple".
		assertEquals(6, text.getSpanEnd(spans[0]));
		// A colour string that cannot be parsed throws.
		assertThrows(IllegalArgumentException.class, () -> Methods.colorize("call", "blueish"));
	}

	@Test
	public void lookupContactGivesTheMatchOrUnknown() {
		Contacts contacts = new Contacts();
		// Replaces the contacts provider for this test only.
		ShadowContentResolver.registerProviderInternal("com.android.contacts", contacts);
		CallLogItem found = Methods.lookupContact(RuntimeEnvironment.getApplication(), "*100#");
		// The number is passed unchanged as the last segment of the query URI.
		assertEquals("*100#", contacts.asked);
		assertEquals("Operator", found.getName());
		// Name and type come from the matched row's two columns, in projection order.
		assertEquals("2", found.getNumberType());
		CallLogItem other = Methods.lookupContact(RuntimeEnvironment.getApplication(), "5550199");
		assertEquals("Unknown", other.getName());
		// With no row, the result is "Unknown" with type "-1" and keeps the number that was asked.
		assertEquals("-1", other.getNumberType());
		assertEquals("5550199", other.getNumber());
	}

	@Test
	public void contactPhotoStreamIsClosed() throws Exception {
		File photo = File.createTempFile("photo", ".png");
		photo.deleteOnExit();
		Phone.EmptyProvider contacts = new Phone.EmptyProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// Every query gets one row, with an id of 7 and the name "Operator".
				MatrixCursor rows = new MatrixCursor(projection);
				rows.addRow(new Object[] {7, "Operator"});
				return rows;
			}

			@Override
			public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
				// Each photo request opens the temp file afresh, so a stream left open would show
				// up as a new descriptor.
				return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.android.contacts";
		// Attaches the provider with the contacts authority before it is registered.
		contacts.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal("com.android.contacts", contacts);
		// Ten lookups that also load the photo may add fewer than five open descriptors.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 10; i++) {
			assertTrue(Methods.lookupContactDetails("*100#", RuntimeEnvironment.getApplication(), true).isFound());
		}
		assertTrue(new File("/proc/self/fd").list().length < before + 5);
	}

	/** Contacts holding "*100#" (Operator, type 2), looked up by the number the URI ends in. */
	static final class Contacts extends Phone.EmptyProvider {
		String asked;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			asked = uri.getLastPathSegment();
			MatrixCursor rows = new MatrixCursor(projection);
			// Only "*100#" gets a row. Any other number gets an empty cursor.
			if ("*100#".equals(asked)) {
				rows.addRow(new Object[] {"Operator", "2"});
			}
			return rows;
		}
	}
}
