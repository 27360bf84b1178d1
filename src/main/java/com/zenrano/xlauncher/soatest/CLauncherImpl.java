package com.zenrano.xlauncher.soatest;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.CTestExecution;
import com.zenrano.xagent.CTestcaseExecution;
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Launcher that runs soatestcli once per test in preRun through a generated bat file. It then
 * reports each testcase in run from the XML report that run produced.
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults {
    //-- Constants --------------------------------------------------------------
	static final String TRACE_HEADER = "{soatest       }  ";

	private static final String SOATEST_INTERPRETER_EXE =
		CUtils.getExecutableName("soatestcli");

    //-- Instance Data Members --------------------------------------------------
	// SOATest install path parameter
	private String soaTestInstallPath;

	// SOATest workspace parameter
	private String soaTestWorkspace;

	// SOATest configuration
	private String soaTestConfiguration;

	// SOATest config options
	private String soaTestOptions;

	// working directory (SOATest install path)
	private File workingDir;

	// path to console file
	private File consoleFile;

	// path to GUI console file
	private File guiConsoleFile;

	// path to XML report file
	private File xmlReportFile;

	// path to the copy of the XML report file
	private File copyXmlReportFile;

	// path to bat file
	private File batFile;

	// indicate if the next testcase is the first one of the current test
	private boolean firstTestcase = true;

	// name of the tst file
	private String thisTestName;

    //-- Public Constructors ----------------------------------------------------
	public CLauncherImpl() {
		super(TRACE_HEADER);
	}

    //-- Public Methods ---------------------------------------------------------
	// initialize the launcher class (setting SUT details and reading the parameters)
	// called once at the beginning of the execution session
	public CReturnStatus initialize(
		int sutId, String sutName, String sutVersion) {
		// memorize SUT details
		setSutDetails(sutId, sutName, sutVersion);

		traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");

		printConfiguration();

		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

		// pick-up parameters
		try {
			// SOATest install path parameter
			soaTestInstallPath =
				getStringParamValue("SOATest", "SOATest install path");

			// SOATest workspace parameter
			soaTestWorkspace =
				getStringParamValue("SOATest", "SOATest workspace path");

			//SOATest configuration
			 soaTestConfiguration =
				 getStringParamValue("SOATest", "SOATest configuration");

			 //SOATest options
			 soaTestOptions =
				 getStringParamValue("SOATest", "SOATest options");
		} catch (CParamParsingException e) {
			// A missing or malformed parameter ends initialization with status 2, an execution
			// step and an error dialog. The bat file is then not created.
			traceln((short) 1, "parsing error during initialization");

			// add warning about exception
			executionSteps.add(
				new CExecutionStep(
					CCalendarUtils.getCurrentTime(),
					(short) 2,
					"Exception during initialize: " + e.getMessage()));

			// print error message
			CUtils.showErrorMessage(
				null,
				"Error: Outdated configuration",
				"At least one launcher is requiring some missing configuration parameters.<br/" +
				">This may happen when a launcher is updated and needs new or modified parameters.",
				"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category" +
				"<br/>(and of course select this new configuration)",
				0);

			// return failure
			return new CReturnStatus(
				(short) 2, executionSteps);
		}

		// create bat file
		batFile = CFileUtils.createTmpFile("soaRunTest.bat");
		traceln((short) 3, "BAT FILE = " + batFile.getAbsolutePath());

		// return success
		return new CReturnStatus((short) 1, executionSteps);
	}

	// preRun (called once before testcase files are run)
	public CReturnStatus preRun(int testId, String testExecutionPath, String testName,
        Vector<CTestAttribute> vtTestAttributes, String finalTestName)
    {
		traceln((short) 3, "preRun testId=" + testId + " testPath=" + testExecutionPath + " [" + testName + "]...");

		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

		// The default resource is the test name plus ".tst". A non-blank finalTestName,
		// trimmed, replaces it as is, without adding the extension.
		thisTestName = testName + ".tst";
		traceln((short) 3, "preRun default testName=" + thisTestName);

		// use the final test name, if any
		if( finalTestName != null &&
			finalTestName.trim().length() > 0)
		{
			thisTestName = finalTestName.trim();
			traceln((short) 3, "preRun final testName=" + thisTestName);
		}
		// The command runs with the install path as its working directory.
		workingDir = new File(soaTestInstallPath);

		// initialize to first testcase
		firstTestcase = true;

		// create console and xml report files
		consoleFile = CFileUtils.createTmpRandomFile("soaconsole_", "txt");

		traceln((short) 3, "CONSOLE FILE = " + consoleFile.getAbsolutePath());

		guiConsoleFile = CFileUtils.createTmpRandomFile("soaguiconsole_", "txt");

		traceln((short) 3, "GUI CONSOLE FILE = " + guiConsoleFile.getAbsolutePath());

		xmlReportFile = CFileUtils.createTmpRandomFile("soareport_", "xml");

		traceln((short) 3, "XML REPORT FILE = " + xmlReportFile.getAbsolutePath());

		// trace ids of all the not executable testcases
		traceln( (short) 3, "ids of all the not executable testcases: " + notExecutableTestcaseIdVector);

		StringBuffer testsList = new StringBuffer();

		// get the list of testcases
		CTestExecution testExecution;

		// Only the execution whose id equals testId contributes testcases. All its executable
		// testcases go into this single invocation.
		for(int i=0; i<testExecutionVector.size(); i++) {
			// get current test execution
			testExecution = (CTestExecution) testExecutionVector.get(i);

			if( testExecution.getId() != testId)
				continue;

			traceln( (short) 3, "checking executing testcases for test " + testId + "...");

			int testcaseId;

			for(int j=0; j<testExecution.getTestcaseExecutionVector().size(); j++) {
				testcaseId = ((CTestcaseExecution)
					testExecution.getTestcaseExecutionVector().get(j)).getId();

				trace((short) 3, "> testcase " + testcaseId + ": ");

				// check testcase executable
				if (!notExecutableTestcaseIdVector.contains(testcaseId)) {
					traceln((short) 3, "executable");

					// add testcase to the list
					String testcaseName = ((CTestcaseExecution) testExecution.
						getTestcaseExecutionVector().
						get(j)).
						getName();

					// Each executable testcase adds its own -testName argument. The trailing space
					// separates it from the next one and from soaTestOptions, which is appended
					// with no separator of its own.
					testsList.append(
						"-testName " + quoteBatchArgument(testcaseName) + " ");
				} else
					traceln((short) 3, "NOT executable");
			}
		}

		// group test resource name/path
		String testNamePath = (testExecutionPath.length() > 0)?
			testExecutionPath + "/" + thisTestName: thisTestName;

		// generate command line
		String commandLine =
			CFileUtils.quoteFilePath(soaTestInstallPath + "/" +
			SOATEST_INTERPRETER_EXE) +
			" -data " +
			CFileUtils.quoteFilePath(soaTestWorkspace) +
			" -resource " +
			CFileUtils.quoteFilePath(testNamePath) +
			" -config " +
			CFileUtils.quoteFilePath(soaTestConfiguration) + " " +
			testsList + soaTestOptions +
			" -report " +
			CFileUtils.quoteFilePath(xmlReportFile.getAbsolutePath()) +
			" -appconsole " +
			CFileUtils.quoteFilePath(guiConsoleFile.getAbsolutePath());

		// add command line as an execution step
		executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
											  (short) 8,
											  "command line: " + commandLine));

		traceln((short) 3, "command line = " + commandLine);

		// delete bat file
		CFileUtils.deleteFile(batFile);

		// create bat file
		try
		{
			batFile.createNewFile();

			try (Writer out = new BufferedWriter(new FileWriter(batFile))) {
				out.write(commandLine);
			}
		} catch (IOException e)
		{
			traceln((short) 1, "Could not create file \"" +
					batFile + "\"");

			executionSteps.add(new CExecutionStep(CCalendarUtils.
												  getCurrentTime(),
												  (short) 2,
												  "Could not create bat file \"" +
												  batFile + "\""));

			return new CReturnStatus(
				(short) 2, executionSteps);
		}

		traceln((short) 3, batFile + " has been generated");

		CRunner runner = new CRunner("[" + testId + "] " + testExecutionPath +
									 "." +
									 testName, batFile.getAbsolutePath(),
									 workingDir);

		// run the bat file, output goes to the console file
		short result_code = runner.requestAction((short) 0,
			(short) -2, consoleFile);

		traceln((short) 3, "result=" + result_code);

		// add simple execution step
		executionSteps.add(
			new CExecutionStep(
				CCalendarUtils.getCurrentTime(),
				(short) 1, "bat file executed"));

		// return success
		return new CReturnStatus(
			(short) 1, executionSteps);
	}

	// run testcase <index>
	public CReturnStatus run(int testId, String testExecutionPath, String testName,
							 int testcaseId, int testcaseIndex, String testcaseName,
							 Vector<CTestcaseParam> vtTestcaseParams,
							 String finalTestcaseName) {
		traceln((short) 3, "run testId=" + testId + " testPath=" + testExecutionPath + "/" + testName + " testcaseIndex=" + testcaseIndex + "...");

		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

		// on first testcase, attach the console and report files
		if (firstTestcase) {
			// add console attachment
			addTestcaseMessageAttachment(consoleFile);
			addTestcaseMessageAttachment(guiConsoleFile);

			// create a copy of the XML report file
			copyXmlReportFile =
				new File(System.getProperty(
						 "java.io.tmpdir") + "/copy_" +
						 xmlReportFile.getName());

			CFileUtils.deleteAndTouchFile(copyXmlReportFile);

			try {
				CFileUtils.copyFiles(xmlReportFile, copyXmlReportFile, true);
			} catch (Exception e) {
				traceln((short) 3, "output file copy exception: " + e);
			}

			// add XML and HTML reports
			addTestcaseMessageAttachment(xmlReportFile);

			String xmlHtmlFilePath = xmlReportFile.getAbsolutePath();
			// Drops the last four characters, expected to be ".xml", e.g. soareport_X.xml becomes
			// soareport_X.html.
			xmlHtmlFilePath = xmlHtmlFilePath.substring(0, xmlHtmlFilePath.length() - 4) + ".html";

			File f = new File(xmlHtmlFilePath);
			addTestcaseMessageAttachment(f);

			// next testcases are not the first one anymore
			firstTestcase = false;
		}

		// parse output file
		return parseResultFile(copyXmlReportFile, testcaseName, executionSteps);
	}

	// postRun (called once after testcase files are run)
	public CReturnStatus postRun(int testId, String testExecutionPath, String testName) {
		traceln((short) 3, "postRun testId=" + testId + " testPath=" + testExecutionPath + ":" + testName + "...");

		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

		// add simple execution step
		executionSteps.add(
			new CExecutionStep(
				CCalendarUtils.getCurrentTime(),
				(short) 1, "postRun: succeeded"));

		// return success
		return new CReturnStatus((short) 1,
								 executionSteps);

	}

	// terminate the launcher class
	public CReturnStatus terminate() {
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

		// add simple execution step
		executionSteps.add(
			new CExecutionStep(
				CCalendarUtils.getCurrentTime(),
				(short) 1, "Terminate"));

		// return success
		return new CReturnStatus((short) 1,
								 executionSteps);
	}

	public boolean canScanPhysicalTests()
	{
		// return the "canScan" flag
		return true;
	}

	public Vector<CScannedTest> scanPhysicalTests()
	{
		Vector<CScannedTest> scannedTestsVector = new Vector<CScannedTest>();

		// get folder to look into
		File rootFolder = new File(CFileUtils.getFilePathWithValidSeparator(soaTestWorkspace));

		if( rootFolder == null ||
			!rootFolder.exists() ||
			!rootFolder.isDirectory())
		{
			// add warning about invalid path
			traceln( (short) 1, "Test root path does not exist or is not a directory!");

			// return the vector
			return scannedTestsVector;
		}

		// Scans the workspace recursively for files ending in .tst.
		recursivelyScanFolderForTests( scannedTestsVector, rootFolder, "^.*$",
									   "^.*\\x2etst$", true, "/", "");

		// return the vector
		return scannedTestsVector;
	}

    //-- Private Methods --------------------------------------------------------
	// an XPath string literal holding the value, e.g. concat("a", '"', "b") for a"b
	private static String xPathLiteral(String value) {
		return value.indexOf('"') < 0 ? "\"" + value + "\""
			: "concat(\"" + value.replace("\"", "\", '\"', \"") + "\")";
	}

	// quote a value as a single program argument and escape it for a bat file line
	private static String quoteBatchArgument(String value) {
		// Builds one argument quoted by the usual Windows rules, so the program receives the value
		// unchanged. Backslashes are only counted here and are written once the next character
		// shows whether they come before a quote.
		StringBuilder arg = new StringBuilder("\"");
		int backslashes = 0;
		for (char c : value.toCharArray()) {
			if (c == '\\') {
				backslashes++;
				continue;
			}
			if (c == '"') {
				// Backslashes directly before a quote are doubled, and one more escapes the quote,
				// e.g. a\"b becomes "a\\\"b".
				for (int k = 0; k < backslashes * 2 + 1; k++)
					arg.append('\\');
			} else {
				for (int k = 0; k < backslashes; k++)
					arg.append('\\');
			}
			backslashes = 0;
			// A CR or LF would end the bat line early, so each becomes a space.
			arg.append((c == '\r' || c == '\n') ? ' ' : c);
		}
		// Trailing backslashes are doubled so the closing quote stays a delimiter, e.g. C:\dir\
		// becomes "C:\dir\\".
		for (int k = 0; k < backslashes * 2; k++)
			arg.append('\\');
		arg.append('"');

		// Second pass escapes the quoted argument for cmd: % is doubled and each of ^&|<>()" gets
		// a caret, e.g. "a&b" becomes ^"a^&b^". Because the quotes are careted too, cmd never
		// enters quoted mode and treats every caret as an escape.
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < arg.length(); i++) {
			char c = arg.charAt(i);
			if (c == '%') {
				line.append("%%");
				continue;
			}
			if ("^&|<>()\"".indexOf(c) >= 0)
				line.append('^');
			line.append(c);
		}
		return line.toString();
	}

	private CReturnStatus parseResultFile(File sourceFile, String testcaseName, Vector<CExecutionStep> executionSteps) {
		System.out.println("-----------------------------------------------------------------");

		if (sourceFile==null || !sourceFile.exists()) {
			traceln((short) 1, "Result file not found!");

			// add execution step
			executionSteps.add(new CExecutionStep(CCalendarUtils.
												  getCurrentTime(),
												  (short) 2,
												  "run: result file not found!"));

			// return failure
			return new CReturnStatus((short) 2, executionSteps);
		}

		// add execution step
		executionSteps.add(new CExecutionStep(CCalendarUtils.
											  getCurrentTime(),
											  (short) 8,
											  "run: result file found"));

		Node xmlDocument;
		xmlDocument =
			CXmlDocumentFactory.createXMLDoc(sourceFile).getFirstChild();

		if (xmlDocument == null) {
			traceln((short) 1, "Invalid result file!");

			// add execution step
			executionSteps.add(new CExecutionStep(CCalendarUtils.
												  getCurrentTime(),
												  (short) 2,
												  "run: invalid result file!"));

			// return failure
			return new CReturnStatus((short) 2, executionSteps);
		}

		System.out.println("========= TESTSUITE: " + testcaseName + " =======");

		int nbRowPass = 0;
		int nbRowFails = 0;
		int nbRowTotal = 0;

		// let's look for Scenario
		String xPathTestcase = "//TestSuite[@name=" + xPathLiteral("Scenario: " + testcaseName) + "]";
		System.out.println("- - - - xPathTestcase : " + xPathTestcase);
		Node result = CXmlDocumentFactory.getNodeFromXPath(xmlDocument, xPathTestcase);
		if (result == null) {
			// let's look for Test Suite
			System.out.println(
				"- - - - 'Scenario:' NOT found! switching to ''Test Suite:'...");
			xPathTestcase = "//TestSuite[@name=" + xPathLiteral("Test Suite: " + testcaseName) + "]";
		}

		try {
			// pass is mandatory at this level: any error reading it returns status 2 with only the
			// steps added so far.
			nbRowPass =
				CXmlDocumentFactory.getNodeIntegerValueFromXPath(xmlDocument,
					xPathTestcase +  "/@pass");
			System.out.println("nbRowPass = " + nbRowPass);
		}
		catch (Exception ex) {
			return new CReturnStatus(
				(short) 2, executionSteps);
		}

		try {
			// if fail tag exist use it
			nbRowFails = CXmlDocumentFactory.getNodeIntegerValueFromXPath(
				xmlDocument, xPathTestcase + "/@fail");
			System.out.println("nbRowFails = " + nbRowFails);
		}
		catch (Exception ex) {
			// Without a fail attribute the failures are total - pass, e.g. total 10 and pass 7
			// give 3. If total is missing too, parsing stops with status 2 and no statistics
			// steps.
			try {
				// else use total - pass
				nbRowTotal =
					CXmlDocumentFactory.getNodeIntegerValueFromXPath(
					xmlDocument, xPathTestcase + "/@total");
				System.out.println("nbRowTotal = " + nbRowTotal);
				nbRowFails = nbRowTotal - nbRowPass;
				System.out.println("nbRowFails = " + nbRowFails);
			} catch (Exception ex2) {
				traceln((short) 1, "couldn't find 'total' attribute !");
				traceln((short) 1, "result file parsing failed !");
				return new CReturnStatus((short) 2,executionSteps);
			}
		}

		// failed by default, unless there are no fails
		short status = 2;

		// Status is 1 when nothing failed and at least one passed, 0 when neither passed nor
		// failed, and 2 otherwise. That includes a negative count from total < pass, e.g. total 5
		// and pass 7 give fails -2 and status 2.
		if (nbRowFails == 0 && nbRowPass > 0) // success if fails == 0
			status = 1;
		else if (nbRowFails == 0 && nbRowPass == 0) // blocked if fails == 0 and pass == 0
			status = 0;

        // add execution step
        executionSteps.add(new CExecutionStep(CCalendarUtils.
                                              getCurrentTime(),
                                              (short) 8,
                                              "Statistics:"));

        // add execution step
        String resultTags = "[b]" + nbRowPass + "[/b] row success";
        executionSteps.add(new CExecutionStep(CCalendarUtils.
                                              getCurrentTime(),
                                              (short) 1,
                                              resultTags));

        resultTags = "[b]" + nbRowFails + "[/b] row failed";
        executionSteps.add(new CExecutionStep(CCalendarUtils.
                                              getCurrentTime(),
                                              (short) 2,
                                              resultTags));

		// add steps for the inner test suites, tests and testcases
		Node testcaseNode = CXmlDocumentFactory.getNodeFromXPath(xmlDocument, xPathTestcase);
		_recursiveParseResultFile(testcaseNode, executionSteps);

		// return the status
		return new CReturnStatus(status, executionSteps);
	}


	private void _recursiveParseResultFile(Node topNode, Vector<CExecutionStep> executionSteps) {
		if (topNode == null)
			return;

		NodeList allChildrens = topNode.getChildNodes();
		int pass, fails, total;
		int status;
		String name;

		for (int i = 0; i < allChildrens.getLength(); i++) {
			Node currentNode = allChildrens.item(i);
			String currentNodeName = currentNode.getNodeName();
			// Node names match case-insensitively. Text and other child nodes are skipped.
			if (currentNodeName.equalsIgnoreCase("testsuite")) {
				name = currentNode.getAttributes().getNamedItem("name").
					getNodeValue();
				try {
					pass = fails = total = 0;
					status = 2; // by default when the field 'fails' doesn't exists

					// For nested nodes a missing or unparsable pass counts as 0, unlike the top
					// level, where it ends parsing.
					try {
						// use pass field
						pass = Integer.parseInt(currentNode.getAttributes().getNamedItem("pass").getNodeValue());
					}
					catch (Exception ex) {
						pass = 0;
					}

					try {
						// use fail field
						fails = Integer.parseInt(currentNode.getAttributes().getNamedItem("fail").getNodeValue());
					}
					catch (Exception ex) {
						// If neither fail nor total parses, fails stays 0. The suite then counts
						// as passed when pass > 0 and gets status 0 otherwise.
						try {
							// else use total - pass
							total = Integer.parseInt(currentNode.getAttributes().getNamedItem("total").getNodeValue());
							fails = total - pass;
						}
						catch (Exception ex2) {
							traceln((short) 1, "couldn't find 'total' attribute !");
							traceln((short) 1, "result file parsing failed !");
						}
					}

					status = 2; // failed by default, unless there are no fails
					if (fails == 0 && pass > 0)
						status = 1;
					else if (fails == 0 && pass == 0)
						status = 0;

					// add execution step
					String resultTags = "Inner Test Suite: [b]" + name + "[/b]";
					executionSteps.add(new CExecutionStep(CCalendarUtils.
														  getCurrentTime(),
							(short) status,
							resultTags));
				}
				catch (Exception ex) {
				}
				// Recursing after the step is added keeps the list in document order, each parent
				// before its children. Testcase nodes are leaves and are not descended into.
				_recursiveParseResultFile(currentNode, executionSteps);
			}
			else if (currentNodeName.equalsIgnoreCase("test")) {
				name = currentNode.getAttributes().getNamedItem("name").getNodeValue();
				try {
					pass = fails = total = 0;
					status = 2; // by default when the field 'fails' doesn't exists

					try {
						// use pass field
						pass = Integer.parseInt(currentNode.getAttributes().getNamedItem("pass").getNodeValue());
					}
					catch (Exception ex) {
						pass = 0;
					}

					try {
						// use fail field
						fails = Integer.parseInt(currentNode.getAttributes().getNamedItem("fail").getNodeValue());
					}
					catch (Exception ex) {
						// As for suites, if neither fail nor total parses, fails stays 0 and the
						// status follows pass alone.
						try {
							// else use total - pass
							total = Integer.parseInt(currentNode.getAttributes().getNamedItem("total").getNodeValue());
							fails = total - pass;
						}
						catch (Exception ex2) {
							// otherwise is a fail
						}
					}

					status = 2; // failed by default, unless there are no fails
					if (fails == 0 && pass > 0)
						status = 1;
					else if (fails == 0 && pass == 0)
						status = 0;

					// add execution step
					String resultTags = "- Inner Test: [b]" + name + "[/b]";
					executionSteps.add(new CExecutionStep(CCalendarUtils.
														  getCurrentTime(),
							(short) status,
							resultTags));
				}
				catch (Exception ex) {
				}
				_recursiveParseResultFile(currentNode, executionSteps);
			}
			else if (currentNodeName.equalsIgnoreCase("testcase")) {
				name = "";
				// A testcase without a name falls back to its params attribute, and to an empty
				// name if both are missing.
				try {
					name = currentNode.getAttributes().getNamedItem("name").
						getNodeValue();
				} catch (Exception ex)
				{
					// some testcases have 'params' instead of 'name'
					try {
						name = currentNode.getAttributes().getNamedItem("params").
							   getNodeValue();
					} catch (Exception ex2) {
					}
				}
				try {
					pass = fails = total = 0;
					status = 2; // by default when the field 'fails' doesn't exists

					try {
						// use pass field
						pass = Integer.parseInt(currentNode.getAttributes().getNamedItem("pass").getNodeValue());
					}
					catch (Exception ex) {
						pass = 0;
					}

					try {
						// use fail field
						fails = Integer.parseInt(currentNode.getAttributes().getNamedItem("fail").getNodeValue());
					}
					catch (Exception ex) {
						// If neither fail nor total parses, fails stays 0 and the status follows
						// pass alone.
						try {
							// else use total - pass
							total = Integer.parseInt(currentNode.getAttributes().getNamedItem("total").getNodeValue());
							fails = total - pass;
						}
						catch (Exception ex2) {
							traceln((short) 1, "couldn't find 'total' attribute !");
						}
					}

					status = 2; // failed by default, unless there are no fails
					if (fails == 0 && pass > 0)
						status = 1;
					else if (fails == 0 && pass == 0)
						status = 0;

					// add execution step
					String resultTags = "---> Inner TestCase: [b]" + name + "[/b]";
					executionSteps.add(new CExecutionStep(CCalendarUtils.
														  getCurrentTime(),
							(short) status,
							resultTags));
				}
				catch (Exception ex) {
				}
			}
		}
	}

    //-- Main -------------------------------------------------------------------
    public static void main(String[] args) {
        // Steps from every call below accumulate in this one vector.
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        CLauncherImpl impl = new CLauncherImpl();
        impl.parseResultFile(new File("Y:/XStudio/src/com/zenrano/xlauncher/soatest/sample/Report.xml"), "S 3390 - Incremental Auth RRN Testing", executionSteps);
        impl.parseResultFile(new File("Y:/XStudio/src/com/zenrano/xlauncher/soatest/sample/Report2.xml"), "ISO Basic Test Pattern", executionSteps);
        impl.parseResultFile(new File("Y:/XStudio/src/com/zenrano/xlauncher/soatest/sample/soareport_160459278.xml"), "Internal Scenario", executionSteps);
        impl.parseResultFile(new File("Y:/XStudio/src/com/zenrano/xlauncher/soatest/sample/soareport_61148983.xml"), "Tfr 4684 - Batch Processor - Add LocationData to the 'TransactionLocationData' field", executionSteps);
        impl.parseResultFile(new File("Y:/XStudio/src/com/zenrano/xlauncher/soatest/sample/soareport_469937533.xml"), "Domestic Offline Authorization with DCC Settlement", executionSteps);
        impl.parseResultFile(new File("Y:/XStudio/src/com/zenrano/xlauncher/soatest/sample/soareport_1276274219.xml"), "Tb 5558 - [CUSTOMER] - No Auth Code Return for offline transactions", executionSteps);
        impl.parseResultFile(new File("Y:/XStudio/src/com/zenrano/xlauncher/soatest/sample/soareport_1040667385.xml"), "Tfr 5198 - New field for PSW & MAS for Opera and 3C Gateway", executionSteps);
    }
}
