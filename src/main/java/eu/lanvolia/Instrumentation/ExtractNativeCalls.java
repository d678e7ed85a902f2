/*
 * Runs Soot over every method body of an Android APK and collects the signature of each native
 * method that is called, writing them to a file either as plain lines or as an HTML list. run
 * first reads the APK manifest's package name into a static field, then configures Soot and runs
 * InvokeInstrumenter over the jimple transformation pack. That transformer uses the package name
 * only to print, on standard error, native calls made from methods whose signature contains it.
 * The signature list is loaded as in the sibling extractors but is not consulted when matching
 * native calls.
 */
package eu.lanvolia.Instrumentation;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import soot.Body;
import soot.BodyTransformer;
import soot.G;
import soot.Local;
import soot.PackManager;
import soot.PatchingChain;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.Transform;
import soot.Unit;
import soot.jimple.AbstractStmtSwitch;
import soot.jimple.AssignStmt;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.infoflow.android.SetupApplication;
import soot.jimple.infoflow.android.manifest.ProcessManifest;
import soot.options.Options;

public class ExtractNativeCalls
{
	/**
	 * Defaults the platforms directory and signature list to fixed local paths, and the output to
	 * the APK name plus ".txt".
	 */
	public ExtractNativeCalls(String fileName)
	{
		this (fileName, "/Users/analyst/Library/Android/sdk/platforms",
				"/Users/analyst/Documents/svn/android-security/GA-tool/tool/jellybean_allmappings.txt",
				fileName+".txt");
	}
	
	public ExtractNativeCalls(String fileName, String platformsPath, String apis, String output)
	{
		this.fileName = fileName;
		this.platformsPath = platformsPath;
		// Static and overwritten by each construction; main reads it after run.
		outFile = output;
		
		try
		{
			Scanner scan = new Scanner(new File(apis));
			while (scan.hasNextLine())
			{
				String line = scan.nextLine();
				String string= "<"+line.substring(line.indexOf(": ")+2,line.length());
				// Duplicate lines collapse in the set, which is filled but not read by this
				// transformer.
				APIs.add(line);
			}
			scan.close();
		}catch (Exception e)
		{
			System.out.println(e.getMessage());
			System.out.println("Cannot open list of apis file: "+apis);
			System.exit(1);
		}
	}
	
	/**
	 * Runs SOOT-based instrumentation 
	 */
	void run()
	{
		
		new SetupApplication (platformsPath, fileName);
		
		try {
			// packageName is a plain static field, so the G.reset below does not clear it. It must
			// be set before runPacks because the transformer reads it.
			ProcessManifest procMan = new ProcessManifest(fileName);
			packageName = procMan.getPackageName();
		}catch (Exception e){
			e.printStackTrace();
			
			e.printStackTrace();
			
			// A manifest that cannot be read ends the process with status 1.
			System.exit(1);
		}

		// Clears Soot singletons, including any state left by the SetupApplication above, so the
		// options must be set after this call.
		G.reset();
		
		Options.v().set_ignore_resolution_errors(true);
		Options.v().set_src_prec(Options.src_prec_apk);
		
		Options.v().set_process_dir(Collections.singletonList(fileName));
		Options.v().set_android_jars(platformsPath);
		
		Options.v().set_whole_program(true);
		Options.v().set_force_overwrite(true);
		Options.v().set_allow_phantom_refs(true);
		Options.v().set_output_format(Options.output_format_dex);
		
		//To monitor
		Scene.v().addBasicClass("java.io.PrintStream", SootClass.SIGNATURES);
		Scene.v().addBasicClass("java.lang.System", SootClass.SIGNATURES);
		Scene.v().addBasicClass("android.app.Activity", SootClass.SIGNATURES);
	    
		// Loads the APK's classes plus the basic classes registered just above, which must come
		// first.
		Scene.v().loadNecessaryClasses();
		
		// Adds the transformer to the jtp pack before runPacks applies it to each method body.
		PackManager.v().getPack("jtp").add(new Transform("jtp.instrumenter", InvokeInstrumenter.v()));
		PackManager.v().runPacks();
	}

	String fileName;
	String platformsPath;
	static String outFile;
	static String packageName;
			
