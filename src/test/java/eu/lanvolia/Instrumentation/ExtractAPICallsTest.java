/*
 * Runs ExtractAPICalls once on the test APK with the API list. The tests check the "signature ->
 * _SOURCE_/_SINK_" lines it writes to target/apis.txt, read back as a set so order is ignored.
 */
package eu.lanvolia.Instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExtractAPICallsTest {

	static Set<String> written;

	/**
	 * Runs once per class, so both tests share one output file.
	 */
	@BeforeClass
	public static void extract() throws Exception {
		new Run(ExtractAPICalls::main, Run.APK, Run.PLATFORMS, Run.APIS, "target/apis.txt");
		written = Run.file("target/apis.txt");
	}

	@Test
	public void writesListedCallsAsSourceAndSink() {
		// A listed method that the app calls appears twice, tagged once as source and once as
		// sink.
		assertTrue(written.contains("<android.telephony.TelephonyManager: java.lang.String getDeviceId()> -> _SOURCE_"));
		assertTrue(written.contains("<android.telephony.TelephonyManager: java.lang.String getDeviceId()> -> _SINK_"));
	}

	@Test
	public void leavesOutUnlistedAndUncalledMethods() {
		// getLatitude is listed but never called; getStringExtra is called but not listed.
		assertEquals(4, written.size());
		assertTrue(written.contains("<android.util.Log: int i(java.lang.String,java.lang.String)> -> _SINK_"));
	}
}
