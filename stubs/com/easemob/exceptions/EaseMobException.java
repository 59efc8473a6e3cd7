/* Chat SDK replacement: conversations and messages kept in this process. */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

	public EaseMobException(String message) {
		super(message);
	}
}