	public static Set<String> APIs = new HashSet<String>();
	public static PrintWriter writer;
	/**
	 * Collects each native callee's signature once, however many call sites reach it.
	 */
	public static Set<String> actualAPIs = Collections.synchronizedSet(new HashSet<String>());
	ArrayList<String> dest = new ArrayList<String>();

	public static void main(String [] args) throws Exception
	{
		// Four or more arguments write plain lines, and extra arguments are ignored.
		if (args.length > 3)
		{
			ExtractNativeCalls extractCalls = new ExtractNativeCalls(args[0], args[1], args[2], args[3]);
			extractCalls.run();

			writer = new PrintWriter(outFile, "UTF-8");
			for (String string : actualAPIs)
			{
				writer.println(string);

			}
			
			writer.close();
			
			// The package name goes to standard output after the file is closed.
			System.out.println(packageName);
			
		}
		else {
			System.out.println("USAGE: APK  platforms_jar_dir apis output_file");
			if (args.length == 0)
				return;
		
			// With one to three arguments only the APK path is used, and the defaults fill in the
			// rest.
			ExtractNativeCalls extractCalls = new ExtractNativeCalls(args[0]);
			extractCalls.run();

			System.out.println(outFile);
			writer = new PrintWriter(outFile, "UTF-8");
			writer.println("<ol class=\"rounded-list\">");
			for (String string : actualAPIs)
			{
				// Escapes angle brackets so signatures render as text, for example "&lt;a.B: void
				// m()&gt;".
				writer.println("<li><p>"+string.replace("<","&lt;").replace(">","&gt;")+"</p></li>");
			}
			writer.println("</ol>");
			writer.close();
		}
	}
	
    static class InvokeInstrumenter extends BodyTransformer
    {
        private static InvokeInstrumenter instance = new InvokeInstrumenter();
        private InvokeInstrumenter(){}
        
        public static InvokeInstrumenter v(){ return instance; }
        
        /**
         * Creates a local typed as java.io.PrintStream and adds it to the body's local list.
         */
        private static Local addTmpRef (Body body)
        {
                Local tmpRef = Jimple.v().newLocal("tmpRef", RefType.v("java.io.PrintStream"));
                body.getLocals().add(tmpRef);
                return tmpRef;
        }
        
        @Override
        protected void internalTransform(final Body b, String phaseName, Map<String, String> options)
        {
            final PatchingChain<Unit> units = b.getUnits();
            // Walks a snapshot of the unit chain, so any insertion into the body during the walk
            // is not visited.
            Iterator<Unit> stmtIt = units.snapshotIterator();
            
            // iterate over all statements
            while (stmtIt.hasNext())
            {
                Unit u = stmtIt.next();
                u.apply(new AbstractStmtSwitch()
                {
	                @Override
	                public void caseAssignStmt(AssignStmt stmt)
                    {
	                	try {
	                		if (stmt.containsInvokeExpr())
	                		{
	                			InvokeExpr invokeExpr = stmt.getInvokeExpr();
	                			
	                			// Tests the resolved callee, so every native callee is recorded no
	                			// matter which class calls it. Only the printing below is filtered
	                			// by the caller.
	                			if (invokeExpr.getMethod().isNative())
	                			{
	                				actualAPIs.add(invokeExpr.getMethod().toString());
	                				
	                				// A substring test on the caller's signature, so
	                				// "<com.example.app.Main: void f()>" passes for package
	                				// "com.example.app", and so does a class in
	                				// "com.example.app2".
	                				if (b.getMethod().toString().contains(packageName))
									{
										System.err.println(b.getMethod() + " --- " + invokeExpr.getMethod().toString());
									}
	                			}
	                		}
	                		
	                	} catch (Exception e)
	                	{
	                	
	                	}
                	}
                	
	                @Override
	                public void caseInvokeStmt(InvokeStmt stmt)
                    {
	                	try {
	                		InvokeExpr invokeExpr = stmt.getInvokeExpr();
	                		// Any failure while resolving the callee falls to the empty catch, and
	                		// that call is skipped.
	                		if (invokeExpr.getMethod().isNative())
                			{
	                			actualAPIs.add(invokeExpr.getMethod().toString());
	                			if (b.getMethod().toString().contains(packageName))
								{
                					System.err.println(b.getMethod() + " --- " + invokeExpr.getMethod().toString());
                					
								}
                			}
	                		
	                	} catch (Exception e)
	                	{
	                	
	                	}
                	}
                });
            }
        }
    }
}
