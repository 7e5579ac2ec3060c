package com.welrarel.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarel.ifoneplatinum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void aboutTextCarriesVersionAndNameAndPickingThisAppReturnsNumber() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.versionName = "2.5.1";
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.operator_code_key), "3317").commit();
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

		String about = ((TextView) activity.findViewById(R.id.about_text)).getText().toString();
		assertTrue(about, about.contains("version 2.5.1"));
		assertTrue(about, about.contains(app.getString(R.string.app_name)));

		TextView phone = activity.findViewById(R.id.phone1);
		phone.performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		((ListView) chooser.findViewById(R.id.list)).performItemClick(null, 0, 0);

		assertEquals(phone.getText().toString(),
				shadowOf(activity).getResultIntent().getData().toString());
		assertTrue(activity.isFinishing());
	}
}
