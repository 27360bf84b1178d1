package com.zenrano.xlauncher.bat_with_params;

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
import com.zenrano.xlauncher.CCommandLine;
import com.zenrano.xlauncher.CTimeoutListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class CLauncherImpl extends CLauncher implements IConstantsResults {
	static final String TRACE_HEADER = "{batwithparams      }  ";
	
	/* parameters that are specific for this implementation */
	private String testRootPath;
	
	/* other parameters */
	private boolean synchronous;
	private int timeout = 600;	// 10 minutes by default

	/* inner attributes */
	private File workingDir;
	private File resultFile;
	
	public CLauncherImpl() {
	    super(TRACE_HEADER);
    }

	/*
	 * initialisation and no-op methods
	 */
	
	public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
		setSutDetails(sutId, sutName, sutVersion);
		
		traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");
		printConfiguration();
		
		// setup variables from config store
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		try {
			testRootPath = getStringParamValue("General", "Test root path");
			synchronous = getBooleanParamValue("General", "Synchronous executable");
			timeout = getIntegerParamValue("General", "Asynchronous timeout (in seconds)");
		} catch (CParamParsingException e) {
			traceln((short) 1, "parsing error during initialization");
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: " + e.getMessage()));

			CUtils.showErrorMessage(
				null,
				"Error: Outdated configuration",
				"At least one launcher is requiring some missing configuration parameters.<br/>This may happen when a launcher is updated and needs new or modified parameters.", 
				"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>(and of course select this new configuration)",
				0
				);			
			return new CReturnStatus((short) 2, steps);		
		}
		
		return new CReturnStatus((short) 1, steps);		    
    }

	public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String iterationMetaContent) {
		traceln((short) 3, "preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();

		return new CReturnStatus((short) 1, steps);		    
    }
	
	/*
	 * methods implementation - must be properly implemented
	 */

	/**
	 * Executes a test case. The only things to do in this method are passing the test 
	 * identification, name and test case index to the custom test case execution procedure.
	 *  
	 * @param testName -- test name
	 * @return
	 */
	public CReturnStatus run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParams, String iterationMetaContent) {
		traceln((short) 3, "run testId=" + testId + " testPath=" + testRootPath + "/" + testPath + "/" + testName + " testcaseIndex=" + testcaseIndex + "...");
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		
		/* other variables */
		String fullTestCaseFolder = testRootPath + ((testPath.length() > 0) ? "/" + testPath : "") + "/";
		workingDir = new File(fullTestCaseFolder);
		StringBuffer paramsStr = new StringBuffer();
		
		for (int index = 0; index < testcaseParams.size(); index++) {
			CTestcaseParam param = testcaseParams.get(index);
			String paramName = param.getName();
			String stringValue = param.getStringValue();
			paramsStr.append(CCommandLine.quoteArgument("/" + paramName + "=" + stringValue) + " ");
		}
			
		/* execute and monitor locally */
		CRunner process = new CRunner(
			"[" + testId + "] " + testPath + ":" + testName + "." + testcaseIndex,
			CFileUtils.quoteFilePath(testRootPath + ((testPath.length() > 0) ? "/" + testPath : "") + "/" + testName + ".bat") + " /debug /testcaseIndex=" + testcaseIndex + " " + paramsStr, 
			workingDir
		);

		/* execute test */
		if (synchronous) {
			if (process.requestAction((short) 0, (short) -2) == 2) {
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "execution failed"));
				parseResultFile(steps);
				return new CReturnStatus((short) 2, steps);
			} else {
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "execution succeeded"));
				return parseResultFile(steps);
			}
		}
		else {
			/* Asynchronous mode */
			if (process.requestAction((short) 0, (short) -1) == 2) {
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "execution failed"));
				return new CReturnStatus((short) 2, steps);
			}
			else {
				/* 
				 * the test is executed in background and a test_completed.txt file signals
				 * when it is done, so we must wait for this file, then parse the result file
				 */
				File completedFile = new File(workingDir + "/test_completed.txt");
				
				/* here we detect the timeout by ourselves */
				if (CTimeoutListener.waitForFile(completedFile, timeout) != 1) {
					steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "timeout of " + timeout + " seconds to execute the test case expired"));
					return new CReturnStatus((short) 2, steps);
				}

				if (!completedFile.delete()) {
					steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6, "Failed to cleanup test_completed.txt"));
				}
			
				/* and parse the generated result file */
				return parseResultFile(steps);
			}
		}
	}
	
	public CReturnStatus postRun(int testId, String testPath, String testName) {
		traceln((short) 3, "postRun testId=" + testId + " testPath=" + testPath + ":" + testName + "...");
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "postRun: succeeded"));
		return new CReturnStatus((short) 1, steps);
	}
	
	public CReturnStatus terminate() {
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));
		return new CReturnStatus((short) 1, steps);
    }
	
	/*
	 * additional methods - may be or not be implemented
	 */

	/**
	 * Returns true or false depending on the ability to scan physical tests.
	 * @see com.zenrano.xagent.launcher.CLauncher#scanPhysicalTests()
	 */
	public boolean canScanPhysicalTests() {
		return true;
	}

	/**
	 * This method will explore the file system to discover available test cases.
	 * 
	 * @see com.zenrano.xagent.launcher.CLauncher#scanPhysicalTests()
	 */
	public Vector<CScannedTest> scanPhysicalTests() {
		/* test all files and identify which ones are test cases or test projects */
		Vector<CScannedTest> tests = new Vector<CScannedTest>();

		File baseFolder = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
		if (baseFolder == null || !baseFolder.exists() || !baseFolder.isDirectory()) {
			traceln((short) 1, "Test root path does not exist or is not a directory!");
			return tests;
		}
		
		// any folder, and .bat files as test cases
		recursivelyScanFolderForTests(
			tests, 
			baseFolder, 
			"^.*$",
			"^.*\\x2ebat$", 
			true,
			"/",
			""
		);
		
		return tests;
	}
	
	/*
	 * Private helper methods, log parsing
	 */
	
	/** This method will parse the log file for the catched result
	 * 
	 * @param steps 
	 * @return
	 */
	private CReturnStatus parseResultFile(Vector<CExecutionStep> steps) {
		resultFile = new File(workingDir + "/log.txt");

		/* check if the result file exists */
		if (!resultFile.exists()) {
			traceln((short) 1, "Result file not found!");
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "run: result file not found!"));
			return new CReturnStatus((short) 2, steps);		
		}
		else {
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "log file exists"));
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "run: result file found"));
			
			/* attach the log file to the testcase info */
			addTestcaseMessageAttachment(resultFile);
		}

		/* parse it */
		/* we load the results from the file, and add them */
		boolean hasFailed = false;
		String text = "";
		
		try (FileInputStream finStream = new FileInputStream(resultFile);
	    	BufferedReader dis = new BufferedReader(new InputStreamReader(finStream))) {
		    for(String stLine; (stLine = dis.readLine()) != null;) {
		    	stLine = stLine.trim();
		    	System.out.println(">" + stLine);
		    	
		    	if (stLine.indexOf("[Success]") >= 0) {
		    		try {
		    			text = stLine.substring(Math.min(stLine.indexOf("[Success]") + 10, stLine.length()), stLine.length());
		    		}
		    		catch(Exception err) 
		    		{}

					steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, text));
				}
		    	else if (stLine.indexOf("[Failure]") >= 0) {
		    		try {
		    			text = stLine.substring(Math.min(stLine.indexOf("[Failure]") + 10, stLine.length()), stLine.length());
		    		}
		    		catch(Exception err) 
		    		{}

					steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, text));
					hasFailed = true;
				}
		    	else if (stLine.indexOf("[Log]") >= 0) {
		    		try {
		    			text = stLine.substring(Math.min(stLine.indexOf("[Log]") + 6, stLine.length()), stLine.length());
		    		}
		    		catch(Exception err) 
		    		{}

		    		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, text));
				}
		    }
		} catch (Exception e) {
			traceln((short) 1, "exception while parsing the result file: " + e);
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception whle parsing the result file: " + e));
			hasFailed = true;
		}
		
		if (hasFailed) {
			return new CReturnStatus((short) 2, steps);		
		} else {
			return new CReturnStatus((short) 1, steps);		
		}
	}
	
}
