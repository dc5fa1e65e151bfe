/*
 * Shows a shareable link built from the stored save slot, and lets the user copy it, send it to
 * another app or open it in a browser. onCreate loads the language, sets up the layout and wires
 * the copy and share buttons. Both buttons read the link from the share_link view at click time.
 * onResume rebuilds that text each time the activity returns to the foreground, so the buttons use
 * the link it last wrote.
 */
package com.belteza.ftmmorpg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solsadex.android.engine.io.FilesManagerImpl;
import com.solsadex.android.util.FontChooser;
import com.solsadex.android.util.GeneralUtils;

import java.net.URLEncoder;

public class ShareActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initialize loads the language before calling super.onCreate and inflating the layout, so
		// the strings in the layout come out in the chosen language.
		initialize(savedInstanceState, R.layout.share_activity);
	    try{
	        getPackageManager().getApplicationInfo("com.facebook.katana", 0);
	    }catch (Exception e) {
	    }
	    

		Typeface font = FontChooser.getCustomFontOnlyForEnglish(this);
		Button copy = (Button)findViewById(R.id.button_copy_link);
		copy.setTypeface(font);
		
		copy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView text = (TextView)findViewById(R.id.share_link);
				setClipboard(ShareActivity.this, text.getText().toString());
			}
		});
		
		Button share = (Button)findViewById(R.id.button_share_link);
		share.setTypeface(font);
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final TextView textView = (TextView)findViewById(R.id.share_link);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, textView.getText().toString());
				// The plain-text MIME type lets the system offer any app that accepts text.
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		FilesManagerImpl manager = new FilesManagerImpl(getBaseContext());
		// An empty default means that, with no slot saved, the link is just the share_url prefix.
		String saveSlot = manager.readSetting("save_slot", "");
		manager.release();
		TextView text = (TextView)findViewById(R.id.share_link);
		try {
			// Encoding stops spaces and reserved characters in the slot from breaking the URL,
			// e.g. slot "a b" is appended as "a+b".
			final String url = getText(R.string.share_url).toString() + URLEncoder.encode(saveSlot, "UTF-8");
			text.setText(url);
			// OR-ing keeps the view's existing paint flags and adds underlining.
			text.setPaintFlags(text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        		startActivity(browserIntent);
				}
			});
		} catch (Exception e) {
			// If building the link fails, the view keeps its previous text and listener.
			e.printStackTrace();
		}
	}

	private void initialize(Bundle savedInstanceState, int id) {
		GeneralUtils.loadLanguage(this.getBaseContext());
		super.onCreate(savedInstanceState);
		setContentView(id);
	}
	
	@SuppressWarnings("deprecation")
	private void setClipboard(Context context, String text) {
	    // Below API level 11 the older android.text.ClipboardManager is used; newer levels go
	    // through ClipboardNewAndroid.
	    if(Build.VERSION.SDK_INT < 11) {
	        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
	        clipboard.setText(text);
	    } else {
	        ClipboardNewAndroid.copy(context, text);
	    }
	}
}
