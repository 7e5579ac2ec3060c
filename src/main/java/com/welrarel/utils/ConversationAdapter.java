/*
 * Shows chat messages as list rows, drawing each Message in either the sender bubble or the
 * receiver bubble according to isMine. Every row comes from one layout. Its child views are cached
 * in a ConversationViewHolder stored as the row's tag, so recycled rows skip the findViewById
 * lookups.
 */
package com.welrarel.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrarel.calllog.Message;
import com.welrarel.ifoneplatinum.R;

public final class ConversationAdapter extends ArrayAdapter<Message>{
	private Context context;

	public ConversationAdapter(Context context) {
		super(context,0);
		this.context = context;
	}

	@Override
	public boolean isEnabled(int position) {	
		// Every row reports itself as disabled, so the list does not treat rows as clickable or
		// selectable.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConversationViewHolder viewHolder;

		if(convertView == null) {
			// The cast requires the adapter to be built with an Activity context; a plain Context
			// would throw ClassCastException here.
			convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.conversation_list_item_layout, null);
			viewHolder = new ConversationViewHolder(this);
			viewHolder.senderMsg = (TextView) convertView.findViewById(R.id.sender_msg);
			viewHolder.senderAvatar = (ImageView)convertView.findViewById(R.id.sender_avater);
			viewHolder.receiverMsg = (TextView) convertView.findViewById(R.id.receiver_msg); 
			viewHolder.receiverAvatar = (ImageView)convertView.findViewById(R.id.receiver_avater);

			viewHolder.senderLayout = (LinearLayout) convertView.findViewById(R.id.sender_layout);
			viewHolder.receiverLayout = (LinearLayout) convertView.findViewById(R.id.receiver_layout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ConversationViewHolder) convertView.getTag();
		}		
		Message message = getItem(position);
		if(message.isMine()){
			// Both layouts get an explicit visibility on every call because a recycled row may
			// still show the side that was set for its previous message.
			viewHolder.receiverLayout.setVisibility(View.GONE);
			viewHolder.senderLayout.setVisibility(View.VISIBLE);
			viewHolder.senderMsg.setText(message.getBody());
		}else{
			viewHolder.receiverLayout.setVisibility(View.VISIBLE);
			viewHolder.senderLayout.setVisibility(View.GONE);
			viewHolder.receiverMsg.setText(message.getBody());
		}		
		return convertView;
	}
}
