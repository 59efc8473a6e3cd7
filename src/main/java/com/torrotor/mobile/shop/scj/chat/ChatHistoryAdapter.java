/*
 * Renders one row per chat contact or group, with name, avatar, unread count, last-message
 * preview, time and a failed-send marker. Each row asks EMChatManager for the conversation keyed
 * by the contact's username. When that conversation has messages, the preview, display name,
 * avatar URL and time come from its last message. getMessageDigest turns that message into text,
 * and SmileUtils converts the text into a spannable with emoticons. Row views are recycled through
 * a ViewHolder kept in the view tag.
 */
package com.torrotor.mobile.shop.scj.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContact;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.DateUtils;
import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.ImageFetcher;
import com.torrotor.mobile.shop.scj.utils.SmileUtils;

import java.util.Date;
import java.util.List;

public class ChatHistoryAdapter extends ArrayAdapter<EMContact> {

	private LayoutInflater inflater;
	private  ImageFetcher mImageFetcher ;

	public ChatHistoryAdapter(Context context, int textViewResourceId, List<EMContact> objects){
		super(context, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
		// The fetcher size scales with screen density: at density 2.0 both dimensions are 160
		// pixels.
		mImageFetcher = new ImageFetcher(context, (int)(SCJShopApplication.appDensity * 80) , (int)(SCJShopApplication.appDensity * 80));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_chat_history, parent,false);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		if(holder == null){
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.unreadLabel = (TextView) convertView.findViewById(R.id.unread_msg_number);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.msgState = convertView.findViewById(R.id.msg_state);
			holder.list_item_layout = (RelativeLayout) convertView.findViewById(R.id.list_item_layout);
			holder.bottomLine = convertView.findViewById(R.id.bottom_line);
			convertView.setTag(holder);
		}

		// 设置选中效果
		holder.list_item_layout.setBackgroundResource(R.drawable.white_row);
		
		// The last row hides its bottom divider and other rows show it; both branches are set
		// because rows are reused.
		if (position==getCount()-1) {
			holder.bottomLine.setVisibility(View.GONE);
		}else {
			holder.bottomLine.setVisibility(View.VISIBLE);
		}
		EMContact user = getItem(position);
		// Non-group contacts reset to the default avatar before any remote photo loads, while
		// groups keep the image the row already holds.
		if (!(user instanceof EMGroup)) {
			holder.avatar.setImageResource(R.drawable.default_avatar);
		}
		String username = user.getUsername();
		// 获取与此用户/群组的会话
		EMConversation conversation = EMChatManager.getInstance().getConversation(username);
		
		holder.name.setText(user.getNick() != null ? user.getNick() : username);

		// INVISIBLE rather than GONE keeps the badge's space in the layout when nothing is unread.
		if (conversation.getUnreadMsgCount() > 0) {
			// 显示与此用户的消息未读数
			holder.unreadLabel.setText(String.valueOf(conversation.getUnreadMsgCount()));
			holder.unreadLabel.setVisibility(View.VISIBLE);
		} else {
			holder.unreadLabel.setVisibility(View.INVISIBLE);
		}

		if (conversation.getMsgCount() != 0) {
			// 把最后一条消息的内容作为item的message内容
			EMMessage lastMessage = conversation.getLastMessage();
			holder.message.setText(SmileUtils.getSmiledText(getContext(), getMessageDigest(lastMessage, (getContext()))),
					TextView.BufferType.SPANNABLE);
			
			// The fixed label is set first, so a missing "uname" attribute, which throws
			// EaseMobException, leaves that label in place of the nick or username.
			holder.name.setText("车主");
			try {
				holder.name.setText(lastMessage.getStringAttribute("uname"));
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
			
			String url = "";
			try {
				url = lastMessage.getStringAttribute("uphoto");
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
			// An empty or absent "uphoto" attribute skips loading. Otherwise the URL gets the
			// fixed suffix "?imageView/1/w/120/h/120" and is cached under the URL's file name plus
			// "_sm".
			if (!TextUtils.isEmpty(url)) {
				mImageFetcher.setLoadingImage(R.drawable.default_avatar);
				mImageFetcher.loadImage(url+"?imageView/1/w/120/h/120", DataUtils.getUrlImageFileName(url)+"_sm", holder.avatar, 6);
			}
			
			holder.time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
			// The failure marker shows only for messages this user sent that have status FAIL.
			if (lastMessage.direct == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL) {
				holder.msgState.setVisibility(View.VISIBLE);
			} else {
				holder.msgState.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * 根据消息内容和消息类型获取消息内容提示
	 */
	private String getMessageDigest(EMMessage message, Context context) {
		String digest = "";
		// Text messages preview their own body, and image, location and voice messages preview a
		// string resource. Any other type logs to stderr and yields an empty preview.
		switch (message.getType()) {
		case TXT:
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			digest = txtBody.getMessage();
			break;
		case IMAGE:
			digest = getStrng(context, R.string.msg_picture);
			break;
		case LOCATION:
			digest = getStrng(context, R.string.msg_loc);
			break;
		case VOICE:
			digest = getStrng(context, R.string.msg_voice);
			break;
		default:
			System.err.println("error, unknow type");
			return "";
		}

		return digest;
	}

	String getStrng(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	private static class ViewHolder {
		TextView name;
		TextView message;
		TextView time;
		ImageView avatar;
		TextView unreadLabel;
		View msgState;
		RelativeLayout list_item_layout;
		View bottomLine ;
	}
}
