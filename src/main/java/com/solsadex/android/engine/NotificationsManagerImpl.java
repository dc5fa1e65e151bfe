/*
 * Builds a name-to-id map from the given fields once and then resolves keys against it.
 * Notification text is resolved on the caller's thread, and the toast is posted to the main
 * thread.
 */
package com.solsadex.android.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.solsadex.game.effects.NotificationsManager;
import com.solsadex.game.util.L;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Strings from the application's R.string fields (given by a FieldsInterface, as the engine cannot
 * name the application's R) and notifications shown as toasts.
 */
public class NotificationsManagerImpl implements NotificationsManager {
	private final Context context;
	private final HashMap<String, Integer> ids = new HashMap<String, Integer>();
	private final Handler main = new Handler(Looper.getMainLooper());

	public NotificationsManagerImpl(Context context, FieldsInterface fields) {
		this.context = context;
		for (Field field : fields.getFields()) {
			try {
				// The fields are static, so the instance argument is null; a field that cannot be
				// read is logged and left out.
				ids.put(field.getName(), field.getInt(null));
			} catch (IllegalAccessException e) {
				L.error(this, "string " + field.getName(), e);
			}
		}
	}

	/** notification_&lt;key&gt;, else the string named key, else the key itself. */
	@Override
	public String getString(String key) {
		// e.g. key TUTORIAL_TIP1 first tries notification_TUTORIAL_TIP1; text that names no string
		// comes back as is, so passing ready text also works.
		Integer id = ids.get("notification_" + key);
		if (id == null) {
			id = ids.get(key);
		}
		return id == null ? key : context.getString(id);
	}

	/** Type 1 stays longer on screen. */
	@Override
	public void showNotification(String textOrKey, final int type) {
		final String text = getString(textOrKey);
		L.d(this, "notification: " + text);
		// Toasts need a Looper thread; posting to the main looper lets callers such as the GL
		// thread show them.
		main.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, type == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}
}
