package eu.lanvolia.Instrumentation;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtractNativeCallsTest {

	@Test
	public void writesNativeCalleesAndPrintsThePackage() throws Exception {
		Run run = new Run(ExtractNativeCalls::main, Run.APK, Run.PLATFORMS, Run.APIS, "target/native.txt");
		assertTrue(Run.file("target/native.txt").contains("<org.example.demo.MainActivity: int check(int)>"));
		assertTrue(run.err.contains("<org.example.demo.MainActivity: void onCreate(android.os.Bundle)> --- "
				+ "<java.lang.System: long currentTimeMillis()>"));
		assertTrue(run.out.contains("org.example.demo"));
	}
}
