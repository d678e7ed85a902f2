/*
 * Lists callback signatures of activities that declare an intent filter, then scans the APK with
 * Soot and prints each get...Extra call found. startExtraction reads the manifest into
 * publicEntryPoints, then resets and configures Soot. It registers the InvokeInstrumenter
 * singleton in the jtp pack and runs the packs, so every method body appends its matching calls to
 * the static output list, and it finally calls extraType to print them. Unlike
 * ExtractStringConstants, it collects no hasCategory calls and no manifest receivers.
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

public class GetPublicInterfaces {

	public static void main(String[] args) throws Exception {

		// With exactly three arguments, the first two give the APK path and the platforms
		// directory; otherwise the built-in paths are used, and results are printed by
		// startExtraction itself.
		if (args.length == 3) {
			GetPublicInterfaces extractor = new GetPublicInterfaces(args[0], args[1]);
			extractor.startExtraction();
		} else {
			GetPublicInterfaces extractor = new GetPublicInterfaces();
			extractor.startExtraction();
		}
	}

	String fileName, platformsPath, outPutDir;
	/**
	 * Static and shared with the transformer, which runs on several threads, hence synchronized;
	 * each constructor call replaces the list.
	 */
	static List<StringConstants> output;
	/**
	 * Filled by startExtraction with three signatures per qualifying activity; nothing empties it,
	 * so repeated extraction on one instance appends the same entries again.
	 */
	ArrayList<String> publicEntryPoints;

	public GetPublicInterfaces() {
		this("/Users/analyst/Desktop/clustering/Settings.apk", "/Users/analyst/Library/Android/sdk/platforms");
	}

	public GetPublicInterfaces(String filePath, String platformsPath) {
		output = Collections.synchronizedList(new ArrayList<>());
		this.fileName = filePath;
		this.platformsPath = platformsPath;
		publicEntryPoints = new ArrayList<String>();
	}

	public List<StringConstants> startExtraction() throws Exception {

		new SetupApplication(platformsPath, fileName);
		ProcessManifest procManifest = new ProcessManifest(fileName);
		ArrayList<AXmlNode> activities = procManifest.getAllActivities();
		for (AXmlNode ac : activities) {

			List<AXmlNode> child = ac.getChildren();
			if (!child.isEmpty()) {
				// Only the first child element is tested for an intent-filter.
				if (child.get(0).getTag().contains("intent-filter")) {
					// The package name is joined to the android:name value with nothing between,
					// so a relative name fits: package com.example and .Main give
					// <com.example.Main: void onCreate(android.os.Bundle)>. Each qualifying
					// activity gets onCreate, onNewIntent and onReceive, in that order.
					publicEntryPoints.add("<" + procManifest.getPackageName()
							+ ac.getAttribute("name").getValue().toString() + ": void onCreate(android.os.Bundle)>");
					publicEntryPoints.add("<" + procManifest.getPackageName()
							+ ac.getAttribute("name").getValue().toString()
							+ ": void onNewIntent(android.content.Intent)>");
					publicEntryPoints.add("<" + procManifest.getPackageName()
							+ ac.getAttribute("name").getValue().toString()
							+ ": void onReceive(android.content.Context,android.content.Intent)>");
				}
			}
		}
		// G.reset clears Soot's global state after the manifest pass, so all options and the
		// transform registration must come after it.
		soot.G.reset();

		System.out.println(soot.Scene.v().defaultClassPath());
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

		PackManager.v().getPack("jtp").add(new Transform("jtp.instrumenter", InvokeInstrumenter.v()));
		// runPacks visits each method body and no output is written; extraType runs only once
		// every body is done, so it sees the whole list.
		PackManager.v().runPacks();

		extraType();

		return output;
	}

	static class InvokeInstrumenter extends BodyTransformer {

		private static InvokeInstrumenter instance = new InvokeInstrumenter();

		private InvokeInstrumenter() {
		}

		public static InvokeInstrumenter v() {
			return instance;
		}

		/**
		 * Keeps no state; findings go to the enclosing class's static output, the list made by the
		 * most recent constructor.
		 */
		protected void internalTransform(final Body body, String phaseName, Map<String, String> options) {
			final PatchingChain<Unit> units = body.getUnits();

			// important to use snapshotIterator here
			Iterator<Unit> unitsIt = units.snapshotIterator();
			while (unitsIt.hasNext()) {
				final Unit unit = unitsIt.next();
				// records the keys passed to get*Extra calls
				unit.apply(new AbstractStmtSwitch() {
					public void caseAssignStmt(AssignStmt stmt) {
						if (stmt.containsInvokeExpr()) {

							InvokeExpr invokeExpr = stmt.getInvokeExpr();

							// Only the method name is checked, and it must match whole. Removing
							// get and Extra leaves the value type, so getLongArrayExtra gives
							// LongArray.
							if (invokeExpr.getMethod().getName().matches("get.*Extra")) {

								String type = invokeExpr.getMethod().getName().replace("get", "").replace("Extra",
										"");

								List list = invokeExpr.getArgs();
								// Record form is class,type,arg0,arg1 plus a newline, with arg1
								// empty for a single argument: getIntExtra("n", 5) called in
								// com.example.Main gives com.example.Main,Int,"n",5.
								output.add(new StringConstants(body.getMethod().getDeclaringClass() + ","
										+ type + ","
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

						}
					}

				});
			}
		}

	}

	void extraType() {

		for (StringConstants constant : output) {

			String entry = constant.getEntry();
			// Pieces are taken by position: a one-argument record ends in a comma and a newline,
			// so its fourth piece is the bare newline, and every rebuilt line still ends with one.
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
