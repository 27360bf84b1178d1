/*
 * Runs a Katalon test suite from the command line as a launcher and turns its JUnit report into
 * result steps. The order is initialize, then preRun, then run, and each step relies on fields the
 * earlier ones set. initialize reads the test root path and Windows command. preRun reads the
 * Katalon settings, works out the project folder and builds the whole engine command in
 * katalonInterpreter. run resets the output files, runs that command through CRunner, then
 * parseResultFile attaches the reports and scans the JUnit XML for the verdict.
 */
package com.zenrano.xlauncher.katalon;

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
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Keeps its configuration and report locations in instance fields, so one instance handles one
 * test at a time across preRun, run and parseResultFile.
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults {

	/**
	 * Prefix passed to the superclass constructor for this launcher's trace output.
	 */
	final static String TRACE_HEADER = "{katalon       }  ";
	/**
	 * Used twice: as the relative -reportFolder argument in preRun, and as the folder under the
	 * project that run expects the reports in.
	 */
	final static String XSTUDIO_OUTPUT_FOLDER = "xstudio_output";

	private String testRootPath;
	private String windowsCommand;
	private String katalonEngine;
	private String katalonRelativeReportPath;
	private String katalonReportFilesName;
	private String katalonPropertiesFile;
	private String katalonExecutionProfile;
	private String katalonBrowserType;
	/**
	 * Zero until preRun reads the configured value; only values above zero produce a non-zero
	 * -retry argument.
	 */
	private int	   katalonRetries = 0;
	private boolean katalonOnlyRetryOnFailed;			// if true and katalonRetries > 0
	private String katalonInterpreter;
	/**
	 * Set in run to the engine folder, so the command is launched from there.
	 */
	private File workingDir;
	/**
	 * The part of testPath before its last '/', or empty when testPath has no '/'; it selects both
	 * the .prj file and the report folder.
	 */
	private String katalonProject;

	/**
	 * Report locations set by run and read by parseResultFile; parseResultFile must not be called
	 * before run has assigned them.
	 */
	File katalonHtmlReportFile;
	File katalonCsvReportFile;
	File katalonXmlJUnitReportFile;
	File katalonJsonReportFile;
	File katalonExecution0logFile;
	File katalonExecutionPropertiesFile;
	File  katalonTraceFile;
	

	public CLauncherImpl() {
		super(TRACE_HEADER);
	}
	
	@Override
	public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
		setSutDetails(sutId, sutName, sutVersion);
		traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");
		printConfiguration();
		
		Vector<CExecutionStep> resultSteps = new Vector<CExecutionStep>();
		try {
			// Both values must be present; testRootPath is also needed later by preRun, run and
			// scanPhysicalTests.
			testRootPath = getStringParamValue("General", "Test root path");
			windowsCommand = getStringParamValue("General", "Windows command");
		}
		catch (CParamParsingException pfe) {
			traceln((short) 1, "parsing error during initialization");
			resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,
					   "Exception during initialize: " + pfe.getMessage()));
			CUtils.showErrorMessage(null, "Error: Outdated configuration",
									"At least one launcher is requiring some missing configuration parameters." +
									"<br/>This may happen when a launcher is updated and needs new or modified parameters.",
									"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category" +
									"<br/>(and of course select this new configuration)", 0);
			// On a missing parameter the step explaining the exception is returned with the
			// failing status, and preRun is then expected not to be reached.
			return new CReturnStatus((short) 2, resultSteps);
		}
		return new CReturnStatus((short) 1, resultSteps);
	}

	@Override
	public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String mode) {
		traceln((short) 3, "preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");
		Vector<CExecutionStep> resultSteps = new Vector<CExecutionStep>();
		try {
			katalonEngine = getStringParamValue("katalon", "Katalon engine path");
			katalonPropertiesFile = getStringParamValue("katalon", "Properties File" );
			katalonExecutionProfile = getStringParamValue("katalon", "Execution profile" );
			katalonBrowserType = getStringParamValue("katalon", "Browser Type" );
			katalonRetries = getIntegerParamValue("katalon", "Number of retries" );
			katalonOnlyRetryOnFailed = getBooleanParamValue("katalon", "Only Retry failed Test Cases");

			// building the command passed to the Katalon engine ..

			// building the interpreter with parameters that are common to all Katalon lauchers
			katalonInterpreter = katalonEngine + "katalon";

			// The properties file is optional; for testRootPath "/root", testPath "proj/suite",
			// testName "T" and "p.properties" this adds
			// "-propertiesFile=/root/proj/suite/T/p.properties", without quotes.
			if(katalonPropertiesFile.length() > 0) {
				katalonInterpreter += " -propertiesFile=" + testRootPath + "/" +
					 	(testPath.length() > 0 ? testPath + "/" : "") +
						testName + "/" + katalonPropertiesFile;
			}
			
			katalonInterpreter += " -noSplash";
			katalonInterpreter += "  -runMode=console";
			// The trailing space here and the double spaces above only separate arguments.
			katalonInterpreter += "  -summaryReport " ;
			
			System.out.println("- - - - testPath = " + testPath);

			// Find the position of the last '/' in the test path ( root of the katalon project)
			int lastSlashIndex = testPath.length() > 0 ? testPath.lastIndexOf("/") : 0;
			// testPath "proj/suite" gives 4 and so project "proj"; an empty testPath gives 0 and
			// "suite" gives -1, which is reset to 0 below, so both give an empty project.
			System.out.println("- - - - lastSlashIndex = " + lastSlashIndex);
			if(lastSlashIndex < 0) {
				System.out.println("- - - - there should be a '/' char in the test path");
				lastSlashIndex = 0;
			}
			
			// the katalon project is the path until the last slash char
			katalonProject =  lastSlashIndex > 0 ?  testPath.substring(0, lastSlashIndex) : "";
			// The project file is expected to share its folder's name: "/root" and "proj" give the
			// quoted path "/root/proj/proj.prj".
			katalonInterpreter += " -projectPath=" + CFileUtils.quoteFilePath(testRootPath + "/" + katalonProject + "/" + katalonProject + ".prj");

			
			// The suite path is relative to the project, and the test name is the Katalon suite
			// name, e.g. "Test Suites/T".
			katalonInterpreter += " -testSuitePath=" + CFileUtils.quoteFilePath("Test Suites/" + testName );

			// An empty profile falls back to the quoted "default"; a configured one is added
			// unquoted.
			katalonInterpreter += katalonExecutionProfile.length() > 0 ?
					" -executionProfile=" + katalonExecutionProfile : " -executionProfile=" + CFileUtils.quoteFilePath("default");
						
					
			// An empty browser type falls back to the quoted "Chrome (headless)".
			katalonInterpreter += katalonBrowserType.length() > 0 ?
					" -browserType=" + CFileUtils.quoteFilePath(katalonBrowserType)  :
					" -browserType=" + CFileUtils.quoteFilePath("Chrome (headless)");
						
			// -retry is always emitted, so a zero or negative setting gives "-retry=0".
			katalonInterpreter += katalonRetries > 0 ?
					" -retry=" + katalonRetries  :
					" -retry=" + 0;
						
			// -retryFailedTestCases=true is added only when retries are above zero and the flag is
			// set; every other case adds a single space.
			katalonInterpreter += katalonRetries > 0 ?
					(katalonOnlyRetryOnFailed ? " -retryFailedTestCases=true" :  " "  ) :
						 " " ;
			
			
			// Relative report folder; with the fixed file name below the reports land where run
			// looks for them, under testRootPath/katalonProject/xstudio_output.
			katalonInterpreter += " -reportFolder=" + XSTUDIO_OUTPUT_FOLDER;
			katalonInterpreter += " -reportFileName=XStudio";
			

		} catch (CParamParsingException pfe) {
			traceln((short) 1, "parsing error during initialization");
			resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: " + pfe.getMessage()));
			CUtils.showErrorMessage(null, "Error: Outdated configuration",
					"At least one launcher is requiring some missing configuration parameters." +
							"<br/>This may happen when a launcher is updated and needs new or modified parameters.",
					"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category" +
							"<br/>(and of course select this new configuration)", 0);
			return new CReturnStatus((short) 2, resultSteps);
		}
		return new CReturnStatus((short) 1, resultSteps);
	}


	@Override
	public CReturnStatus run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParams,
			String mode) {
		traceln((short) 3, "run testId=" + testId + " testPath=" + testRootPath + "/" + testPath + "/" + testName + " testcaseIndex=" + testcaseIndex + "...");
		Vector<CExecutionStep> resultSteps = new Vector<CExecutionStep>();
		// Relies on preRun having set katalonEngine; the engine path doubles as the working
		// directory.
		workingDir = new File(katalonEngine);
		// build the testcase parameters appended to the command line

		StringBuffer testParams = new StringBuffer();

		// Each testcase parameter becomes one argument; a parameter "user" with value a"b gives
		// -user="a""b", joined by single spaces.
		for (int i = 0 ; i < testcaseParams.size() ; i++) {
			CTestcaseParam tcp = testcaseParams.elementAt(i);
			String name = tcp.getName();
			String value = tcp.getStringValue();
			if (testParams.length() > 0) 
				testParams.append(" ");
			testParams.append("-"+name+"="+"\""+escapeQuotedArgument(value)+"\"");
		}
		traceln((short) 3, testParams.toString());
		

		// delete and recreate the trace file 
		katalonTraceFile = new File(  testRootPath + "/"+ (katalonProject.length() > 0 ? katalonProject + "/" : "")  + XSTUDIO_OUTPUT_FOLDER + "/" + testName + ".log");
		// Each output file is reset before the run, so parseResultFile reads and attaches only
		// what this execution writes.
		CFileUtils.deleteAndTouchFile(katalonTraceFile);
		
		// delete and recreate the report file that contains the final result of the test
		katalonHtmlReportFile = new File(  testRootPath + "/"+ (katalonProject.length() > 0 ? katalonProject + "/" : "")  + XSTUDIO_OUTPUT_FOLDER + "/xstudio.html");
		CFileUtils.deleteAndTouchFile(katalonHtmlReportFile);
		
		// delete and recreate the report file that contains the final result of the test
		katalonCsvReportFile = new File(   testRootPath + "/"+ (katalonProject.length() > 0 ? katalonProject + "/" : "")  + XSTUDIO_OUTPUT_FOLDER + "/xstudio.csv");
		CFileUtils.deleteAndTouchFile(katalonCsvReportFile);
		
		// delete and recreate the report file that contains the final result of the test
		katalonXmlJUnitReportFile = new File(   testRootPath + "/"+ (katalonProject.length() > 0 ? katalonProject + "/" : "")  + XSTUDIO_OUTPUT_FOLDER + "/JUnit_Report.xml");
		CFileUtils.deleteAndTouchFile(katalonXmlJUnitReportFile);
		
		// delete and recreate the report file that contains the final result of the test
		katalonJsonReportFile = new File(   testRootPath + "/"+ (katalonProject.length() > 0 ? katalonProject + "/" : "")  + XSTUDIO_OUTPUT_FOLDER + "/JSON_Report.json");
		CFileUtils.deleteAndTouchFile(katalonJsonReportFile);
		
		// delete and recreate the report file that contains the final result of the test
		katalonExecution0logFile = new File(   testRootPath + "/"+ (katalonProject.length() > 0 ? katalonProject + "/" : "")  + XSTUDIO_OUTPUT_FOLDER + "/execution0.log");
		CFileUtils.deleteAndTouchFile(katalonExecution0logFile);
		
		// delete and recreate the report file that contains the final result of the test
		katalonExecutionPropertiesFile = new File(   testRootPath + "/"+ (katalonProject.length() > 0 ? katalonProject + "/" : "")  + XSTUDIO_OUTPUT_FOLDER + "/execution.properties");
		CFileUtils.deleteAndTouchFile(katalonExecutionPropertiesFile);
		
		// run under windows batch
		String commandLine = windowsCommand + " /C " + CFileUtils.quoteFilePath(katalonInterpreter);
		
		// execute Katalon with the test name ( i.e. the Katalon test suite name )
		CRunner runner = new CRunner("[" + testId + "] " + testPath + "." + testName, commandLine + (testParams.length() > 0 ? " " + testParams.toString() : "") , workingDir);
		// The runner is given the trace file; a result of 2 marks the run as failed.
		if (runner.requestAction((short) 0, (short) -2, katalonTraceFile) == 2)
		{
			resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime() , (short) 2 , "XStudio Test case failed"));

			// The reports are still parsed and attached on failure, but the returned status stays
			// failing whatever parseResultFile concludes.
			parseResultFile(resultSteps);
		
			return new CReturnStatus((short) 2, resultSteps);
			
		}
		else
		{
			resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime() , (short) 1 , "XStudio Test case succeeded"));
			// Otherwise the verdict comes entirely from the JUnit report.
			return parseResultFile(resultSteps);
			
		}
	}
	
	/**
	 * Does no cleanup; it always reports success.
	 */
	@Override
	public CReturnStatus postRun(int testId, String testPath, String testName) {
		traceln((short) 3, "postRun testId=" + testId + " testPath=" + testPath + ":" + testName + "...");
		Vector<CExecutionStep> resultSteps = new Vector<CExecutionStep>();
		resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "postRun: succeeded"));
		return new CReturnStatus((short) 1, resultSteps);
	}
	
	/**
	 * Holds no resources to release; it only returns a success step.
	 */
	@Override
	public CReturnStatus terminate() {
		Vector<CExecutionStep> resultSteps = new Vector<CExecutionStep>();
		resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));
		return new CReturnStatus((short) 1, resultSteps);
	}

	/**
	 * Enables scanPhysicalTests for this launcher.
	 */
	@Override
	public boolean canScanPhysicalTests() {
		return true;
	}
	
	@Override
	public Vector<CScannedTest> scanPhysicalTests() {
		Vector<CScannedTest> testcases = new Vector<CScannedTest>();
		
		File rootFile = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
		// When the root exists, every folder is searched for files whose names end in ".ts" (the
		// \x2e in the pattern is a literal dot); otherwise an empty list is returned.
		if (rootFile == null || !rootFile.exists() || !rootFile.isDirectory())
			traceln((short) 1, "Test root path does not exist or is not a directory!");
		else
			recursivelyScanFolderForTests(testcases, rootFile,  "^.*$", "^.*\\x2ets$", true, "/", "" );
	
	return testcases; 
	}
	
	/**
	 * Returns success only when a summary line was read, no testcase line lacked a PASSED status
	 * and the summary counted no failures or errors; every other path returns the failing status
	 * with explanatory steps.
	 */
	private CReturnStatus parseResultFile( Vector<CExecutionStep> resultSteps ) {

		// true unless a summary line was parsed without any failing testcase afterwards
		boolean failed = true;
		String line = "";
		int nbErrors = 0;
		int nbTries = 0;
		int nbFailed = 0;
		boolean allPassed = true; 
		
		// check the last result file generated by the last execution of the Katalon test suite
		if (! (katalonXmlJUnitReportFile.exists())) {

			// Without the JUnit report there is nothing to parse, so only the trace file is
			// attached.
			traceln((short) 1, "Junit file from Katalon test suite execution not found!");

			resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,
					"Junit file from Katalon test suite execution not found!"));
			
			// attach the trace to the failed step
			if (katalonTraceFile.exists()) {
				addTestcaseMessageAttachment(katalonTraceFile);
			}

			return new CReturnStatus((short) 2, resultSteps);

		} else {
			
			// the JUnit report exists, let's parse it
			resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1,
					"Found the Junit file from Katalon test suite execution : " + katalonXmlJUnitReportFile.toString()));
			
			// All seven output files are attached before parsing, so they are kept even if parsing
			// fails.
			addTestcaseMessageAttachment(katalonXmlJUnitReportFile);
			addTestcaseMessageAttachment(katalonHtmlReportFile);
			addTestcaseMessageAttachment(katalonCsvReportFile);
			addTestcaseMessageAttachment(katalonJsonReportFile);
			addTestcaseMessageAttachment(katalonExecution0logFile);
			addTestcaseMessageAttachment(katalonExecutionPropertiesFile);
			addTestcaseMessageAttachment(katalonTraceFile);
			// Both streams are closed by try-with-resources, whichever way the loop ends.
			try (FileInputStream fis = new FileInputStream(katalonXmlJUnitReportFile);
				BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
				// Now read line by line ,check the result of the test and count some results
				while ((line = br.readLine()) != null) {

					// Trimming lets the tag searches match indented XML.
					line = line.trim();
					// summary line of the report: extract the errors, tries and failures counts
					if(line.indexOf("<testsuites") > -1 ) {

						System.out.println("Found the summary line " + line);

						// The summary line clears the failed flag, but a later failing testcase
						// line sets it again.
						resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8,
								"Summary line is : " + line));

						failed = false;
						
						// For a summary such as tests="4" failures="1" errors="0" this yields
						// errors 0, failures 1 and tries 4.
						nbErrors = extractCountsFromResultLine(line, "errors=","failures=");
						System.out.println("Katalon Test case errors --> " + nbErrors );
						resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8,
								"Test case errors --> " + nbErrors));
						
						nbTries = extractCountsFromResultLine(line, "tests=","time=");
						System.out.println("Katalon Test case tried  --> " + nbTries );
						resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8,
								"Test case tried  --> " + nbTries));
						
						nbFailed = extractCountsFromResultLine(line, "failures=","tests=");
						System.out.println("KatalonTest case failed  --> " + nbFailed );
						resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8,
								"Test case failed  --> " + nbFailed));
					
						
					}
					
					
					// testcase line: check its status
					if(line.indexOf("<testcase name=") > -1 ) {
						
						System.out.println("Found the katalon test case line " + line);

					
						
						// Any status other than PASSED, including a missing status, counts as a
						// failed testcase.
						if(line.indexOf("status=\"PASSED\"") < 0) {
							
							System.out.println("Katalon testcase failed : " + line);
							
							resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,
									"Katalon Test case failed : " + line));
							
							failed = true;
						
						} else {
							
							System.out.println("Katalon  testcase OK : " + line);
							
							resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1,
									"Katalon Test case succeeded : " + line));
							
						}
						
					}

					
				} // end of while
				
				// End of reading of the result file

				if(nbTries + nbFailed + nbErrors > 0) {
						
						// Counts are only judged when at least one is positive; failures or errors
						// clear allPassed even if every testcase line said PASSED.
						System.out.println("SLA analyis for Katalon test cases: " + nbTries + " trie(s) , " + nbFailed + " failure(s) , " + nbErrors + " error(s)" );
						if(nbFailed + nbErrors > 0) {
							allPassed = false;
							System.out.println("Test failed -there were failures or errors");
							resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,
									"Failed : " + nbFailed + " , Errors :" + nbErrors + " Katalon test case(s)"));
						} else {
							System.out.println("Test succeeded");
							resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1,
									"SLA analyis : " + nbTries + " trie(s) , " + nbFailed + " failure(s) , " + nbErrors + " error(s) for katalon tests cases"));
						}			

			}
		} catch (Exception e) {
			// Catches I/O errors and also number or index errors thrown by
			// extractCountsFromResultLine for a malformed summary, and turns them into a failure.
			traceln((short) 1, "exception while parsing the result file: " + e);
			resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,
					"Exception while parsing the result file: " + e));
			failed = true;
		}
	}

		// With 4 tries, 0 failures, 0 errors and all lines PASSED, failed is false and allPassed
		// true, so status 1 is returned.
		if ((failed == false ) && allPassed) {
			resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1,
					"The test was executed and all katalon test case passed "));
			return new CReturnStatus((short) 1, resultSteps);
		} else {
		
		resultSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,
					"The test was executed but some katalon test cases failed "));
		return new CReturnStatus((short) 2, resultSteps);
		}

	} // end of parseResultFile
	
	
	// double the embedded double quotes so that the value stays inside its quoted argument
	private static String escapeQuotedArgument(String value) {
		// A null value becomes an empty quoted argument rather than the text "null".
		if (value == null)
			return "";
		return value.replace("\"", "\"\"");
	}

	/**
	 * Finds the first occurrence of searchedString1, then parses the text between the next two
	 * double quotes as an int; only the first search string is used to locate the value.
	 */
	private int  extractCountsFromResultLine(String resultLine , String searchedString1 , String searchedString2) {

		int indexOfFirstSearchedString =  0;
		int indexOfAfterSearchedString = 0;
		int indexOfFirstDoubleQuote = 0;
		int indexOfSecondDoubleQuote = 0;
		int searchedCount = 0;
		

		// Searching for the attribute and get its quoted value
		
		indexOfFirstSearchedString  = resultLine.indexOf(searchedString1);
		// Points just past the attribute name, e.g. past "errors=", where the opening quote is
		// expected.
		indexOfAfterSearchedString = indexOfFirstSearchedString + searchedString1.length();
		System.out.println("indexOfAfterSearchedString  --> " + indexOfAfterSearchedString);
		// get the first double quote
		indexOfFirstDoubleQuote  = resultLine.indexOf("\"", indexOfAfterSearchedString);
		System.out.println("indexOfFirstDoubleQuote  --> " + indexOfFirstDoubleQuote);
		// get the second double quote
		indexOfSecondDoubleQuote  = resultLine.indexOf("\"", indexOfFirstDoubleQuote + 1);
		System.out.println("indexOfSecondDoubleQuote  --> " + indexOfSecondDoubleQuote);
		// Non-numeric or missing values throw here, and the exception reaches the catch in
		// parseResultFile.
		searchedCount = Integer.parseInt(resultLine.substring(indexOfFirstDoubleQuote + 1, indexOfSecondDoubleQuote));
		
	return searchedCount;

	}
	
}
