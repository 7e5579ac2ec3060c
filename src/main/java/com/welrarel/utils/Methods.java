/*
 * Static helpers for the dialer: contact lookups by phone number, the ongoing status notification,
 * colored text, Base64 bitmap conversion, the app label and call duration formatting. The class
 * holds no fields of its own; each call works from its arguments and the Android services reached
 * through the given context.
 */
package com.welrarel.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.widget.RemoteViews;

import com.welrarel.androiddialer.AccountPreference;
import com.welrarel.auth.AuthResponse;
import com.welrarel.calllog.CallLogItem;
import com.welrarel.calllog.ContactInfo;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.ifoneplatinum.SplashScreen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;

@SuppressLint("InlinedApi")
public class Methods {
	public static SpannableString colorize(String string, String color) {
		SpannableString spannableString = new SpannableString(string);
		// The span covers the whole string. Color.parseColor throws IllegalArgumentException for a
		// color string it cannot parse.
		spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, string.length(), 0);
		return spannableString;
	}
	/**
	 * Finds the name of the caller based on their number.
	 * 
	 * Uses `ContactsContract.PhoneLookup.CONTENT_FILTER_URI` when available and falls back to the older `Contacts.Phones.CONTENT_FILTER_URL` otherwise.
	 * 
	 * @param context The context containing a ContentResolver to look up the name
	 * @param number The number of the call
	 * @return An item holding the name (or "Unknown"), the number and the number type.
	 */
	@SuppressWarnings({ "deprecation" })
	public static CallLogItem lookupContact(Context context, String number) {
		// The old provider URI and its name and type projection are the defaults. The reflection
		// below replaces both when the PhoneLookup class exists.
		Uri contactLookupUri = Contacts.Phones.CONTENT_FILTER_URL;
		String[] projection = { 
				Contacts.People.NAME,
				Contacts.Phones.TYPE,
		};

		try {
			Field contentFilterUrlField = Class.forName("android.provider.ContactsContract$PhoneLookup").getField("CONTENT_FILTER_URI");
			// CONTENT_FILTER_URI is a static field, so the argument to get is ignored. When the
			// class lookup fails, the old URI and projection stay in place.
			contactLookupUri = (Uri) contentFilterUrlField.get(contactLookupUri);
			projection = new String[] {	"display_name", "type" };
		} catch (Exception e) {
		}

		Uri contactUri = Uri.withAppendedPath(contactLookupUri, Uri.encode(number));
		Cursor c = context.getContentResolver().query(contactUri, projection, null, null, null);

		String name = "Unknown";
		String type = "-1";
		// Only the first matching row is used. With no match the item carries "Unknown" and type
		// "-1".
		if (c.moveToFirst()) {
			name = c.getString(0);
			type = c.getString(1);
		}

		c.close();
		CallLogItem item = new CallLogItem();
		item.setName(name);
		item.setNumber(number);
		item.setNumberType(type);
		return item;
	}

	public static void showCallNotification(Context context, String msg, String operatorName){
		if(context != null){
			RemoteViews contentView = new RemoteViews(context.getPackageName(),  R.layout.notification_layout);

			Intent notificationIntent = new Intent();
			notificationIntent.setClass(context, SplashScreen.class);
			notificationIntent.setAction("android.intent.action.MAIN");
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			NotificationManager notificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			SpannableStringBuilder notificationTitleBuilder = new SpannableStringBuilder();
			try{
				// The title is built inside a try whose failures are swallowed. A missing operator
				// code or auth response therefore leaves the title short or empty rather than
				// stopping the notification.
				if(AccountPreference.getOperatorCode(context).equals("3317")){
					notificationTitleBuilder.append(TextUtils.concat(colorize("simple", "#0054A5"), colorize("call", "#00ADEE")));//SIMPLE CALL
				}else{
					notificationTitleBuilder.append(AuthResponse.getInstance().getDescription());
				}			
			}catch(Exception exception){}
			// The operator name is added to the title only for these three states.
			if(msg!=null && (msg.equals("Connected") || msg.equals("Incoming call") || msg.equals("Missed call")))
				notificationTitleBuilder.append(colorize(operatorName, "#474747"));			
			String contentTitle = " " + msg;
			contentView.setTextViewText(R.id.acc_text, notificationTitleBuilder);
			contentView.setTextViewText(R.id.status_text, contentTitle);		

			// Registered and Connected get one of two colors chosen by the operator code.
			// Unregistered gets red, and any other message keeps the layout's default color.
			if(msg !=null && (msg.equals("Registered") || msg.equals("Connected"))){
				if(AccountPreference.getOperatorCode(context).equals("3317")){
					contentView.setTextColor(R.id.status_text, Color.parseColor("#004798"));	
				}else{
					contentView.setTextColor(R.id.status_text, Color.parseColor("#619145"));	
				}			
			}else if(msg !=null && msg.equals("Unregistered")){
				contentView.setTextColor(R.id.status_text, Color.RED);	
			}
			Notification.Builder mBuilder =  new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher);
			mBuilder.setContentIntent(contentIntent);
			Notification mNotification = mBuilder.build();
			// The ongoing flag keeps the user from dismissing the notification. Reusing id 215 on
			// every call replaces the previous status instead of adding a new notification.
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			mNotification.contentView = contentView;		
			notificationManager.notify(215, mNotification);
		}
	}

	/**
	 * Cancels all notifications of this app.
	 */
	public static void cancelNotifications(Context context){
		if(context!=null){
			NotificationManager notificationManager;
			try{
				notificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Any exception from the service lookup or the cancel is ignored, so this does not
				// throw for a non-null context.
				notificationManager.cancelAll();
			}catch(Exception exception){}
		}
	}

	public static ContactInfo lookupContactDetails(String number, Context mContext, boolean useCallerDefaultImage){
		// Returns null for a null number. Otherwise the result gets a name, "Unknown" when no
		// contact matches, and a photo unless decoding fails.
		if(number == null) return null;
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		ContactInfo mInfos = new ContactInfo();
		
		ContentResolver resolver = mContext.getContentResolver();
		String name = null;
		Bitmap photo;
		Cursor data = resolver.query(lookupUri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
		
		Uri uri = null;
		if(data.moveToFirst()) {
			long id = data.getLong(data.getColumnIndex(ContactsContract.Contacts._ID));
			// The contact ID from the phone lookup becomes a Contacts URI, which the photo stream
			// call below needs.
			uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			name = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		} else {
			if(useCallerDefaultImage) {
				BitmapFactory.decodeResource(mContext.getResources(), R.drawable.caller);
			} else {
				BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_contact);
			}
		}
		
		
		photo= null;

        if(uri != null) {			
			InputStream photoInput = null;
			if(SdkVersionFlags.atLeastSdk14) {
				// From SDK 14 the third argument asks for the high-resolution photo; here it is
				// tied to useCallerDefaultImage.
				photoInput = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri, useCallerDefaultImage);
			} else {
				photoInput = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
			}
			// setFound is called only when the matched contact has a photo stream.
			if(photoInput != null) {
				mInfos.setFound();
				photo = BitmapFactory.decodeStream(photoInput);
				try {
					photoInput.close();
				} catch(Exception exception) {}
			}
		} else {
			
			if(useCallerDefaultImage) {
				photo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.caller);
			} else {
				photo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_contact);
			}
		}
        
        // A photo stream that fails to decode also falls back here. useCallerDefaultImage picks
        // the caller drawable; otherwise the default contact drawable is used.
        if(photo == null) {
			if(useCallerDefaultImage) {
				photo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.caller);
			} else {
				photo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_contact);
			}
        }
        if(name == null) name = "Unknown";
        mInfos.setPhoto(photo);
        mInfos.setDisplayName(name);
        mInfos.setNumber(number);
		data.close();
		return mInfos;
	}
	
	public static String bitmapToBase64(Bitmap bitmap){
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// JPEG at quality 100 drops any transparency. Base64.DEFAULT inserts line breaks into the
		// result, and base64ToBitmap accepts them on decode.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
		byte[] b = byteArrayOutputStream.toByteArray();
		return Base64.encodeToString(b, Base64.DEFAULT);
	}
	public static Bitmap base64ToBitmap(String base_64_encoded){
		byte[] imageBytes = Base64.decode(base_64_encoded, Base64.DEFAULT);
		// Returns null when the decoded bytes are not an image. Base64.decode throws
		// IllegalArgumentException on invalid input.
		return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
	}
	public static String getAppName(Context context) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0 );
		} catch ( final PackageManager.NameNotFoundException e ) {
			ai = null;
		}				
		// Falls back to "(unknown)" when the package info cannot be found.
		return (String) ( ai != null ? pm.getApplicationLabel(ai) : "(unknown)" );
	}


	/**
	 * Takes a duration in milliseconds as a decimal string and formats it as MM:SS, or as HH:MM:SS
	 * once it reaches an hour. "3725000" is 3725 seconds: 1 hour, 2 minutes and 5 seconds, so
	 * "01:02:05". "65000" gives "01:05".
	 */
	public static CharSequence formatDuration(String time)
	{
		String timeStr="";
		// Fractions of a second are truncated, so 1999 ms counts as 1 second. A non-numeric string
		// throws NumberFormatException.
		long seconds = (long) (Long.parseLong(time) / 1000.0);
		int minutes = 0;
		int hours = 0;
		
		DecimalFormat myFormatter = new DecimalFormat("00");

		hours = (int) (seconds / 3600L);
		// Subtracting the whole hours first keeps the minutes within 0 to 59.
		minutes = (int) ((seconds - (hours * 60 * 60)) / 60L);
		int remainingSeconds = (int) (seconds % 60L);

		if (hours > 0)
			timeStr = "" + myFormatter.format(hours) + ":";

		if (minutes > 0)
			timeStr += myFormatter.format(minutes) + ":";
		else
			timeStr += "00:";

		if (remainingSeconds == 0)
			timeStr += "00";
		else
			timeStr += myFormatter.format(remainingSeconds);

		return timeStr;
	}
}
