/*
 * Checks that GetPublicInterfaces prints the same extra records as ExtractStringConstants but none
 * for hasCategory checks, which carry type *.
 */
package eu.lanvolia.Instrumentation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GetPublicInterfacesTest {

	@Test
	public void printsExtraRecordsButNoCategoryChecks() throws Exception {
		Run run = new Run(GetPublicInterfaces::main, Run.APK, Run.PLATFORMS, "unread");
		// containsAll is used because the output set may hold other lines as well.
		assertTrue(run.out.containsAll(Run.lines("org.example.demo.MainActivity,String,\"user\",\n"
				+ "org.example.demo.MainActivity,Int,\"count\",7\n"
				+ "org.example.demo.BootReceiver,Boolean,\"quiet\",0")));
		assertFalse(run.out.stream().anyMatch(line -> line.contains(",*,")));
	}
}
