package com.belteza.ftmmorpg;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.solsadex.android.engine.CommandTool;
import com.solsadex.android.util.GeneralUtils;

/**
 * Activity class for credits activity.
 * 
 */
public class CreditsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate is called inside initialize, not here, so it must not be called again.
		initialize(savedInstanceState, R.layout.credits);
		
		//setup links for credits
		TextView tv1 = (TextView)findViewById(R.id.credits_link);
		Linkify.addLinks(tv1, Linkify.ALL);
		
		//setup links for music credits
		TextView tv2 = (TextView)findViewById(R.id.credits_music_link);
		Linkify.addLinks(tv2, Linkify.ALL);
		
		//setup command tool on the app name view
		CommandTool commandTool = new CommandTool(findViewById(R.id.credits_app_name), this);
	 }

	/**
	 * Initialize view.
	 * 
	 * @param savedInstanceState
	 * @param layoutResID
	 *            - layout id
	 */
	private void initialize(Bundle savedInstanceState, int layoutResID) {
		// set new language
		GeneralUtils.loadLanguage(getBaseContext());

		// The language is loaded before super.onCreate and setContentView, so the layout inflates
		// with the chosen locale.
		super.onCreate(savedInstanceState);
		setContentView(layoutResID);
	}
	
}
