/*
 * Shows an about page whose text has the installed version and app name filled in, plus three
 * underlined phone numbers whose sections are shown or hidden depending on the stored operator
 * code. Tapping a number stores its text in selectedNumber and opens a dialog that lists this app
 * first, then every activity that can view a tel: URI for that number, except ones labelled
 * "Contacts". Picking this app returns the number as the activity result and finishes. Picking
 * another app starts that app's view activity for the number. onClick must set selectedNumber
 * before calling onShareClick, because both the dialog's query and onItemClick read it.
 */
package com.welrarel.androiddialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarel.ifoneplatinum.R;

import java.util.List;

@SuppressLint("InflateParams")
public class AboutActivity extends Activity implements OnClickListener, OnItemClickListener {

	/**
	 * Starts empty and is overwritten by onClick before each dialog is built, so the dialog always
	 * uses the number last tapped.
	 */
	private String selectedNumber = "";
	private TextView aboutText;
	private String appVersion;

	private AppChooserAdapter chooserAdapter;
	private AlertDialog chooserDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		setContentView(R.layout.activity_about);

		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		final String name = getString(R.string.app_name);
		// The "1.0.0" and "WelrarelDialer" placeholders in the about text are swapped for the
		// installed version name and the app name.
		String aboutPage = getString(R.string.about_page).replace("1.0.0", appVersion).replace("WelrarelDialer", name);
		aboutText = (TextView) findViewById(R.id.about_text);
		aboutText.setText(aboutPage);

		SpannableString phone1;
		// getOperatorCode returns "" when nothing is stored, so an unset code takes the else
		// branch and gets the second number.
		if(AccountPreference.getOperatorCode(this).equals("3317")){
			phone1 = new SpannableString("+44000 000 0001");
		}else{
			phone1 = new SpannableString("+44 000 000 0002");
		}
		
		// The underline spans the whole string, from 0 to its length, so the number reads as a
		// tappable link.
		phone1.setSpan(new UnderlineSpan(), 0, phone1.length(), 0);

