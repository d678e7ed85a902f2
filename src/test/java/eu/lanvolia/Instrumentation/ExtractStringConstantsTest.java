/*
 * Runs ExtractStringConstants once on the test APK and checks the "class,type,arg0,arg1" records
 * it prints on stdout, one for each extra read or category check.
 */
package eu.lanvolia.Instrumentation;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExtractStringConstantsTest {

	static Run run;

	@BeforeClass
	public static void extract() throws Exception {
		run = new Run(ExtractStringConstants::main, Run.APK, Run.PLATFORMS, "unread");
	}

	@Test
	public void printsARecordForEachExtraCall() {
		assertTrue(run.out.contains("org.example.demo.MainActivity,Int,\"count\",7"));
		// The boolean default false is printed as 0.
		assertTrue(run.out.contains("org.example.demo.BootReceiver,Boolean,\"quiet\",0"));
	}

	@Test
	public void oneArgumentRecordsLeaveTheLastFieldEmpty() {
		assertTrue(run.out.contains("org.example.demo.MainActivity,String,\"user\","));
		// A hasCategory check is recorded with type * and the category as its only argument.
		assertTrue(run.out.contains("org.example.demo.MainActivity,*,\"org.example.demo.SECRET\","));
	}

	@Test
	public void packageNameOfAFileThatIsNoApkIsNull() {
		// A file that is not an APK yields a null package name rather than an exception.
		assertNull(new ExtractStringConstants("pom.xml", Run.PLATFORMS).getPackageName());
	}
}
