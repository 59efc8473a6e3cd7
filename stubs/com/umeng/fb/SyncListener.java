/* Feedback SDK replacement: the conversation and the user info are kept in this app's own prefs. */
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {

	void onSendUserReply(List<Reply> replyList);

	void onReceiveDevReply(List<Reply> replyList);
}
