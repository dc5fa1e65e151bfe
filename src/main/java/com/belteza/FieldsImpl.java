/*
 * Exposes the public fields of the generated string resource class through the engine's
 * FieldsInterface.
 */
package com.belteza;

import com.belteza.ftmmorpg.R;
import com.solsadex.android.engine.FieldsInterface;

import java.lang.reflect.Field;

public class FieldsImpl implements FieldsInterface {

	@Override
	public Field[] getFields() {
		return R.string.class.getFields();
	}

}
