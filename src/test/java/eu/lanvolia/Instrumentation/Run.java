package eu.lanvolia.Instrumentation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs one program's main on the test app and keeps the lines it prints, as sets, since Soot
 * transforms bodies on several threads.
 */
class Run {

	static final String APK = "src/test/app/app.apk", PLATFORMS = "stubs/platforms", APIS = "src/test/app/apis.txt";

	interface Main {
		void main(String[] args) throws Exception;
	}

	final Set<String> out, err;

	Run(Main main, String... args) throws Exception {
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			main.main(args);
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		out = lines(o.toString());
		err = lines(e.toString());
	}

	static Set<String> lines(String text) {
		return new HashSet<>(Arrays.asList(text.split("\n")));
	}

	static Set<String> file(String path) throws Exception {
		return new HashSet<>(Files.readAllLines(Paths.get(path)));
	}
}
