/*
 * Checks ExtractNativeCalls. With four arguments it writes native callees to a file, prints
 * "caller --- callee" pairs on stderr and the app package on stdout. With three arguments it
 * prints the usage line.
 */
package eu.lanvolia.Instrumentation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtractNativeCallsTest {

	@Test
	public void writesNativeCalleesAndPrintsThePackage() throws Exception {
		Run run = new Run(ExtractNativeCalls::main, Run.APK, Run.PLATFORMS, Run.APIS, "target/native.txt");
		assertTrue(Run.file("target/native.txt").contains("<org.example.demo.MainActivity: int check(int)>"));
		// System.currentTimeMillis is a native JDK method, so callees outside the app are reported
		// as well.
		assertTrue(run.err.contains("<org.example.demo.MainActivity: void onCreate(android.os.Bundle)> --- "
				+ "<java.lang.System: long currentTimeMillis()>"));
		assertTrue(run.out.contains("org.example.demo"));
	}

	@Test
	public void threeArgumentsGetTheUsageLineAndNoIndexError() throws Exception {
		// Run in its own JVM, since the program then exits on the missing built-in API list.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ExtractNativeCalls.class.getName(), Run.APK, Run.PLATFORMS,
				Run.APIS).redirectErrorStream(true).start();
		// readAllBytes returns only when the child closes its output, so the text holds
		// everything, with stderr merged in.
		String text = new String(process.getInputStream().readAllBytes());
		assertTrue(text.contains("USAGE: APK  platforms_jar_dir apis output_file"));
		// With three arguments the program must stop at the usage message rather than index a
		// missing fourth one.
		assertFalse(text.contains("ArrayIndexOutOfBoundsException"));
	}
}
