/*
 * Checks that ExtractICCCalls reports the explicit setComponent call on stderr as an "ICC Call:"
 * line.
 */
package eu.lanvolia.Instrumentation;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtractICCCallsTest {

	@Test
	public void reportsSetComponentCalls() throws Exception {
		Run run = new Run(ExtractICCCalls::main, Run.APK, Run.PLATFORMS, Run.APIS, "target/icc.txt");
		// Only the prefix is matched; the text after the signature is not checked.
		assertTrue(run.err.stream().anyMatch(line -> line.startsWith(
				"ICC Call: <android.content.Intent: android.content.Intent setComponent(android.content.ComponentName)> ")));
	}
}
