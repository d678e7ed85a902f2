/*
 * Rewrites an APK so that every call site first prints a FBKSECTEST line naming caller and callee,
 * then writes the rewritten app to an output directory. The constructor takes intent-filter
 * callback signatures from ExtractStringConstants into the static publicEntries.
 * startInstrumentation reads the package name, resets and configures Soot, registers the
 * InvokeInstrumenter singleton in the jtp pack, runs the packs and writes the output. For each
 * body, the transformer walks a snapshot of its statements and puts a System.out load and a
 * println before each call.
 */
package eu.lanvolia.Instrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import soot.Body;
import soot.BodyTransformer;
import soot.Local;
import soot.PackManager;
import soot.PatchingChain;
import soot.RefType;
import soot.Scene;
import soot.SootMethod;
import soot.Transform;
import soot.Unit;
import soot.jimple.AbstractStmtSwitch;
import soot.jimple.AssignStmt;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.StringConstant;
import soot.jimple.infoflow.android.SetupApplication;
import soot.jimple.infoflow.android.manifest.ProcessManifest;

public class Instrumentation {

	public static void main(String[] args) {

		// Three arguments are the APK path, the platforms directory and the output directory, in
		// that order; any other count uses the built-in paths.
		if (args.length == 3) {
			Instrumentation instrumentation = new Instrumentation(args[0], args[1], args[2]);
			instrumentation.startInstrumentation();
		} else {

			Instrumentation instrumentation = new Instrumentation();
			instrumentation.startInstrumentation();
		}
	}

	String fileName, platformsPath, outPutDir;
	/**
	 * Static so the static nested transformer can read them; it sees the values set by the latest
	 * constructor and startInstrumentation calls.
	 */
	static String packageName;
	static ArrayList<String> publicEntries;

	public Instrumentation() {
		this("/Users/analyst/Desktop/clustering/FIDES_1.0_1497972629825.apk", "/Users/analyst/Library/Android/sdk/platforms",
				"/Users/analyst/Desktop/clustering/workingfiles/");
	}

	public Instrumentation(String fileName, String platformsPath, String outPutDir) {
		this.fileName = fileName;
		this.platformsPath = platformsPath;
		this.outPutDir = outPutDir;

		// A failure here is dropped, and publicEntries keeps its earlier value (null on a first
		// run), which internalTransform checks for. Building the extractor also replaces its
		// static output list.
		ExtractStringConstants esc = new ExtractStringConstants(fileName, platformsPath);
		try {
			publicEntries = esc.getPublicEntryPoints();
		} catch (Exception e) {
		}
	}

	void startInstrumentation() {

		new SetupApplication(platformsPath, fileName);

		try {
			ProcessManifest procManifest = new ProcessManifest(fileName);
			packageName = procManifest.getPackageName();
		} catch (Exception e) {
		}
		// G.reset must come before the options below, since it clears them along with the rest of
		// Soot's global state.
		soot.G.reset();

		System.out.println(soot.Scene.v().defaultClassPath());
		soot.options.Options.v().set_ignore_resolution_errors(true);
		soot.options.Options.v().set_src_prec(soot.options.Options.src_prec_apk);
		soot.options.Options.v().set_process_dir(Collections.singletonList(fileName));
		soot.options.Options.v().set_android_jars(platformsPath);
		soot.options.Options.v().set_whole_program(true);
		soot.options.Options.v().set_output_dir(outPutDir);
		soot.options.Options.v().set_force_overwrite(true);
		soot.options.Options.v().set_allow_phantom_refs(true);
		soot.options.Options.v().set_output_format(soot.options.Options.output_format_dex); // output apk / dex

		soot.Scene.v().addBasicClass("java.io.PrintStream", soot.SootClass.SIGNATURES);
		soot.Scene.v().addBasicClass("java.lang.System", soot.SootClass.SIGNATURES);
		soot.Scene.v().loadNecessaryClasses();

		PackManager.v().getPack("jtp").add(new Transform("jtp.instrumenter", InvokeInstrumenter.v()));
		PackManager.v().runPacks();
		// writeOutput comes after runPacks, so the dex written to outPutDir includes the inserted
		// statements.
		PackManager.v().writeOutput();
	}

