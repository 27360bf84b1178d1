/*
 * Runs each test case as an executable jar through the configured Java interpreter and reports the
 * outcome as execution steps. initialize reads the Java install path, test root path and
 * generated-file path from configuration, and run relies on those fields. preRun stores the test's
 * jar_options attribute, which run appends to the command line. run clears the trace and generated
 * files, launches the jar from the test root, attaches whichever files came out non-empty, and
 * maps the runner's status to a result.
 */
package com.zenrano.xlauncher.jar;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class CLauncherImpl extends CLauncher implements IConstantsResults {
	
	final static String TRACE_HEADER = "{jar           }  ";
	final static String JAVA_INTERPRETER_EXE = CUtils.getExecutableName("java");

	private String jarInterpreter;
	private String javaInstallPath;
	private String testRootPath;
	/**
	 * Relative to the test root; run resolves it against the root's absolute path.
	 */
	private String generatedFilePath;
	
	private String jarOptions = "";
	private File   jarTraceFile;
	private File   generatedFile;

	
	public CLauncherImpl() {
		super(TRACE_HEADER);
	}

	/**
	 * Returns status 1 on success, or 6 with a failure step and an error dialog when a parameter
	 * cannot be parsed; fields read before the failing parameter keep their new values.
	 */
	public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
		setSutDetails(sutId, sutName, sutVersion);
		traceln((short) 3,"launcher executing in " + CUtils.getCurrentLocation() + "...");
		printConfiguration();
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		try {
			javaInstallPath = getStringParamValue("General", "Java install path");
			testRootPath    = getStringParamValue("General", "Test root path");
			generatedFilePath = getStringParamValue("Jar", "Generated file path");
			// Example: install path "/opt/jdk" gives "/opt/jdk/bin/" plus the executable name,
			// quoted so spaces in the path survive on the command line.
			jarInterpreter = CFileUtils.quoteFilePath(javaInstallPath + "/bin/" + JAVA_INTERPRETER_EXE);
		} catch (CParamParsingException pe) {
			traceln((short) 1, "parsing error during initialization");
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: " + pe.getMessage()));
			CUtils.showErrorMessage(null,
					"Error: Outdated configuration",
					"At least one launcher is requiring some missing configuration parameters.<br/>This may happen when a launcher is updated and needs new or modified parameters.",
					"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>(and of course select this new configuration)",
					0
			);
			return new CReturnStatus((short) 6, steps);
		}
		return new CReturnStatus((short) 1, steps);
	}

	public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String testSuite) {
		traceln((short) 3,"preRun testId="+testId+" testPath="+testPath+" [" + testName + "]...");
		// Reset so options from a previous test do not carry over; the name match ignores case,
		// only the first value is used, and the last matching attribute wins.
		jarOptions = "";
		for (CTestAttribute param : testAttributes) {
			if (param.getName().equalsIgnoreCase("jar_options")) {
				jarOptions = param.getStringValues().get(0);
			}
		}
		return new CReturnStatus((short) 1);
	}
	
	public CReturnStatus run(
		int    testId,
		String testPath,
		String testName, 
		int    testcaseId,
		int    testcaseIndex,
		String testcaseName,
		Vector<CTestcaseParam> testcaseParams,
		String testcaseDescription
	) {
		traceln((short) 3, "run testId="+testId+
				" Test:"+testPath+"/"+testName+
				" testcaseIndex="+testcaseIndex+"...");

		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();

		final File rootFile = new File(testRootPath);
		// Example: root "/tests" and testPath "a/b" give "/tests/a/b/jar_traces.txt"; an empty
		// testPath gives "/tests/jar_traces.txt".
		jarTraceFile = new File(
				testRootPath + "/" +
				(testPath.length() > 0 ? testPath + "/" : "") +
				"jar_traces.txt"
		);
		CFileUtils.deleteAndTouchFile(jarTraceFile);
		// Recreated empty before each run so the length check afterwards only sees output from
		// this run.
		generatedFile = new File(rootFile.getAbsolutePath() + '/' + generatedFilePath);
		if (generatedFile.exists())
			generatedFile.delete();
		try {
			generatedFile.createNewFile();
		} catch (IOException ioe) {
			// A creation failure is only traced; the jar still runs.
			traceln((short) 1, "Could not create file " + generatedFile + "...");
		}

		// Example: testName "login" and testcaseName "ok" select "login_ok.jar" under the test
		// folder; jarOptions is appended unquoted after a space.
		CRunner runner = new CRunner("[" + testId + "] " + testPath + ":" + testName + "." + testcaseIndex,
				jarInterpreter + " -jar " +
				CFileUtils.quoteFilePath(testRootPath + "/" +
					(testPath.length() > 0 ? testPath + "/" : "") +
					testName + "_" + testcaseName + ".jar"
				)
				+ " " + jarOptions,
				rootFile
			);
		// run the jar, sending its output to the trace file
		short runningStatus = runner.requestAction((short) 0, (short) -2, jarTraceFile);
		// Only non-empty files are attached.
		if (jarTraceFile.length() > 0)
			addTestcaseMessageAttachment(jarTraceFile);
		if (generatedFile.length() > 0)
			addTestcaseMessageAttachment(generatedFile);
		// Only runner status 2 counts as failure; any other value is reported as success.
		if (runningStatus == 2) {
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "JAR execution process failed"));
			return new CReturnStatus((short) 2, steps);
		}
		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "JAR execution process succeeded"));
		return new CReturnStatus((short) 1, steps);
	}

	public CReturnStatus postRun(int testId, String testPath, String testName) {
		return new CReturnStatus((short) 1);
	}

	public CReturnStatus terminate() {
		return new CReturnStatus((short) 1);
	}
	
	/**
	 * No scanning support, so scanPhysicalTests returns an empty vector.
	 */
	public boolean canScanPhysicalTests() {
		return false;
	}

	public Vector<CScannedTest> scanPhysicalTests() {
		Vector<CScannedTest> tests = new Vector<CScannedTest>();
		return tests;
	}
}
