/*
 * Single method returning reflective Fields; NotificationsManagerImpl reads each one as a static
 * int string id.
 */
package com.solsadex.android.engine;

import java.lang.reflect.Field;

/**
 * Gives the engine the application's string resource fields, which it cannot name itself.
 */
public interface FieldsInterface {

	Field[] getFields();
}
