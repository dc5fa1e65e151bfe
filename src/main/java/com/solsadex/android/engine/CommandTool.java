/*
 * Attaches itself as the view's long-click listener. onLongClick opens a dialog, and OK passes the
 * text to run, whose message is shown as a long toast. Values go into the same settings store that
 * RemoteConfiguration reads, so a changed config_url applies to the next RemoteConfiguration
 * created.
 */
package com.solsadex.android.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solsadex.android.engine.io.FilesManagerImpl;

/**
 * Developer commands typed on a view: a long click opens a text input and runs what is typed.
 * Command: "set <key> <value>" stores a setting, e.g. "set login_host 10.0.2.2" or
 * "set config_url http://10.0.2.2:8431/config", to point the game at a test machine.
 */
public class CommandTool implements View.OnLongClickListener {

	private final Activity activity;

	public CommandTool(View view, Activity activity) {
		this.activity = activity;
		view.setOnLongClickListener(this);
	}

	@Override
	public boolean onLongClick(View v) {
		final EditText input = new EditText(activity);
		new AlertDialog.Builder(activity).setTitle("Command").setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(activity, run(input.getText().toString()), Toast.LENGTH_LONG).show();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
		// Consumes the long click, so no other handler reacts to it.
		return true;
	}

	/**
	 * Runs one command and returns the message to show.
	 */
	private String run(String command) {
		// Trimmed first so leading spaces give no empty word; the limit of 3 keeps spaces in the
		// value, e.g. "set a b c" stores key a with value "b c".
		String[] words = command.trim().split("\\s+", 3);
		// Fewer than three words, or any verb other than set, changes nothing.
		if (words.length < 3 || !words[0].equals("set")) {
			return "unknown command: " + command;
		}
		// A short-lived manager that is released right after the write.
		FilesManagerImpl fm = new FilesManagerImpl(activity);
		fm.saveSetting(words[1], words[2]);
		fm.release();
		return words[1] + "=" + words[2];
	}
}
