/*
 * Fetches a Subversion repository into a configured destination folder as a test-execution step,
 * using the launcher lifecycle of initialize, preRun, run, postRun and terminate. initialize reads
 * the executable path, destination path and repository URL from configuration, and preRun reads
 * per-test credentials, revision and export-or-checkout mode from test attributes. run backs up
 * and empties the destination, builds an svn command line from that shared field state and hands
 * it to a CRunner, attaching the output log. The fields carry state between calls, so initialize
 * and preRun must both have run before run. Status 1 means success and 2 means failure throughout.
 */
package com.zenrano.xlauncher.svn;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class CLauncherImpl extends CLauncher implements IConstantsResults {
	final static String		TRACE_HEADER = 					"{svn     }  ";
	private boolean							synchronous;
	private int									timeout = 						600;
	private String							svnExePath;
	private String							svnExportPath;
	private String							svnRepoURL;
	private String							svnUsername =					"";
	private String							svnPassword =					"";
	private String							svnRevision =					"HEAD";
	private String							svnExportOrCheckout = 		"export";
	
	private File								workingDir;
	private File								logFile;
	
	public CLauncherImpl() {
		super(TRACE_HEADER);
	}

	public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {

		// Configuration is read only after the SUT details are set and the configuration is
		// printed, so a parsing failure is traced against a known SUT.
		setSutDetails(sutId, sutName, sutVersion);
		traceln((short) 3, "launcher executing in "+CUtils.getCurrentLocation()+"...");
		printConfiguration();
		
		Vector<CExecutionStep>	stepList = new Vector<CExecutionStep>();	
		
		// check mandatory parameters
		try {
			// Each label is the exact configuration key under the "svn" category. The first
			// missing key throws, so none of the later fields are assigned.
			this.svnExePath = this.getStringParamValue("svn", "SVN executor path (no ending slash)");
			this.svnExportPath = this.getStringParamValue("svn",  "Export destination path (no ending slash)");
			this.svnRepoURL = this.getStringParamValue("svn", "SVN repo URL (no ending slash)");
		}
		catch (CParamParsingException e1) {
			traceln((short) 1, "parsing error during initialization");
			stepList.add(new CExecutionStep(
					CCalendarUtils.getCurrentTime(), 
					(short) 2, 
					"Exception during initialize: "+e1.getMessage()));

			// A missing key means the selected configuration predates this launcher's parameters,
			// so the user is told to create and select a new one.
			CUtils.showErrorMessage(null, "Error: Outdated configuration", "At least one launcher is requiring some missing configuration parameters.<br/>"+
					"This may happen when a launcher is updated and needs new or modified parameters.", "Please go to the <b>Configuration</b> "+
					"tab and create a new configuration for the indicated category<br/>(and of course select this new configuration)", 0);
			return new CReturnStatus((short) 2, stepList);
		}
		
		return new CReturnStatus((short) 1, stepList);
	}


	public CReturnStatus preRun(
			int 																testId, 
			String 															testPath, 
			String 															testName, 
			Vector<CTestAttribute>									testAttributes,
			String					 										testRunId) {
		traceln((short) 3, "preRun testId="+testId + " testPath="+testPath+" ["+testName+"]...");
		Vector<CExecutionStep>	stepList = new Vector<CExecutionStep>();

		//check for special test parameters
		svnUsername = "";
		svnPassword = "";
		svnRevision = "";
		svnExportOrCheckout = "export";
		
		// Attributes are read in order, and the empty catch keeps going. If a lookup throws, it
		// and every later field keep their reset values.
		try {
			svnUsername = getStringAttributeValue(testAttributes, "com.zenrano.svn.username");
			svnPassword = getStringAttributeValue(testAttributes, "com.zenrano.svn.password");
			svnRevision = getStringAttributeValue(testAttributes, "com.zenrano.svn.revision");
			svnExportOrCheckout = getStringAttributeValue(testAttributes, "com.zenrano.svn.exportOrCheckout");
			
		} catch (Exception e1) {
			
		}
		// A null revision falls back to HEAD, so the command always carries an explicit
		// --revision.
		svnRevision = svnRevision == null ? "HEAD" : svnRevision;
		svnExportOrCheckout = svnExportOrCheckout == null ? "export" : svnExportOrCheckout;
		// Any value other than a case-insensitive "checkout" becomes "export". For example
		// "CheckOut" gives "checkout" and "update" gives "export".
		svnExportOrCheckout = svnExportOrCheckout.equalsIgnoreCase("checkout") ? "checkout" : "export";
			
		return new CReturnStatus((short) 1, stepList);
	}

	public CReturnStatus run(
			int 																testId, 
			String 															testPath, 
			String 															testName, 
			int 																testcaseId, 
			int 																testcaseIndex, 
			String 															testcaseName, 
			Vector<CTestcaseParam> 									testcaseParams,
			String 															localDataPath) {

		traceln((short) 3, "run testId="+testId + " testPath="+svnExportPath+"/"+testPath+"/"+testName+" testcaseIndex="+testcaseIndex+"...");
		Vector<CExecutionStep>	stepList = new Vector<CExecutionStep>();
		int									status;
		
		// export or checkout from svn.
		workingDir = new File(this.svnExportPath + "\\");
		// The backup folder is a sibling named after the destination plus ".old". It holds only
		// the most recent previous content.
		File oldDir = new File(this.svnExportPath + ".old\\");
		try{
			if (workingDir.exists()){
				traceln((short) 3, "Export or Checkout destination already exists and we safe it in  "+oldDir.getAbsolutePath()+"...");
				// The previous backup is deleted first so that the copy does not merge into stale
				// files.
				if(oldDir.exists()){
					CFileUtils.deleteFile(oldDir);
				}
				CFileUtils.copyFiles(workingDir, oldDir, false);
				traceln((short) 3, "Export or Checkout destination has been safed is in "+oldDir.getAbsolutePath()+"...");
				// The destination is emptied only after the copy succeeds, so svn always writes
				// into an empty folder.
				CFileUtils.emptyFolder(workingDir);
			}
			else{
				workingDir.mkdirs();
			}
		}catch (IOException e){
			System.out.println("io exception: "+e);
			stepList.add(new CExecutionStep(
					CCalendarUtils.getCurrentTime(), 
					(short) 2, 
					"could not back up the destination: "+e));
			return new CReturnStatus((short) 2, stepList);
		}
		String commandLine;
		// The "." target resolves to workingDir because the runner is started there. For example,
		// revision HEAD, username u and a null password give: svn.exe export --revision "HEAD"
		// <url> . --force --username "u" --ignore-externals --no-auth-cache. The password flag is
		// only appended when a username is present. Any non-null username, including an empty one,
		// adds --username.
		commandLine = CFileUtils.quoteFilePath(this.svnExePath + "\\svn.exe") + " " + svnExportOrCheckout + " --revision " + quoteArgument(svnRevision) + " " + this.svnRepoURL + " . --force" 
					+ (this.svnUsername==null?"":" --username " + quoteArgument(this.svnUsername) + (this.svnPassword==null?"":" --password " + quoteArgument(this.svnPassword))) 
					+ " --ignore-externals --no-auth-cache";
		// Any existing log file is removed so that the attachment contains only this run's output.
		this.logFile = CFileUtils.createTmpFile("svnLogFile.txt");
		if(logFile.exists()){
			CFileUtils.deleteFile(logFile);
		}
		CRunner runner = new CRunner("[ SVN "+testId+"] "+testPath+":"+testName+"."+testcaseIndex, commandLine, workingDir);

		// ask runner to launch the command
		status = runner.requestAction((short) 0, (short) -2, logFile);

		if (logFile.exists()) {
			this.addTestcaseMessageAttachment(logFile);
		}
		// Only status 2 counts as failure, and any other value returned by the runner is reported
		// as success.
		if (status == 2) {
			stepList.add(new CExecutionStep(
					CCalendarUtils.getCurrentTime(), 
					(short) 2, 
					"execution failed"));
			return new CReturnStatus((short) 2, stepList);
		}
		stepList.add(new CExecutionStep(
				CCalendarUtils.getCurrentTime(), 
				(short) 1, 
				"execution succeeded"));
		
		return new CReturnStatus((short) 1, stepList);
	}


	// wraps a value in double quotes so that it is passed to the command as a single argument
	private static String quoteArgument(String value) {
		// Applies the Windows command-line quoting rule. Backslashes are counted rather than
		// emitted until the next character decides how many are needed.
		StringBuilder sb = new StringBuilder("\"");
		int backslashes = 0;
		for (char c : value.toCharArray()) {
			if (c == '\\') {
				backslashes++;
				continue;
			}
			// Before a double quote, the pending backslashes are doubled and one more escapes the
			// quote itself. For example a\"b becomes a\\\"b. Before any other character they are
			// kept as-is.
			int count = (c == '"') ? backslashes * 2 + 1 : backslashes;
			for (int i = 0; i < count; i++) {
				sb.append('\\');
			}
			sb.append(c);
			backslashes = 0;
		}
		// Trailing backslashes are doubled so the closing quote is not escaped. For example x\
		// becomes "x\\". A null value throws from toCharArray, so callers must pass non-null
		// strings.
		for (int i = 0; i < backslashes * 2; i++) {
			sb.append('\\');
		}
		return sb.append('"').toString();
	}


	public CReturnStatus postRun(
			int 															testId, 
			String 														testPath, 
			String 														testName) {
		traceln((short) 3, "postRun testId="+testId + " testPath="+testPath+":"+testName+"...");
		Vector<CExecutionStep>	stepList = new Vector<CExecutionStep>();
		
		stepList.add(new CExecutionStep(
				CCalendarUtils.getCurrentTime(), 
				(short) 1, 
				"postRun: succeeded"));
		
		return new CReturnStatus((short) 1, stepList);
	}


	public CReturnStatus terminate() {
		Vector<CExecutionStep>	stepList = new Vector<CExecutionStep>();
		
		stepList.add(new CExecutionStep(
				CCalendarUtils.getCurrentTime(), 
				(short) 1, 
				"Terminate"));

		return new CReturnStatus((short) 1, stepList);
	}


	public boolean canScanPhysicalTests() {
		return false;
	}

	
	// scans the export destination folder for executable files
	public Vector<CScannedTest> scanPhysicalTests() {
		Vector<CScannedTest>	scannedTests = new Vector<CScannedTest>();
		File									root;
		
		// The path is normalised to valid separators before checking it, because the configured
		// value may use the other separator style.
		root = new File(CFileUtils.getFilePathWithValidSeparator(this.svnExportPath));
		if ((root == null) || !root.exists() || !root.isDirectory()) {
			traceln((short) 1, "Test root path does not exist or is not a directory!");
			return scannedTests;
		}
		// The first pattern accepts every folder name. The second accepts file names ending in
		// ".exe", where \x2e matches a literal dot.
		this.recursivelyScanFolderForTests(
				scannedTests, 
				root, 
				"^.*$", 
				"^.*\\x2eexe$", 
				true, 
				"/", 
				"");
		return scannedTests;
	}
	
	// this function parses the result file and builds the execution step list
	@SuppressWarnings("unused")
	private CReturnStatus parseResultFile(Vector<CExecutionStep> stepList) {
		int				status;
		
		// logFile is only set by run, so this must be called after run or it throws.
		if (!logFile.exists()) {
			traceln((short) 1, "Result file not found!");
			stepList.add(new CExecutionStep(
					CCalendarUtils.getCurrentTime(), 
					(short) 2, 
					"run: result file not found!"));
			return new CReturnStatus((short) 2, stepList);
		}
		stepList.add(new CExecutionStep(
				CCalendarUtils.getCurrentTime(), 
				(short) 1, 
				"run: result file found"));
		
		// parse file
		String 								line;
		String 								action = "";
		status = 1;
		// The log is attached before parsing, so it is still available when reading fails.
		this.addTestcaseMessageAttachment(logFile);
		try (FileInputStream fis = new FileInputStream(logFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				System.out.println(">"+line);
				// Tags are tested in the order Success, Failure, Log. A line containing several
				// tags is counted only under the first one that matches.
				if (line.indexOf("[Success]") >= 0) {
					// The offset 10 skips the 9-character tag plus one separator, from the tag on.
					// A line that ends with the tag gives an empty action text.
					try{ action = line.substring(Math.min(line.indexOf("[Success]") + 10, line.length()), line.length()); }catch(Exception e){}			
					stepList.add(new CExecutionStep(
							CCalendarUtils.getCurrentTime(), 
							(short) 1, 
							action));
				}
				else if (line.indexOf("[Failure]") >= 0) {
					try{ action = line.substring(Math.min(line.indexOf("[Failure]") + 10, line.length()), line.length()); }catch(Exception e){}			
					stepList.add(new CExecutionStep(
							CCalendarUtils.getCurrentTime(), 
							(short) 2, 
							action));
					// One failure line is enough to make the whole result 2, even if success lines
					// follow.
					status = 2;
				}
				else if (line.indexOf("[Log]") >= 0) {
					// The offset 6 skips the 5-character tag plus one separator. Log lines are
					// recorded with step status 8 and do not affect the overall status.
					try{ action = line.substring(Math.min(line.indexOf("[Log]") + 6, line.length()), line.length()); }catch(Exception e){}			
					stepList.add(new CExecutionStep(
							CCalendarUtils.getCurrentTime(), 
							(short) 8, 
							action));
				}
			}
		}
		catch (Exception e) {
			// Any read error adds a failure step and forces status 2, while the steps already
			// collected are kept.
			traceln((short) 1, "exception whle parsing the result file: "+e);
			stepList.add(new CExecutionStep(
					CCalendarUtils.getCurrentTime(), 
					(short) 2, 
					"Exception whle parsing the result file: "+e));
			status = 2;
		}

		if (status == 2) {
			return new CReturnStatus((short) 2, stepList);
		}
		return new CReturnStatus((short) 1, stepList);
	}
}
