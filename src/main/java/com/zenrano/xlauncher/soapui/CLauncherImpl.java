/*
 * Runs SoapUI test cases for the agent and turns the test runner's console output into result
 * steps. The agent calls initialize first; it reads the root path, install path, Pro flag and
 * report folder into fields. preRun then builds the project XML path, and run builds and executes
 * the runner command, attaches its console output and any reports, and hands the console file to
 * parseResultFile. Because run uses fields set by the two earlier calls, they must come first.
 * scanPhysicalTests separately walks the test root path, listing the testSuite and testCase
 * elements found in XML files.
 */
package com.zenrano.xlauncher.soapui;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.CXmlDocumentFactory;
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
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the launcher interface for SoapUI
 * 
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults {
	/**
	 * Passed to the superclass constructor as the prefix for trace output.
	 */
	final static String TRACE_HEADER = "{soapui        }  ";
	/**
	 * Looked up directly inside reportFilePath after each run.
	 */
	final static String JUNIT_REPORT_FILENAME = "report.xml";
	
	/**
	 * The text before the first dot ("TestSuite Report") is the report name passed with -R, and
	 * the full name is looked up under reportFilePath/testName.
	 */
	final static String PDF_REPORT_FILENAME = "TestSuite Report.pdf";
	final static String REPORT_FORMAT = "PDF";
	
	final static String LAUNCHER_VERSION = "1.4.0";
	
	private String testRootPath;
	private String soapUIInstallPath;
	private boolean soapUIPro;
	private String reportFilePath;
	/**
	 * Shared between run, which replaces it with a new temp file on each call, and
	 * parseResultFile, which reads it, so parseResultFile only works after run has set it.
	 */
	File consoleOutputFile;
	private String testProjectXml;
	private File workingDir;
	
	private static final String SOAPUI_RUNNER = CUtils.getBatchName("testrunner");
	
	public CLauncherImpl() {
		super(TRACE_HEADER);
	}

	public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
		Vector<CExecutionStep> resultSteps;

		// Stored before reading parameters, so the SUT details are set even when parsing fails
		// below.
		setSutDetails(sutId, sutName, sutVersion);
		
		traceln( (short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "..." );
		printConfiguration();
		
		resultSteps = new Vector<CExecutionStep>();
		
		// Parameters are read in order, so if one fails, the fields read before it keep their new
		// values and the later fields keep their old ones.
		try {
			testRootPath = getStringParamValue("General","Test root path");
			soapUIInstallPath = getStringParamValue("soapUI","soapUI install path");
			soapUIPro = getBooleanParamValue("soapUI","soapUI Pro");
			reportFilePath = getStringParamValue("soapUI","report path");
		} catch (CParamParsingException e1) {
			traceln( (short) 1, "parsing error during initialization");
			resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: " + e1.getMessage()));
			// Besides the status returned, the user sees a dialog telling them the configuration
			// lacks parameters this launcher needs.
			CUtils.showErrorMessage(null, "Error: Outdated configuration", 
					"At least one launcher is requiring some missing configuration parameters.<br/>"
					+ "This may happen when a launcher is updated and needs new or modified parameters.", 
					"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>"
					+ "(and of course select this new configuration)", 
					0);
			return new CReturnStatus((short) 2, resultSteps);
		}
		// On success the step list is empty.
		return new CReturnStatus((short) 1, resultSteps);
	}

	/**
	 * launcher must return RUN_FAILED if something wrong with test on AUT.
	 */
	public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> attrList, String xmlFileName) {
		traceln( (short) 3, "preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]..." );
		// For example, root "/tests", test path "a/b" and file "p.xml" give "/tests/a/b/p.xml". An
		// empty test path gives "/tests/p.xml" with no doubled slash.
		testProjectXml = testRootPath + ((testPath.length() > 0) ? "/" + testPath : "") +"/"+xmlFileName;
		
		Vector<CExecutionStep> resultSteps = new Vector<CExecutionStep>();
		
		return new CReturnStatus((short) 1, resultSteps);
	}

	/**
	 * launcher must return RUN_FAILED if something wrong with test on AUT.
	 */
	public CReturnStatus run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParams, String endpoint) {
		traceln( (short) 3, "run testId=" + testId + " testPath=" + testRootPath + "/" + testPath + "/" + testName + " testcaseIndex=" + testcaseIndex + "..." );

		CRunner runner;
		Vector<CExecutionStep> resultSteps = new Vector<CExecutionStep>();
			
		// The runner is started with the test root as its working directory.
		workingDir = new File(testRootPath);
		try {
			consoleOutputFile = File.createTempFile("soapui_console_", ".txt");
			consoleOutputFile.deleteOnExit();
		} catch (IOException e) {
			traceln((short) 1, "Couldn't create console file!");
			resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Couldn't create console file: " + e));
			return new CReturnStatus((short) 2, resultSteps);
		}
		// Leaves an empty console file in place before the runner writes to it.
		CFileUtils.deleteAndTouchFile(consoleOutputFile);
		// The Pro command adds -F with REPORT_FORMAT, -R with the report name and -f with
		// reportFilePath, the folder where the reports are looked for after the run. The -e option
		// is added only when endpoint is non-empty. Otherwise a single space separates the test
		// case name from the project path.
		String soapUIcmd = CFileUtils.quoteFilePath(soapUIInstallPath + "/bin/"+SOAPUI_RUNNER) + " -r -j -F"+ REPORT_FORMAT + " -R\"" + PDF_REPORT_FILENAME.split("\\.")[0] + "\"" +" -f" + CFileUtils.quoteFilePath(reportFilePath) + " -s\"" + testName + "\"" + " -c\"" +  testcaseName + "\" " 
				+ ((endpoint.length() > 0)? "-e" + endpoint+ " " : " ") + 
				CFileUtils.quoteFilePath((new File(testProjectXml)).getAbsolutePath());
		// The free-version command replaces the whole string. Without -f, reportFilePath is not
		// passed to the runner, so addReport may only trace that the reports are missing.
		if(!soapUIPro) // no option -F -R on free version...
			soapUIcmd = CFileUtils.quoteFilePath(soapUIInstallPath + "/bin/"+SOAPUI_RUNNER) + " -r -j"+ " -s\"" + testName + "\"" + " -c\"" +  testcaseName + "\" " 
				+ ((endpoint.length() > 0)? "-e" + endpoint+ " " : " ") + 
				CFileUtils.quoteFilePath((new File(testProjectXml)).getAbsolutePath());
		
		traceln((short) 3, "SoapUI launcher version = " + LAUNCHER_VERSION );
		
		runner = new CRunner("[" +testId + "] " + testPath + ":" + testName + "." + testcaseIndex, soapUIcmd , workingDir);
		
		// A return code of 2 is handled as a failure below, and any other code counts as the
		// process having succeeded.
		short returnCode = runner.requestAction((short) 0, (short) -2, consoleOutputFile);
		
		// The console output is attached before the outcome is known, so it is attached for both
		// outcomes.
		addTestcaseMessageAttachment(consoleOutputFile);
		
		addReport(new File(reportFilePath,JUNIT_REPORT_FILENAME));
		addReport(new File(reportFilePath+"/" + testName,PDF_REPORT_FILENAME));
		
		
		// The console is still parsed here so that its summary lines appear as steps, but the
		// parse result is ignored and the status is forced to 2.
		if (returnCode == 2) {
			resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "script interpretation failed"));
			parseResultFile(resultSteps) ;
			return new CReturnStatus((short) 2, resultSteps);
		} else {
			resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "execution process succeeded"));
			return parseResultFile(resultSteps);
		}
	}

	/**
	 * A missing report is only traced, never turned into a failed step, because reports depend on
	 * the runner version and the options used.
	 */
	private void addReport(File reportFile) {
		String absoluteFile = reportFile.getAbsolutePath();
		if (reportFile.exists()) {
			traceln( (short) 3, "Adding report attachment: " + absoluteFile );
			addTestcaseMessageAttachment(reportFile);
			traceln( (short) 3, "Report attachment added: " + absoluteFile );
		} else {
			traceln( (short) 3, "Could not find report file \"" + absoluteFile + "\"..." );
		}
	}

	
	
	/**
	 * launcher must return RUN_FAILED if something wrong with test on AUT.
	 */
	public CReturnStatus postRun(int testId, String testPath, String testName) {
		traceln( (short) 3, "postRun testId=" + testId + " testPath=" + testPath + ":" + testName + "..." );
		Vector<CExecutionStep> resultSteps = new Vector<CExecutionStep>();
		// Nothing is cleaned up here, so postRun always reports success.
		resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "postRun: succeeded"));
		return new CReturnStatus((short) 1, resultSteps);
	}
	

	public CReturnStatus terminate() {
		Vector<CExecutionStep> resultSteps = new Vector<CExecutionStep>();
		resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));
		return new CReturnStatus((short) 1, resultSteps);
	}
	
	/**
	 * @return always true, this launcher can scan the test root path
	 */
	public boolean canScanPhysicalTests() {
		return true;
	}

	/**
	 * Fills in a vector of test locations which can be used to sequentially locate the tests on the SUT.
	 * The elements of the vector are usually file paths relative to a root path.
	 */
	public Vector<CScannedTest> scanPhysicalTests() {
		Vector<CScannedTest> scannedTests = new Vector<CScannedTest>();

		File rootFolder = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));

		if (rootFolder != null && rootFolder.exists() && rootFolder.isDirectory()) {
			// The pattern "^.*$" matches every folder name, so all subfolders are scanned. The
			// empty parent name makes top-level relative paths start without a separator.
			recursivelyScanFolderForTestcases(scannedTests, rootFolder, "^.*$", "/", "");
		} else {
			traceln((short) 1, "Test root path does not exist or is not a directory!");
		}

		return scannedTests;
	}
	
	/**
	 * 
	 * @param scannedTests
	 * @param folder
	 * @param parentFolderNames no preceding "/" nor "\"
	 */
	protected void recursivelyScanFolderForTestcases(Vector<CScannedTest> scannedTests, File folder, String folderSelectionPattern, String folderSeparator, String parentFolderNames) {
		
		// Trace of the current folder. parentFolderNames is "" for the root and, for example,
		// "a/b" two levels down.
		System.err.println("--> scanning "+folder.getAbsolutePath()+" (relative path = "+parentFolderNames+")");

		if (folder != null && folder.exists() && folder.isDirectory()) {
			File fileTab[] = folder.listFiles();
			if (fileTab != null) {
				for(int i=0; i<fileTab.length; i++) {
					File file = fileTab[i];

					if(file.isDirectory()) {
						if(Pattern.matches(folderSelectionPattern, file.getName())) {
							// Builds the relative path without a leading separator. For example,
							// "" plus folder "a" gives "a", and "a" plus "b" gives "a/b".
							String subFolderParentFolderNames= (parentFolderNames.trim().length()>0) 
								? parentFolderNames + folderSeparator + file.getName() : file.getName(); 
							recursivelyScanFolderForTestcases(scannedTests, file, folderSelectionPattern, folderSeparator, subFolderParentFolderNames);
						} else {
							System.err.println("skipping folder \""+parentFolderNames+folderSeparator+file.getName()+"\"...");
						}
					} else {
						// The extension is compared case-insensitively, so "P.XML" is parsed as
						// well.
						if (CFileUtils.getExtension(file) != null && CFileUtils.getExtension(file).equalsIgnoreCase("xml")) {
							
							try {
								Document doc = CXmlDocumentFactory.createXMLDoc(file);
								// Matching on local-name() finds testSuite elements anywhere in
								// the document, whatever their namespace prefix.
								NodeList testSuiteNodes = CXmlDocumentFactory.getNodeObjListFromXPath(doc, "//*[local-name()='testSuite']");
								for(int q = 0; q < testSuiteNodes.getLength(); q++) {
									Node tsNode = testSuiteNodes.item(q);
									// If a suite has no name attribute, getNamedItem returns null
									// and the resulting exception is caught by the generic catch.
									// That skips the rest of this file but keeps suites already
									// added.
									String tsName = tsNode.getAttributes().getNamedItem("name").getNodeValue();
									System.out.println("> found test \""+parentFolderNames+folderSeparator+tsName+"\"");
									
									CScannedTest scannedTest = new CScannedTest(tsName, CFileUtils.getParentPath(parentFolderNames,folderSeparator.charAt(0)));
								
									// The relative XPath selects only direct testCase children of
									// this suite.
									NodeList testCaseNodes = CXmlDocumentFactory.getNodeObjListFromXPath(tsNode, "*[local-name()='testCase']");
									
									for(int p = 0; p < testCaseNodes.getLength(); p++) {
										Node tcNode = testCaseNodes.item(p);
										String tcName = tcNode.getAttributes().getNamedItem("name").getNodeValue();
										System.out.println("> found testcase \""+parentFolderNames+folderSeparator+tcName+"\"");
										// Test case indices are 1-based, in document order, so the
										// first testCase is index 1.
										scannedTest.addScannedTestcase(p + 1, tcName);
									}
									// Duplicates, as judged by CScannedTest.equals, are added only
									// once, even when they come from different files.
									if (scannedTest != null && !scannedTests.contains(scannedTest)) {
										scannedTests.add(scannedTest);
									}
								}
							} catch (DOMException e) {
								System.out.println("> parsing issue (DOM exception probably because the file is not a soapui xml file)");
							} catch (Exception e) {
								System.out.println("> parsing issue (probably not a soapui xml file): "+e);
							}
						} 
					}
				}
			} 
		}
	}
	
	
	
	/**
	 * Result is 2 if the console file is missing, if any summary line reports failures, or if
	 * reading throws. Otherwise it is 1. Steps are appended to the caller's vector.
	 */
	private CReturnStatus parseResultFile(Vector<CExecutionStep> resultSteps) {
		boolean failed=false;
		if (!consoleOutputFile.exists()) {
			traceln( (short) 1, "Result file not found!" );
			resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "run: result file not found!"));
			return new CReturnStatus((short) 2, resultSteps);
		} 
		resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "run: result file found"));
		
		try (FileInputStream fstream = new FileInputStream(consoleOutputFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream))) {
			
			String strLine;
			while ((strLine = br.readLine()) != null)  {
				
				strLine = strLine.trim();
				System.out.println(">"+strLine);
				// Lines are trimmed first, so summary lines match even when indented. Lines
				// matching none of the three prefixes are ignored.
				if (strLine.startsWith("Time Taken")) {
					resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6, strLine) );
				} else if(strLine.startsWith("Total TestCases")) {
					// For example, "Total TestCases: 3 (0 failed)" adds a passing step, while
					// "Total TestCases: 3 (1 failed)" adds a status-2 step and marks the run
					// failed.
					if(strLine.indexOf("(0 failed)")>0) {
						resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, strLine));
					} else {
						resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, strLine));
						failed = true;
					}
				} else if(strLine.startsWith("Total Failed Assertions")) {
					// For example, "Total Failed Assertions: 0" passes, while "Total Failed
					// Assertions: 2" fails the run.
					if(strLine.indexOf("Assertions: 0")>0) {
						resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, strLine));
					} else {
						resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, strLine));
						failed = true;
					}
				} 
			}
		} catch (Exception e){//Catch exception if any
			traceln( (short) 1,"exception while parsing the result file: " + e);
			resultSteps.add( new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception while parsing the result file: " + e));
			// A read error fails the run even if the lines already read all passed.
			failed = true;
		}
		
		if (failed) {
			return new CReturnStatus((short) 2, resultSteps);
		} else {
			return new CReturnStatus((short) 1, resultSteps);
		}
		
	}
	
	/**
	 * Sets testRootPath directly without calling initialize, then prints what the scan finds, so
	 * only scanning can be exercised this way.
	 */
	public static void main(String[] args) {
		CLauncherImpl l = new CLauncherImpl();
		l.testRootPath = "Y:\\XStudio\\src\\com\\xqual\\xlauncher\\soapui\\sample\\";
		Vector<CScannedTest> scannedTests = l.scanPhysicalTests();
		System.err.println("- - - - scannedTests = "+scannedTests);
	}

}