	static class InvokeInstrumenter extends BodyTransformer {

		private static InvokeInstrumenter instance = new InvokeInstrumenter();

		private InvokeInstrumenter() {
		}

		public static InvokeInstrumenter v() {
			return instance;
		}

		/**
		 * Inserts this.finish() before u through the body's this local, so b must be an instance
		 * method's body; getThisLocal fails on a static one.
		 */
		void addEndOfExecutionMarker(PatchingChain<Unit> units, Unit u, Body b) {

			final SootMethod toCall = Scene.v().getSootClass("android.app.Activity")
					.getMethod("void finish()");

			addTmpRef(b);
			units.insertBefore(
					Jimple.v()
							.newInvokeStmt(Jimple.v().newVirtualInvokeExpr(b.getThisLocal(), toCall.makeRef())),
					u);

			b.validate();
		}

		// inserts System.out.println("FBKSECTEST: caller-->callee") before the call site
		void applyInstrumentation(PatchingChain<Unit> units, Unit u, Body b, InvokeExpr invokeExpr) {

			// Any callee whose signature contains finish(), such as Activity.finish(), gets no
			// trace line.
			if (invokeExpr.getMethod().toString().contains("finish()"))
				return;

			// Each traced call adds a fresh local, all named tmpRef. Both inserts go before u, so
			// the load and then the println run just ahead of the call.
			Local tmpRef = addTmpRef(b);
			units.insertBefore(Jimple.v().newAssignStmt(tmpRef,
					Jimple.v().newStaticFieldRef(
							Scene.v().getField("<java.lang.System: java.io.PrintStream out>").makeRef())),
					u);

			final SootMethod toCall = Scene.v().getSootClass("java.io.PrintStream")
					.getMethod("void println(java.lang.String)");

			// Inside <com.example.Main: void onCreate(android.os.Bundle)>, a call to
			// <android.app.Activity: void setContentView(int)> prints FBKSECTEST:
			// <com.example.Main: void onCreate(android.os.Bundle)>--><android.app.Activity: void
			// setContentView(int)>.
			units.insertBefore(Jimple.v()
					.newInvokeStmt(Jimple.v()
							.newVirtualInvokeExpr(tmpRef, toCall.makeRef(),
									StringConstant.v("FBKSECTEST: " + b.getMethod() + "-->" + invokeExpr.getMethod()))),
					u);

			b.validate();
		}

		private static Local addTmpRef(Body body) {
			Local tmpRef = Jimple.v().newLocal("tmpRef", RefType.v("java.io.PrintStream"));
			body.getLocals().add(tmpRef);
			return tmpRef;
		}

		protected void internalTransform(final Body body, String phaseName, Map<String, String> options) {
			final PatchingChain<Unit> units = body.getUnits();

			// Entries are built to equal SootMethod.toString(), so this exact match finds the
			// intent-filter callbacks; a match is only reported on stderr.
			if (publicEntries != null && publicEntries.contains(body.getMethod().toString())) {
				System.err.println("adding finish() " + body.getMethod());

			}

			// important to use snapshotIterator here
			Iterator<Unit> unitsIt = units.snapshotIterator();
			// The snapshot holds only the statements present before the loop, so the loads and
			// println calls inserted during it are never visited and get no trace lines of their
			// own.
			while (unitsIt.hasNext()) {
				final Unit unit = unitsIt.next();

				unit.apply(new AbstractStmtSwitch() {
					public void caseAssignStmt(AssignStmt stmt) {
						if (stmt.containsInvokeExpr()) {

							InvokeExpr invokeExpr = stmt.getInvokeExpr();
							applyInstrumentation(units, unit, body, invokeExpr);
						}
					}

					public void caseInvokeStmt(InvokeStmt stmt) {
						InvokeExpr invokeExpr = stmt.getInvokeExpr();
						applyInstrumentation(units, unit, body, invokeExpr);
					}
				});
			}
		}

	}

}
