package eu.lanvolia.Instrumentation;

/**
 * One record "declaringClass,type,arg0,arg1\n" found at a get*Extra or hasCategory call site.
 */
public class StringConstants {

	String entry;

	public StringConstants(String entry) {
		this.entry = entry;
	}

	public String getEntry() {
		return entry;
	}
}
