/* Chat SDK replacement: conversations and messages kept in this process. */
package com.easemob.chat;

public abstract class MessageBody {
}
