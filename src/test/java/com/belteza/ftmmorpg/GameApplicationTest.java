package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A1: the application start initialises ACRA with the values of its annotation. */
@RunWith(RobolectricTestRunner.class)
public class GameApplicationTest {

	@After
	public void dropAcraHandler() {
		// ACRA's crash handler would end the test JVM on any uncaught exception
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void startInitialisesAcra() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
		assertNotNull(ACRA.getErrorReporter());
		ReportsCrashes annotation = GameApplication.class.getAnnotation(ReportsCrashes.class);
		assertEquals(annotation.formUri(), ACRA.getConfig().formUri());
		assertEquals(annotation.formUriBasicAuthLogin(), ACRA.getConfig().formUriBasicAuthLogin());
		assertEquals(annotation.httpMethod(), ACRA.getConfig().httpMethod());
		assertEquals(annotation.reportType(), ACRA.getConfig().reportType());
	}
}
