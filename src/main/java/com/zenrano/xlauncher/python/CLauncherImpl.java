/*
 * Runs Python test scripts on behalf of a test agent and turns their log output into execution
 * steps. initialize reads the test root path, the asynchronous timeout and the Python install path
 * from configuration. preRun turns the test attributes into an argument string held in a field,
 * and run builds the testcase parameters the same way before starting the interpreter on the
 * script in the test's folder. run then waits for a completion marker file and parses the log file
 * the script wrote. Because state passes through fields, preRun must be called before run for the
 * same test.
 */
package com.zenrano.xlauncher.python;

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
import com.zenrano.xlauncher.CTimeoutListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class CLauncherImpl extends CLauncher implements IConstantsResults {
	static final String TRACE_HEADER="{python        }  ";

	private String testRootPath;
	/**
	 * Default of 600 seconds, replaced by the configured value when initialize succeeds and
	 * overridden per test by a "timeout" attribute in run.
	 */
	private int timeout=600;
	private String pythonInstallPath;
	
	private File workingDir;

	/**
	 * Resolved once when the class loads, then appended to the configured install path to form the
	 * interpreter path.
	 */
	private static final String PYTHON_INTERPRETER_EXE=CUtils.getExecutableName("python");	// python interpreter executable

	/**
	 * Rows of name and value built by run for the current testcase, flattened into paramlist.
	 */
	String [][] params;
	String paramlist="";
	/**
	 * Rows of name and value built by preRun and read again by run, so the two calls must refer to
	 * the same test.
	 */
	String [][] attribs;
	String attriblist="";
	/**
	 * Relative name; the script runs in workingDir, so the file is looked up there after the run.
	 */
	private String logfilename="";
	
	/**
	 *	Constructor
	 */
	public CLauncherImpl() {
		super(TRACE_HEADER);
	}

	public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
		setSutDetails(sutId, sutName, sutVersion);
		traceln((short) 3, "launcher executing in "+CUtils.getCurrentLocation()+"...");

		printConfiguration();
		Vector<CExecutionStep> sequence=new Vector<CExecutionStep>();

		// If any lookup throws, the remaining fields keep their earlier values, and the method
		// shows an error dialog and returns status 2.
		try {		
			this.testRootPath = getStringParamValue("General", "Test root path");
			this.timeout = getIntegerParamValue("General", "Asynchronous timeout (in seconds)");
			this.pythonInstallPath = getStringParamValue("Python", "Python install path");
		}

		catch (CParamParsingException e) {
			traceln((short) 1, "parsing error during initialization");
			sequence.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: "+e.getMessage()));
			CUtils.showErrorMessage(null, "Error: Outdated configuration", 
					"At least one launcher is requiring some missing configuration parameters.<br/>" +
					"This may happen when a launcher is updated and needs new or modified parameters.",
					"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>" +
					"(and of course select this new configuration)",
					0);
			return new CReturnStatus((short) 2, sequence);
		}

		return 	new CReturnStatus((short) 1, sequence);
	}

	// build attribute list
	public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String runContext) {
		traceln((short) 3, "preRun testId="+testId+" testPath="+testPath+" ["+testName+"]...");
		traceln((short) 3, "building attribute list...");

		attribs = new String[testAttributes.size()][2];

		for (int i=0; i<testAttributes.size(); i++) {
			traceln((short) 3, "attribute ("+i+")"+testAttributes.elementAt(i).getName()+" = "+testAttributes.elementAt(i).getValue());
			attribs[i][0]=testAttributes.elementAt(i).getName();
			attribs[i][1]=testAttributes.elementAt(i).getValue().toString();
		}

		attriblist="";
		for (int i=0; i<attribs.length; i++) {
			// For example, attributes timeout=30 and env=qa produce the string ` /timeout="30"
			// /env="qa"`, with a leading space so it can be appended directly to the command line.
			attriblist=attriblist.concat(" /"+attribs[i][0]+"=\""+attribs[i][1]+"\"");
		}

		traceln((short) 3, "attribute list = "+attriblist);

		Vector<CExecutionStep> sequence=new Vector<CExecutionStep>();
		return 	new CReturnStatus((short) 1, sequence);
	}

	// execute test
	public CReturnStatus run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParams, String runOptions) {		
		int timeoutTemp = this.timeout;
		
		// Uses attribs from preRun; if several "timeout" entries exist, the last one wins, and a
		// non-numeric value throws NumberFormatException.
		for (int i=0; i<attribs.length; i++) {
			if (attribs[i][0].equals("timeout")) {
				timeoutTemp = Integer.parseInt(attribs[i][1]);
				traceln((short) 3, "Reset timeout to "+timeoutTemp);
			}
		}
		
		traceln((short) 3, "building parameter list...");

		this.params = new String[testcaseParams.size()][2];

		for (int i=0; i<testcaseParams.size(); i++) 
		{
			CTestcaseParam testcaseParam = testcaseParams.elementAt(i);
			traceln((short) 3, "parameter ("+i+")"+testcaseParam.getName()+" = "+testcaseParam.getValue());
			this.params[i][0]=testcaseParam.getName();
			this.params[i][1]=testcaseParam.getValue().toString();
		}	

		paramlist="";
		for (int i=0; i<this.params.length; i++) {
			// Same format as the attribute list, appended after it on the command line, so
			// parameters come last.
			paramlist=paramlist.concat(" /"+this.params[i][0]+"=\""+this.params[i][1]+"\"");
		}

		traceln((short) 3, "parameter list = "+this.paramlist);

		traceln((short) 3,
				"run testId="+testId+
				" testPath="+testRootPath+(testPath.length() >0 ? "/"+testPath : "")+"/"+testName+
				" testcaseIndex="+testcaseIndex+attriblist+paramlist+"...");

		Vector<CExecutionStep> sequence=new Vector<CExecutionStep>();

		// Adjust the path to the working directory
		String workingDirPath = testRootPath + ((testPath.length() >0) ? "/"+testPath : "") +"/";

		workingDir = new File(workingDirPath);

		// log filename
		this.logfilename = String.format("%s_%s.txt", testName, testcaseIndex);

		// The command is the quoted interpreter, then the quoted script <root>/<path>/<name>.py,
		// then /debug, /testcaseIndex, /log, the attributes and the parameters, all run with
		// workingDir as the current directory.
		CRunner r = new CRunner("["+testId+"] "+testPath+":"+testName+"."+testcaseIndex,
				CFileUtils.quoteFilePath(pythonInstallPath+"/"+PYTHON_INTERPRETER_EXE)+" "+
				CFileUtils.quoteFilePath((testRootPath+(testPath.length() >0 ? "/"+testPath : "")+"/"+testName+".py"))+
				" /debug"+
				" /testcaseIndex="+testcaseIndex+
				" /log="+CFileUtils.quoteFilePath(logfilename)+
				attriblist+
				paramlist,
				workingDir);		
		
		// run in this thread, without timeout; 2 means the action failed
		if (r.requestAction((short) 0, (short) -1) == 2) {
			sequence.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "script interpretation failed"));
			return new CReturnStatus((short) 2, sequence);
		}

		//Wait for completeFile
		File f = new File(workingDir +"/" + "test_completed.txt");

		// Any result other than 1 counts as an expired timeout. The marker is deleted on both
		// paths so that a leftover file cannot satisfy the next testcase's wait at once.
		if (CTimeoutListener.waitForFile(f, timeoutTemp) != 1) {
			sequence.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,"timeout of "+timeoutTemp+" seconds to execute the test case expired"));
			f.delete();
			return new CReturnStatus((short) 2, sequence);
		}
		else {
			if(!f.delete()) {
				// A failed cleanup is recorded with level 6 but does not fail the testcase.
				sequence.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6,"Failed to cleanup test_completed.txt"));
			}
		}
		
		//Parse result file
		f = new File(workingDir + "/" + this.logfilename);

		if (!f.exists()) {
			traceln((short) 1, "Result file not found!");
			sequence.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,"run: result file not found!"));
			return new CReturnStatus((short) 2, sequence);
		}

		sequence.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1,"run: result file found"));
		
		// The log is attached before parsing, so it is kept even when parsing later reports a
		// failure.
		addTestcaseMessageAttachment(f);

		return parseResultFile(f,sequence);

	}



	// do post run
	public CReturnStatus postRun(int testId, String testPath, String testName) {
		traceln((short) 3, "postRun testId="+testId+" testPath="+testPath+":"+testName+"...");

		Vector<CExecutionStep> sequence=new Vector<CExecutionStep>();

		sequence.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "postRun: succeeded"));
		return 	new CReturnStatus((short) 1, sequence);
	}

	public CReturnStatus terminate(){
		Vector<CExecutionStep> sequence = new Vector<CExecutionStep>();

		sequence.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));

		return 	new CReturnStatus((short) 1, sequence);

	}
	
	/**
	 * Specifies that the Python launcher can scan physical tests
	 */
	@Override
	public boolean canScanPhysicalTests() {
		return true;
	}
	
	/**
	 * Scan the test folder of the SUT and its sub-directories for Python scripts
	 */
	@Override
	public Vector<CScannedTest> scanPhysicalTests() {
		Vector<CScannedTest> v = new Vector<CScannedTest>();	
		// The scan covers every subfolder and keeps files whose names end in ".py"; \x2e in the
		// pattern is the literal dot.
		File root						= new File(CFileUtils.getFilePathWithValidSeparator(this.testRootPath));

		if (root != null) {
			if (root.exists() && root.isDirectory()) {
				recursivelyScanFolderForTests(v, root, "^.*$", "^.*\\x2epy$", true, "/", "");
			}
			else {
				traceln((short) 1, "Test root path does not exist or is not a directory!");
			}
		}	
		
		return v;

	}

	/**
	 * Reads the log line by line and turns each tagged line into a step whose date is the text
	 * before the tag and whose message follows it. Returns status 2 if any [Failure] line appears
	 * or reading throws, otherwise status 1.
	 */
	private CReturnStatus parseResultFile(File resultFile,Vector<CExecutionStep> sequence) {
		String 		fstr;
		boolean failure = false;

		try (FileInputStream fstream = new FileInputStream( resultFile);
			BufferedReader in = new BufferedReader( new InputStreamReader( fstream))) {

			while ( (fstr = in.readLine()) != null) {
				String trimmed = fstr.trim();

				System.out.println(">"+trimmed);
				// Tags are checked in this order, so a line containing several tags is classed by
				// the first one that matches; lines with no tag are skipped.
				if (trimmed.indexOf("[Success]")>=0) {
					String tdate = trimmed.substring(0,trimmed.indexOf("[Success]"));

					// "[Success]" is nine characters, so +10 also skips one separator. For
					// example, "12:00:01 [Success] login ok" gives date "12:00:01 " and message
					// "login ok". Math.min yields an empty message when the tag ends the line.
					String msg = trimmed.substring(Math.min(trimmed.indexOf("[Success]")+10, trimmed.length()), trimmed.length());

					sequence.add( new CExecutionStep(tdate , (short) 1, msg));
				}
				else if (trimmed.indexOf("[Failure]")>=0) {
					String tdate = trimmed.substring(0, trimmed.indexOf("[Failure]"));
					String msg = trimmed.substring(Math.min(trimmed.indexOf("[Failure]")+10, trimmed.length()), trimmed.length());

					sequence.add( new CExecutionStep(tdate , (short) 2, msg));
					failure=true;
				}
				else if (trimmed.indexOf("[Log]")>=0) {
					String tdate = trimmed.substring(0, trimmed.indexOf("[Log]"));
					// "[Log]" is five characters, so +6 skips the tag and one separator.
					String msg = trimmed.substring(Math.min(trimmed.indexOf("[Log]")+6, trimmed.length()), trimmed.length());

					sequence.add( new CExecutionStep(tdate , (short) 8, msg));
				}
			}

		} catch (Exception e) {
			// Steps parsed before the exception stay in the sequence, and the exception is added
			// as a failing step.
			traceln((short) 1, "exception whle parsing the result file: "+e);
			sequence.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,"Exception whle parsing the result file: "+e));
			failure=true;
		}

		if (failure) {
			return new CReturnStatus((short) 2, sequence);
		}
		else {
			return new CReturnStatus((short) 1, sequence);			
		}
	}
}
