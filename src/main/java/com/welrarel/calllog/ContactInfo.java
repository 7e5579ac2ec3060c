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
	private String lookupId;
	private String displayName;

	public boolean isFound() {
		return found;
	}

	public void setFound() {
		found = true;
	}

	public Bitmap getPhoto() {
		// Expects setPhoto to have been called first; photoBase64 is null until then.
		byte[] decodedByte = Base64.decode(photoBase64, 0);
		return BitmapFactory.decodeByteArray(decodedByte, 0,
				decodedByte.length);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getLookupId() {
		return lookupId;
	}

	public void setPhoto(Bitmap photo) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// JPEG stays lossy even at quality 100 and drops any alpha channel. Flag 0 is
		// Base64.DEFAULT, which adds line breaks.
		photo.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
		photoBase64 = Base64.encodeToString(buffer.toByteArray(), 0);
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setLookupId(String lookupId) {
		this.lookupId = lookupId;
	}

}
