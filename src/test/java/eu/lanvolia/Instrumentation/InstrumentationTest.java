/*
 * Instruments the test APK once into target/instrumented, then reads the rewritten classes.dex to
 * find the inserted trace strings. Stderr is checked for the "adding finish()" notes printed for
 * callbacks of filtered components.
 */
package eu.lanvolia.Instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

public class InstrumentationTest {

	static Run run;
	static String dex;

	@BeforeClass
	public static void instrument() throws Exception {
		run = new Run(Instrumentation::main, Run.APK, Run.PLATFORMS, "target/instrumented");
		try (ZipFile apk = new ZipFile("target/instrumented/app.apk")) {
			// ISO-8859-1 maps each byte to one char, so string constants stored in the dex can be
			// found with contains.
			dex = new String(apk.getInputStream(apk.getEntry("classes.dex")).readAllBytes(), "ISO-8859-1");
		}
	}

	@Test
	public void tracesTheAppsCalls() {
		assertTrue(dex.contains("FBKSECTEST: <org.example.demo.MainActivity: void onCreate(android.os.Bundle)>"
				+ "--><android.content.Intent: java.lang.String getStringExtra(java.lang.String)>"));
	}

	@Test
	public void finishCallsGetNoTraceLine() {
		assertTrue(dex.contains("finish"));
		// The name finish still occurs, but no trace string ends with the signature of finish.
		assertFalse(dex.contains("void finish()>"));
	}

	// The manifest names the receiver relatively, as ".BootReceiver".
	@Test
	public void notesTheCallbacksOfFilteredComponentsOnly() {
		// Collected in a set because bodies are transformed on several threads, so notes may
		// arrive in any order.
		Set<String> notes = new HashSet<>();
		for (String line : run.err)
			if (line.startsWith("adding finish() "))
				notes.add(line);
		// HiddenActivity's onCreate is not expected, so the set must match these three notes
		// exactly.
		assertEquals(Run.lines("adding finish() <org.example.demo.MainActivity: void onCreate(android.os.Bundle)>\n"
				+ "adding finish() <org.example.demo.MainActivity: void onNewIntent(android.content.Intent)>\n"
				+ "adding finish() <org.example.demo.BootReceiver: void onReceive(android.content.Context,android.content.Intent)>"),
				notes);
	}
}
