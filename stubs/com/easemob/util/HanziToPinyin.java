/* Chat SDK replacement: conversations and messages kept in this process. */
package com.easemob.util;

import java.util.ArrayList;

/**
 * Splits a name into tokens, one per character. With no pinyin table here, a token's target is
 * its source character.
 */
public class HanziToPinyin {

	private static final HanziToPinyin instance = new HanziToPinyin();

	public static class Token {
		public String source;
		public String target;

		Token(String source, String target) {
			this.source = source;
			this.target = target;
		}
	}

	public static HanziToPinyin getInstance() {
		return instance;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		for (int i = 0; i < input.length(); i++) {
			String c = input.substring(i, i + 1);
			tokens.add(new Token(c, c));
		}
		return tokens;
	}
}
