package eu.lanvolia.Instrumentation;

/**
 * One record "declaringClass,type,arg0,arg1\n" found at a get*Extra or hasCategory call site.
 */
public class StringConstants {

	String type;

	public StringConstants(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
