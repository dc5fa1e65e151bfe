/*
 * Checks that starting the application under Robolectric sets up ACRA with exactly the settings of
 * the ReportsCrashes annotation on GameApplication. It also checks that a silent report travels
 * over HTTP to a local stub server. The second test points ACRA's form URI at the stub, waits for
 * the report, and then puts the URI back and stops the stub, so later tests see the original
 * configuration.
 */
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

import stubs.CrashReportServer;

/** The application start initialises ACRA with the values of its annotation; reports reach the server. */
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
		// Each setting read from the live ACRA config must equal the value written in the
		// annotation, so the configuration is shown to come from the annotation.
		assertEquals(annotation.formUri(), ACRA.getConfig().formUri());
		assertEquals(annotation.formUriBasicAuthLogin(), ACRA.getConfig().formUriBasicAuthLogin());
		assertEquals(annotation.httpMethod(), ACRA.getConfig().httpMethod());
		assertEquals(annotation.reportType(), ACRA.getConfig().reportType());
	}

	@Test
	public void silentReportReachesTheServer() throws Exception {
		// Port 0 lets the operating system pick a free port; the real port is read back from the
		// server's address on the next lines.
		CrashReportServer stub = new CrashReportServer(0);
		String formUri = ACRA.getConfig().formUri();
		try {
			// Only the host and port change. The path stays /acra/report, which the pattern below
			// expects.
			ACRA.getConfig().setFormUri("http://127.0.0.1:" + stub.server.getAddress().getPort() + "/acra/report");
			ACRA.getErrorReporter().handleSilentException(new IllegalStateException("lost the sword"));
			// The report is sent on a background thread, so this polls every 100 ms for at most
			// 300 rounds, about 30 seconds, and stops as soon as one report has arrived.
			for (int i = 0; i < 300 && stub.reports.isEmpty(); i++) {
				Thread.sleep(100);
			}
			// PUT adds the report's id to the path
			assertTrue(stub.reports.get(0), stub.reports.get(0).matches("PUT /acra/report/[-0-9a-f]+ user="
					+ GameApplication.class.getAnnotation(ReportsCrashes.class).formUriBasicAuthLogin()
					+ " java.lang.IllegalStateException: lost the sword"));
		} finally {
			// Restored in finally because ACRA's configuration is static and would otherwise keep
			// the dead stub's URI for the next test.
			ACRA.getConfig().setFormUri(formUri);
			stub.server.stop(0);
		}
	}
}