		// Any exception from the view lookups or casts below is swallowed, so the screen still
		// opens with the layout as inflated.
		try {
			((TextView) findViewById(R.id.phone1)).setOnClickListener(this);
			((TextView) findViewById(R.id.phone1)).setText(phone1);

			SpannableString phone2 = new SpannableString("+44 000 000 0003");
			phone2.setSpan(new UnderlineSpan(), 0, phone2.length(), 0);

			((TextView) findViewById(R.id.phone2)).setOnClickListener(this);
			((TextView) findViewById(R.id.phone2)).setText(phone2);

			SpannableString phoneSales = new SpannableString("+44 000 000 0004");
			phoneSales.setSpan(new UnderlineSpan(), 0, phoneSales.length(), 0);

			((TextView) findViewById(R.id.sales_info)).setOnClickListener(this);
			((TextView) findViewById(R.id.sales_info)).setText(phoneSales);
			
			// With code "3317" the technical support section stays visible, relabelled, showing
			// only phone1. Every other code hides all support sections and also phone1. The email
			// row uses GONE in the first branch, which frees its space, but INVISIBLE elsewhere,
			// which keeps it.
			if(AccountPreference.getOperatorCode(this).equals("3317")){
				((TextView) findViewById(R.id.technical_support_text)).setText("Customer Support");
				((LinearLayout) findViewById(R.id.email_layout)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.phone2_layout)).setVisibility(View.INVISIBLE);
				((LinearLayout) findViewById(R.id.phone3_layout)).setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.sales_support_text)).setVisibility(View.INVISIBLE);
				findViewById(R.id.sales_support_view).setVisibility(View.INVISIBLE);
				((LinearLayout) findViewById(R.id.sales_support_layout)).setVisibility(View.INVISIBLE);
			}else{
				((TextView) findViewById(R.id.technical_support_text)).setVisibility(View.INVISIBLE);
				((LinearLayout) findViewById(R.id.email_layout)).setVisibility(View.INVISIBLE);
				((LinearLayout) findViewById(R.id.phone1_layout)).setVisibility(View.INVISIBLE);
				((LinearLayout) findViewById(R.id.phone2_layout)).setVisibility(View.INVISIBLE);
				((LinearLayout) findViewById(R.id.phone3_layout)).setVisibility(View.INVISIBLE);
				findViewById(R.id.technical_support_view).setVisibility(View.INVISIBLE);
				((LinearLayout) findViewById(R.id.technical_support_layout)).setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.sales_support_text)).setVisibility(View.INVISIBLE);
				findViewById(R.id.sales_support_view).setVisibility(View.INVISIBLE);
				((LinearLayout) findViewById(R.id.sales_support_layout)).setVisibility(View.INVISIBLE);
				
			}
	
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed so the exit animation replaces the default transition for
		// the finishing activity.
		overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
	}

	/** Shows a chooser of apps that can dial the selected number */
	public void onShareClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater layoutInflater = getLayoutInflater();
		// The root is null because the dialog supplies the parent, which is why the class
		// suppresses the InflateParams lint.
		View chooseAppView = layoutInflater.inflate(R.layout.app_chooser_layout, null);

		builder.setView(chooseAppView);
		builder.setTitle("Complete action using");

		ListView listview = (ListView) chooseAppView.findViewById(R.id.list);
		// A new adapter is made for every dialog, so onItemClick reads positions from the list
		// that is currently shown.
		chooserAdapter = new AppChooserAdapter(this, AboutActivity.this);

		PackageManager packageManager = getPackageManager();
		Intent callIntent = new Intent(Intent.ACTION_VIEW);
		// The number text is used as shown, with its "+" and spaces, after the tel: scheme.
		callIntent.setData(Uri.parse("tel:" + selectedNumber));

		List<ResolveInfo> list = packageManager.queryIntentActivities(callIntent, 0);

		// Adding self
		AboutItem aboutItem = new AboutItem();
		// This app is always the first entry in the list. Its packageName holds this package name,
		// which onItemClick compares to tell it apart from other apps.
		aboutItem.icon = getResources().getDrawable(R.drawable.ic_launcher);
		aboutItem.packageName = getPackageName();
		aboutItem.title = getString(R.string.app_name);
		chooserAdapter.add(aboutItem);

		for (int i = 0; i < list.size(); i++) {
			ResolveInfo ri = list.get(i);
			// loadLabel returns a CharSequence, so the skip happens only when that object equals
			// the String "Contacts".
			if (ri.loadLabel(packageManager).equals("Contacts")) {
				continue;
			}
			aboutItem = new AboutItem();
			aboutItem.icon = ri.loadIcon(packageManager);
			aboutItem.packageName = ri.activityInfo.packageName;
			aboutItem.title = (String) ri.loadLabel(packageManager);
			chooserAdapter.add(aboutItem);
		}

		listview.setAdapter(chooserAdapter);
		listview.setOnItemClickListener(this);
		builder.setCancelable(true);
		chooserDialog = builder.create();
		chooserDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phone1:
			selectedNumber = ((TextView) findViewById(R.id.phone1)).getText().toString();
			// null is passed because onShareClick never reads its View argument.
			onShareClick(null);
			break;
		case R.id.phone2:
			selectedNumber = ((TextView) findViewById(R.id.phone2)).getText().toString();
			onShareClick(null);
			break;
		case R.id.sales_info:
			selectedNumber = ((TextView) findViewById(R.id.sales_info)).getText().toString();
			onShareClick(null);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog is closed before either branch, so it does not stay behind a finished
		// activity or a launched app.
		if (chooserDialog != null && chooserDialog.isShowing()) {
			chooserDialog.dismiss();
		}
		if (chooserAdapter.getItem(position).packageName.equals(getPackageName())) {
			Intent data = new Intent();
			// The result data is the bare number text, without the tel: scheme, unlike the intent
			// built in the else branch.
			data.setData(Uri.parse(selectedNumber));
			setResult(RESULT_OK, data);
			finish();
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// setPackage limits the intent to the chosen app, so no second system chooser appears.
			intent.setPackage(chooserAdapter.getItem(position).packageName);
			intent.setData(Uri.parse("tel:" + selectedNumber));
			startActivity(intent);
		}
	}
}
