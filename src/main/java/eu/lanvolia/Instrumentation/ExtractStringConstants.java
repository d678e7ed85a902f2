/*
 * Scans an APK with Soot and records each call to a method named like get...Extra or hasCategory,
 * along with the calling class and the call's arguments. startExtraction resets and configures
 * Soot, registers the InvokeInstrumenter singleton in the jtp pack and runs the packs. Each method
 * body is visited, and every matching call appends one comma-separated record to the static output
 * list, which extraType then prints. getPublicEntryPoints reads the manifest on its own to build
 * callback signatures, which Instrumentation matches against method signatures.
 */
package eu.lanvolia.Instrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import soot.Body;
import soot.BodyTransformer;
import soot.PackManager;
import soot.PatchingChain;
import soot.Transform;
import soot.Unit;
import soot.jimple.AbstractStmtSwitch;
import soot.jimple.AssignStmt;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.infoflow.android.SetupApplication;
import soot.jimple.infoflow.android.axml.AXmlNode;
import soot.jimple.infoflow.android.manifest.ProcessManifest;

public class ExtractStringConstants {

	public static void main(String[] args) {
		// With exactly three arguments, the first two give the APK path and the platforms
		// directory; any other count uses the built-in paths. extraType must follow
		// startExtraction because it only reads the list the extraction filled.
		if (args.length == 3) {
			ExtractStringConstants extractor = new ExtractStringConstants(args[0], args[1]);
			extractor.startExtraction();
			extractor.extraType();
		} else {
			ExtractStringConstants extractor = new ExtractStringConstants();
			extractor.startExtraction();
			extractor.extraType();
		}
	}

	/**
	 * fileName is the APK, read as the manifest source and as Soot's single process directory;
	 * platformsPath is the SDK platforms directory that supplies the Android jar.
	 */
	String fileName, platformsPath, outPutDir;
	/**
	 * This is static and synchronized because the shared transformer appends to it from Soot's
	 * worker threads. Each new extractor replaces the list, so records gathered under an earlier
	 * instance are no longer reachable here.
	 */
	static List<StringConstants> output;

	public ExtractStringConstants() {
		this("/Users/analyst/Desktop/clustering/paths/apks/org.servalproject_2120.apk",
				"/Users/analyst/Library/Android/sdk/platforms");
	}

	public ExtractStringConstants(String fileName, String platformsPath) {
		output = Collections.synchronizedList(new ArrayList<>());
		this.fileName = fileName;
		this.platformsPath = platformsPath;
	}

