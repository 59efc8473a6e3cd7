package com.torrotor.mobile.shop.scj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the title, content, link and image address it is given to the system's share chooser,
 * then closes.
 */
public class ShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, in.getStringExtra("title"));
		send.putExtra(Intent.EXTRA_TEXT, in.getStringExtra("content") + " " + in.getStringExtra("url"));
		send.putExtra("image", in.getStringExtra("image"));
		startActivity(Intent.createChooser(send, getString(R.string.share_to)));
		finish();
	}
}
