package com.welrarel.calllog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Class to store a contact object retrieved from contact list
 */

public final class ContactInfo {
	private boolean found;
	/**
	 * Photo held as Base64 JPEG text rather than a Bitmap.
	 */
	private String photoBase64;
	private String number;
	private String displayName;

	public boolean isFound() {
		return found;
	}

	public void setFound() {
		found = true;
	}

	public Bitmap getPhoto() {
		// Expects setPhoto to have been called first; photoBase64 is null until then.
		byte[] decodedByte = Base64.decode(photoBase64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedByte, 0,
				decodedByte.length);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getNumber() {
		return number;
	}

	public void setPhoto(Bitmap photo) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// JPEG stays lossy even at quality 100 and drops any alpha channel. Base64.DEFAULT adds
		// line breaks.
		photo.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
		photoBase64 = Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT);
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setNumber(String number) {
		this.number = number;
	}

}
