/*
 * Caches the child views of one conversation row so ConversationAdapter can rebind a recycled row
 * without searching its views again.
 */
package com.welrarel.utils;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ConversationViewHolder {
	TextView senderMsg;
	ImageView senderAvatar;	
	TextView receiverMsg;
	ImageView receiverAvatar;
	LinearLayout senderLayout;
	LinearLayout receiverLayout;
	
	final ConversationAdapter adapter;
	
	ConversationViewHolder(ConversationAdapter adapter) {
		this.adapter = adapter;
	}
}