	/**
	 * Any failure to read the manifest is swallowed and gives null, so callers must handle a null
	 * package.
	 */
	public String getPackageName() {
		ProcessManifest procManifest;
		try {
			procManifest = new ProcessManifest(fileName);
			return procManifest.getPackageName();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Collects the signatures of the callbacks of activities and receivers
	 * that declare an intent filter.
	 */
	public ArrayList<String> getPublicEntryPoints() throws Exception {

		new SetupApplication(platformsPath, fileName);
		ProcessManifest procManifest = new ProcessManifest(fileName);
		ArrayList<String> publicEntryPoints = new ArrayList<String>();
		ArrayList<AXmlNode> activities = procManifest.getAllActivities();
		for (AXmlNode ac : activities) {

			List<AXmlNode> child = ac.getChildren();
			if (!child.isEmpty()) {
				// Only the first child element is tested, so an intent-filter placed after another
				// child, such as meta-data, does not qualify the activity.
				if (child.get(0).getTag().contains("intent-filter")) {
					// A relative name such as ".Main" gets the package in front. Instrumentation finds
					// these strings by exact equality with SootMethod.toString(), so the text must
					// match that form character for character.
					publicEntryPoints.add("<" + procManifest.expandClassName(ac.getAttribute("name").getValue().toString())
							+ ": void onCreate(android.os.Bundle)>");
					publicEntryPoints.add("<" + procManifest.expandClassName(ac.getAttribute("name").getValue().toString())
							+ ": void onNewIntent(android.content.Intent)>");
				}
			}
		}
		// Receivers are read through the same variable and give one onReceive signature each,
		// built the same way.
		activities = new ArrayList<AXmlNode>(procManifest.getAXml().getNodesWithTag("receiver"));

		for (AXmlNode ac : activities) {

			List<AXmlNode> child = ac.getChildren();
			if (!child.isEmpty() && child.get(0).getTag().contains("intent-filter"))
				publicEntryPoints.add("<" + procManifest.expandClassName(ac.getAttribute("name").getValue().toString())
						+ ": void onReceive(android.content.Context,android.content.Intent)>");
		}

		return publicEntryPoints;
	}

	public List<StringConstants> startExtraction() {

		new SetupApplication(platformsPath, fileName);
		// G.reset clears Soot's global state, so every option and the transform registration must
		// follow it, and each run adds the transform afresh.
		soot.G.reset();

		System.out.println(soot.Scene.v().defaultClassPath());
		// Phantom references and ignored resolution errors let classes missing from the APK and
		// the platform jar load as stubs instead of stopping the run.
		soot.options.Options.v().set_ignore_resolution_errors(true);
		soot.options.Options.v().set_src_prec(soot.options.Options.src_prec_apk);
		soot.options.Options.v().set_process_dir(Collections.singletonList(fileName));
		soot.options.Options.v().set_android_jars(platformsPath);
		soot.options.Options.v().set_whole_program(true);
		soot.options.Options.v().set_force_overwrite(true);
		soot.options.Options.v().set_allow_phantom_refs(true);
		soot.options.Options.v().set_output_format(soot.options.Options.output_format_dex); // output apk / dex

		soot.Scene.v().addBasicClass("java.io.PrintStream", soot.SootClass.SIGNATURES);
		soot.Scene.v().addBasicClass("java.lang.System", soot.SootClass.SIGNATURES);
		soot.Scene.v().loadNecessaryClasses();

		// runPacks calls internalTransform once for each method body; writeOutput is not called,
		// so nothing is written to disk and the filled list is the result.
		PackManager.v().getPack("jtp").add(new Transform("jtp.instrumenter", InvokeInstrumenter.v()));
		PackManager.v().runPacks();

		return output;
	}

	/**
	 * Keeps no state of its own: every finding goes to the enclosing class's static output, so
	 * records land in the list of the most recently constructed extractor.
	 */
	static class InvokeInstrumenter extends BodyTransformer {

		private static InvokeInstrumenter instance = new InvokeInstrumenter();

		private InvokeInstrumenter() {
		}

		public static InvokeInstrumenter v() {
			return instance;
		}

		protected void internalTransform(final Body body, String phaseName, Map<String, String> options) {
			final PatchingChain<Unit> units = body.getUnits();

			// important to use snapshotIterator here
			Iterator<Unit> unitsIt = units.snapshotIterator();
			while (unitsIt.hasNext()) {
				final Unit unit = unitsIt.next();
				// records the keys passed to get*Extra and hasCategory calls
				unit.apply(new AbstractStmtSwitch() {
					public void caseAssignStmt(AssignStmt stmt) {
						if (stmt.containsInvokeExpr()) {

							InvokeExpr invokeExpr = stmt.getInvokeExpr();

							// Only the method name is checked, and matches needs all of it to fit.
							// Stripping get and Extra leaves the value type: getStringExtra gives
							// String and getIntArrayExtra gives IntArray.
							if (invokeExpr.getMethod().getName().matches("get.*Extra")) {

								String type = invokeExpr.getMethod().getName().replace("get", "").replace("Extra",
										"");

								List list = invokeExpr.getArgs();
								// Records read class,type,arg0,arg1 followed by a newline, with
								// arg1 empty for one argument. In com.example.Main,
								// getIntExtra("count", 0) gives com.example.Main,Int,"count",0 and
								// getStringExtra("user") gives com.example.Main,String,"user",.
								// Arguments appear as Jimple prints them, so a key held in a local
								// shows the local's name.
								output.add(new StringConstants(body.getMethod().getDeclaringClass() + ","
										+ type + ","
										+ (list.size() > 1 ? list.get(0) + "," + list.get(1) : list.get(0) + ",")
										+ "\n"));

							} else if (invokeExpr.getMethod().getName().equals("hasCategory")) {

								// hasCategory has no value type, so the type field is * and its
								// category argument fills arg0.
								List list = invokeExpr.getArgs();
								output.add(new StringConstants(body.getMethod().getDeclaringClass() + "," + "*"
										+ ","
										+ (list.size() > 1 ? list.get(0) + "," + list.get(1) : list.get(0) + ",")
										+ "\n"));

							}
						}

					}

					public void caseInvokeStmt(InvokeStmt stmt) {

						InvokeExpr invokeExpr = stmt.getInvokeExpr();
						if (invokeExpr.getMethod().getName().matches("get.*Extra")) {

							String type = invokeExpr.getMethod().getName().replace("get", "").replace("Extra", "");

							List list = invokeExpr.getArgs();
							output.add(new StringConstants(body.getMethod().getDeclaringClass() + ","
									+ type + ","
									+ (list.size() > 1 ? list.get(0) + "," + list.get(1) : list.get(0) + ",")
									+ "\n"));

						} else if (invokeExpr.getMethod().getName().equals("hasCategory")) {

							List list = invokeExpr.getArgs();
							output.add(new StringConstants(body.getMethod().getDeclaringClass() + "," + "*"
									+ "," + (list.size() > 1 ? list.get(0) + "," + list.get(1) : list.get(0) + ",")
									+ "\n"));

						}
					}

				});
			}
		}

	}

	void extraType() {

		for (StringConstants constant : output) {

			// Each record is printed whole here, then again rebuilt from its first four fields.
			System.out.println(constant.getEntry());
			String entry = constant.getEntry();
			// A one-argument record such as com.example.Main,String,"user", plus a newline splits
			// into four pieces, the last being the newline alone. Index 3 therefore exists, and
			// the rebuilt line still ends with the newline.
			String theType = entry.split(",")[1];
			System.out.print(entry.split(",")[0] + "," + theType + "," + entry.split(",")[2] + "," + entry.split(",")[3]);
			switch (theType) {

			case ("CharSequence"):

				break;
			case ("String"):
				break;
			case ("Char"):
				break;
			case ("Int"):
				break;
			case ("Long"):
				break;
			case ("Double"):
				break;
			case ("Boolean"):
				break;
			case ("IntArray"):
				break;
			case ("LongArray"):
				break;
			case ("DoubleArray"):
				break;
			case ("StringArray"):
				break;

			}
		}
	}
}
