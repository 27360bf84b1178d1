/*
 * Runs Robot Framework tests through a Python interpreter for the agent's launcher lifecycle, and
 * turns Robot's XML output into execution steps and a pass/fail status. initialize reads the
 * configuration into fields and may run a setup command. preRun fixes the working folder and, in
 * "Test suites" mode, runs the whole suite once; each run call then either reads one testcase's
 * result from that shared output or launches Robot for that single testcase and reads its own
 * output. The console, log, output and report files are fields shared between preRun and run, so
 * preRun must come before the run calls of the same test. Separately, scanPhysicalTests walks the
 * test root for script files and lists the testcase names found in each file's test case section.
 */
package com.zenrano.xlauncher.robot_framework_v3;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.CZipWriter;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CUtils;
import com.zenrano.xlauncher.CCommandLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Results and steps reach the caller as CReturnStatus values, and files reach it through the base
 * class's session and testcase attachment methods. Fields set in initialize are read by preRun,
 * run and scanPhysicalTests, so initialize must have succeeded first.
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults {
	/** Defines the trace header for this launcher. 
		 * Package access. 
		 */
	        static final String TRACE_HEADER = "{robot_frmwrk_3}  ";
		
	// **********************************************************************
	// Private members
	// **********************************************************************
	/** Work folder for this launcher. */
	private String testRootPath;

	/** Setup command (can be empty). */
	private String setupInstCommand;

	/** Path to python interpreter. */
	private String pythonInstallPath;

	/** Additional arguments when executing test cases. */
	private String optionalArguments;

	/** Type of run ("Tests" or "Test suites"). */
	private String runType;

	/** File extension of tests for this launcher.*/
	private String extension;

	// Session folder and files
	private File workingDir;
	/**
	 * These paths are set by preRun in suite mode and read back by the following run calls of the
	 * same test; in "Tests" mode run sets them itself before each launch.
	 */
	private File consoleFile;
	private File setupConsoleFile;
      private File logFile;
      private File xmlOutputFile;
      private File htmlReportFile;
	private File zippedReportAndLogFile;

	/** Indicates first testcase session in running mode. */
      private boolean firstTestcase = true;

      /** Name of the test being run. */
      private String thisTestName;

      /** Name of the testcase being run. */
      private String thisTestcaseName;


	/** Name of the python interpreter executable, platform dependent. */
	private static final String PYTHON_INTERPRETER_EXE = CUtils.getExecutableName("python");
	
	
	
	// **********************************************************************
	// Constructors
	// **********************************************************************	
	/** Constructor.
	 */
	public CLauncherImpl() {
	    // The trace header goes to the base constructor; nothing else is set here, so all
	    // configuration comes later from initialize.
	    super(TRACE_HEADER);
	    
	}
	


       // **********************************************************************
       // Public methods
       // **********************************************************************

       /**
        * Reads the configuration and runs the optional setup command.
        * 
        * @see com.zenrano.xagent.launcher.CLauncher#initialize(int, java.lang.String, java.lang.String)
        */
	public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
		// SUT details go to the base class first, and the configuration dump comes before any
		// parsing, so it appears in the trace even when parsing fails below.
		setSutDetails(sutId, sutName, sutVersion);
                traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");

                printConfiguration();

		// Steps collected here travel back inside the CReturnStatus on both the failure path and
		// the success path.
		Vector<CExecutionStep> lSteps = new Vector<CExecutionStep>();
                try {
                    // These five parameters are mandatory. The first lookup that throws
                    // CParamParsingException sends control to the catch below, and fields assigned
                    // before it stay set.
                    testRootPath = getStringParamValue("General", "Test root path");
                    setupInstCommand = getStringParamValue("General", "Setup install command");
                    pythonInstallPath = getStringParamValue("Python", "Python install path");
                    optionalArguments = getStringParamValue("Robot Framework", "Optional arguments");
                    extension = getStringParamValue("Robot Framework", "Extension");
                }
                catch (CParamParsingException ex) {
                    // There's a mismatch in the parameters the user has selected in the configuration
                    // Or these configuration parameters are missing
                    traceln((short) 1, "parsing error during initialization");
                    // On a parsing failure a step, a trace and an error dialog are produced, and
                    // status 2 is returned instead of 1, so the setup command is never run.
                    lSteps.add(new CExecutionStep(
                        CCalendarUtils.getCurrentTime(), 
                        (short) 2, 
                        "Exception during initialize: " + ex.getMessage()));
                    CUtils.showErrorMessage(
                        null,
                        "Error: Outdated configuration" ,
                        "At least one launcher is requiring some missing configuration parameters." +
                        "<br/>This may happen when a launcher is updated and needs new or modified parameters.",
                        "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>" +
                        "(and of course select this new configuration)",0);
                    return new CReturnStatus((short) 2, lSteps);
                } // catch parsing error for old parameters

                // New parameter? If not found we can continue with default value
                try {
                    // Run type is optional: a configuration without it falls back to "Tests",
                    // which makes run launch Robot once per testcase. Only the exact string "Test
                    // suites" selects the other mode in preRun and run.
                    runType = getStringParamValue("Robot Framework", "Run type");
                    traceln((short) 3, "runType=" + runType);
                }
                catch (CParamParsingException ex) {
                    traceln((short) 1,
                        "No run type in the configuration: using default value \"Tests\"...");
                    runType = "Tests";
                } // catch parsing error for old parameters (runType)

                // A null, empty or whitespace-only setup command is skipped. Otherwise it runs in
                // the test root folder, and its console goes to setup_console.txt, which is
                // attached to the session rather than to a testcase.
                if(setupInstCommand != null && setupInstCommand.trim().length() > 0){
                    // workingDir is set here only for the setup run; preRun replaces it with the
                    // folder of each test.
                    workingDir = new File(testRootPath);
                    setupConsoleFile = new File(workingDir.getAbsolutePath() + "/setup_console.txt");
                    CFileUtils.deleteAndTouchFile(setupConsoleFile);
                    
                    lSteps.add(new CExecutionStep(
                        CCalendarUtils.getCurrentTime(), 
                        (short) 8, 
                        "Setting up the environment with \"" + setupInstCommand.trim() + "\"..."));
                    
                    // The trimmed command is given to CRunner as a single string, with the test
                    // root as the current folder.
                    CRunner lRunner = new CRunner("[INSTALL SETUP] ", setupInstCommand.trim(), workingDir);
                    lRunner.requestAction((short) 0, (short) -2, setupConsoleFile);
    
                    addSessionMessageAttachment(setupConsoleFile);

                    // sleep a bit: tell user this is something different than the test case runs
                    CUtils.sleep(2000);
                }

                // Status 1 is returned whenever this point is reached, with or without a setup
                // command.
                return new CReturnStatus((short) 1, lSteps);
	}

        /**
         * 
         * @see com.zenrano.xagent.launcher.CLauncher#preRun(int, java.lang.String, java.lang.String, java.util.Vector, java.lang.String)
         */
	public CReturnStatus preRun(
	        int testId, String testPath, String testName,
                Vector<CTestAttribute> lAttributes,
                String finalTestName /* can be different from testName in case of DataMatrix temporary file */) {
		// Resets firstTestcase so that the next run call in suite mode attaches the suite files
		// again. It derives workingDir from testRootPath and testPath: "C:/tests" with "login"
		// gives "C:/tests/login/", and with an empty testPath it gives "C:/tests/". testPath must
		// not be null, since its length is read.
		traceln((short) 3, "preRun testId="+testId + " testPath="+testPath+" ["+testName+"]...");
		Vector<CExecutionStep> lSteps = new Vector<CExecutionStep>();


            
                // Reset flag
                firstTestcase = true;
                    
                // Compute full test path.For example: C:/automation/projects_repository/xxx/ TestScript.py
                workingDir = new File(testRootPath + (testPath.length() > 0 ? "/" + testPath : "") + "/");
                
                // Keep name of test to be run
                thisTestName = testName;
                
                // Well, if we have a final testName, this is the one to be used (end variable values DataMatrix)
                if(finalTestName != null && finalTestName.trim().length() >  0) {
                    // A non-blank finalTestName replaces testName, trimmed. It then names both the
                    // suite and the script file thisTestName + extension, used here and in run.
                    thisTestName = finalTestName.trim();
                    traceln((short) 3, "preRun final testName=" + thisTestName);
                }


                // In "Test suites" mode Robot runs the whole script once here, and each later run
                // call only reads its testcase from rf_output.xml. In any other mode nothing is
                // executed until run.
                if(runType.equals("Test suites")){
                    // The names in workingDir are fixed, so tests that share a folder reuse the
                    // same four files; each is reset here before Robot starts.
                    consoleFile = new File(workingDir.getAbsolutePath() + "/rf_console.txt");
                    CFileUtils.deleteAndTouchFile(consoleFile);
                    logFile = new File(workingDir.getAbsolutePath() + "/rf_log.html");
                    CFileUtils.deleteAndTouchFile(logFile);
                    xmlOutputFile = new File(workingDir.getAbsolutePath() + "/rf_output.xml");
                    CFileUtils.deleteAndTouchFile(xmlOutputFile);
                    htmlReportFile = new File(workingDir.getAbsolutePath() + "/rf_report.html");
                    CFileUtils.deleteAndTouchFile(htmlReportFile);
                    
                    lSteps.add(new CExecutionStep(
                            CCalendarUtils.getCurrentTime(), 
                            (short) 8, 
                            "executing full testsuite " + thisTestName + "..."));
                    
                    // The command is the quoted interpreter path, then -m robot.run, then --suite
                    // with the test name, then the four output locations, then optionalArguments
                    // unquoted (so it can hold several options), and last the quoted script path.
                    // For example, name "Login" with extension ".robot" runs
                    // workingDir/Login.robot.
                    CRunner lRunner = new CRunner(
                        "[" + testId + "] " + testPath + ":" + thisTestName,
                        CFileUtils.quoteFilePath(pythonInstallPath + "/" + PYTHON_INTERPRETER_EXE) +
                        " -m robot.run" +
                        " --suite " + CFileUtils.quoteFilePath(thisTestName) +
                        " --outputdir " + CFileUtils.quoteFilePath(workingDir.getAbsolutePath()) +
                        " --log " + CFileUtils.quoteFilePath(logFile.getAbsolutePath()) +
                        " --output " + CFileUtils.quoteFilePath(xmlOutputFile.getAbsolutePath()) + 
                        " --report " + CFileUtils.quoteFilePath(htmlReportFile.getAbsolutePath()) +
                        " " + optionalArguments +
                        " " + CFileUtils.quoteFilePath(workingDir.getAbsolutePath() + "/" + thisTestName + extension),
                        workingDir);
                    // Console output goes to consoleFile. The suite's outcome is not evaluated
                    // here, only each testcase's outcome in run, so preRun reports status 1 even
                    // when tests fail.
                    lRunner.requestAction((short) 0, (short) -2, consoleFile);
                    traceln((short) 3, "testsuite execution returned");
                    return new CReturnStatus((short) 1, lSteps);
                }

		
		// Outside suite mode preRun only records names and paths.
		return new CReturnStatus((short) 1, lSteps);
	}
	
	
	/** Runs a testcase (or, in "Test suites" mode, reads its result from the suite output) once pre-run has been called.
	 * @see com.zenrano.xagent.launcher.CLauncher#run(int, java.lang.String, java.lang.String, int, int, java.lang.String, java.util.Vector, java.lang.String)
	 */
	public CReturnStatus run(
	    int testId, String testPath, String testName,
	    int testcaseId, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> lTestcaseParams,
	    String finalTestcaseName /* can be different from testcaseName in case of DataMatrix temporary file */) {
		// run relies on workingDir and thisTestName from preRun and, in suite mode, on the four
		// output files that preRun produced for the same test.
		traceln(  (short) 3, 
			    "run testId="+testId + " testPath="+testRootPath+"/"+testPath+"/"+testName+" testcaseIndex="+testcaseIndex+"...");
		Vector<CExecutionStep> lSteps = new Vector<CExecutionStep>();
		
            
                // Keep name of testcase to be run
                thisTestcaseName = testcaseName;
                
                // Well, if we have a final testcaseName, this is the one to be used (end variable values DataMatrix)
                if(finalTestcaseName != null && finalTestcaseName.trim().length() >  0) {
                    // A non-blank finalTestcaseName wins over testcaseName. The chosen name must
                    // equal a Robot test name exactly, since it is both passed to --test and
                    // matched against @name in the XML.
                    thisTestcaseName = finalTestcaseName.trim();
                    traceln((short) 3, "run final testcaseName=" + thisTestcaseName);
                }
                
                // No Robot process starts in this branch; the result comes from the rf_output.xml
                // written during preRun, looked up by testcase name.
                if(runType.equals("Test suites")){
                
                    lSteps.add(new CExecutionStep(
                            CCalendarUtils.getCurrentTime(), 
                            (short) 8, 
                            "parsing xml file for results on " + thisTestcaseName + "..."));
                    short lResult = parseResultFile(xmlOutputFile, thisTestcaseName, lSteps);
    
                    // Add attachments (first testcase only)
                    if(firstTestcase){
                        // The suite-wide files are attached once per preRun, guarded by
                        // firstTestcase. Later testcases of the same suite get only their parsed
                        // steps and status.
                        addTestcaseMessageAttachment(consoleFile);
                        addTestcaseMessageAttachment(htmlReportFile);
                        addTestcaseMessageAttachment(logFile);
                        // Attach a copy of the xmlOutputFile made in the temp folder
                        File lXmlOutputCopyFile = new File(System.getProperty("java.io.tmpdir") + "/" + xmlOutputFile.getName());
                        // The XML output and the script are copied into java.io.tmpdir under their
                        // own names, and the copies are attached. A failed copy is only traced,
                        // and the reset target is attached anyway.
                        CFileUtils.deleteAndTouchFile(lXmlOutputCopyFile);
                        try {
                            CFileUtils.copyFiles(xmlOutputFile, lXmlOutputCopyFile, true);
                        } catch(Exception ex) {
                            traceln((short) 3, "output file copy exception: " + ex);
                        }
                        addTestcaseMessageAttachment(lXmlOutputCopyFile);
                        // .robot files
                        File lTestCaseFile = new File(workingDir.getAbsolutePath() + "/" + thisTestName + extension);
                        // The script copy keeps the name thisTestName + extension, so same-named
                        // scripts from different folders share one temp file.
                        File lTestCaseFileCopyFile = new File(System.getProperty("java.io.tmpdir") + "/" + thisTestName + extension);
                        CFileUtils.deleteAndTouchFile(lTestCaseFileCopyFile);
                        try {
                            CFileUtils.copyFiles(lTestCaseFile, lTestCaseFileCopyFile, true);
                        } catch(Exception ex) {
                            traceln((short) 3, ".robot file copy exception: " + ex);
                        }
                        addTestcaseMessageAttachment(lTestCaseFileCopyFile);    
                        
                        // Zip and attach htmlReportFile
                        if(htmlReportFile.exists() && logFile.exists()) {
                            // Zip content of the entire test folder, keeping only the files matching our pattern
                            zippedReportAndLogFile = new File(System.getProperty("java.io.tmpdir") + "/rf_report.html.zip");
                            // The archive goes to a fixed temp path and takes files of workingDir
                            // whose names end in .gif, .png, .jpg, .css, .html, .xml or .txt, or
                            // match the test name followed by any characters. \x2e is the regex
                            // escape for a dot, and CTextUtils escapes the test name so its own
                            // dots match literally.
                            CZipWriter zipWriter = new CZipWriter(zippedReportAndLogFile.getAbsolutePath());
                            // Allowed extensions in the archive
                            zipWriter.setRegexFileNameToInclude("^(.*\\x2egif)|(.*\\x2epng)|(.*\\x2ejpg)|(.*\\x2ecss)|(.*\\x2ehtml)|(.*\\x2exml)|(.*\\x2etxt)|("+CTextUtils.escapeStringforRegex(thisTestName)+".*)$");
                            zipWriter.zipFolder(workingDir.getAbsolutePath());
                            zipWriter.closeZip();
                            addTestcaseMessageAttachment(zippedReportAndLogFile);
                        }
                        
                        // Cleared only after attaching, so that the next testcase of the same
                        // suite skips this block.
                        firstTestcase = false;
                    }
    
                    // The status is the one parseResultFile read from this testcase's own status
                    // element.
                    return new CReturnStatus(lResult, lSteps);
                }
                
		
            // In "Tests" mode each testcase gets a fresh Robot run, so the same four files in
            // workingDir are reset and rewritten for every testcase, replacing those of the
            // previous one.
            consoleFile = new File(workingDir.getAbsolutePath() + "/rf_console.txt");
            CFileUtils.deleteAndTouchFile(consoleFile);
            logFile = new File(workingDir.getAbsolutePath() + "/rf_log.html");
            CFileUtils.deleteAndTouchFile(logFile);
            xmlOutputFile = new File(workingDir.getAbsolutePath() + "/rf_output.xml");
            CFileUtils.deleteAndTouchFile(xmlOutputFile);
            htmlReportFile = new File(workingDir.getAbsolutePath() + "/rf_report.html");
            CFileUtils.deleteAndTouchFile(htmlReportFile);

            // We pass all variable values in the testcase command line
            StringBuffer lRobotVariables = new StringBuffer();
            // Each testcase parameter becomes one --variable option with a single quoted
            // name:value argument; for example, parameter browser with value firefox gives the
            // argument browser:firefox. An empty list adds nothing. The trailing space matters
            // because "--test" is appended right after this buffer.
            for(int i=0; i<lTestcaseParams.size(); i++){
                CTestcaseParam lParam = lTestcaseParams.get(i);
                String lName = lParam.getName();
                String lValue = lParam.getStringValue();
                lRobotVariables.append("--variable "+ CCommandLine.quoteArgument(lName + ":" + lValue) + " ");
            }
            lSteps.add(new CExecutionStep(
                    CCalendarUtils.getCurrentTime(), 
                    (short) 8, 
                    "executing specific test " + thisTestcaseName + "..."));

            // The command matches the suite one but selects a single test with --test instead of
            // --suite. The script path is still workingDir/thisTestName + extension.
            CRunner lRunner = new CRunner(
                "[" + testcaseId + "] " + testPath + ":" + thisTestName + ":" + thisTestcaseName,
                CFileUtils.quoteFilePath(pythonInstallPath + "/" + PYTHON_INTERPRETER_EXE) +
                " -m robot.run " +
                lRobotVariables +
                "--test " + CFileUtils.quoteFilePath(thisTestcaseName) +
                " --outputdir " + CFileUtils.quoteFilePath(workingDir.getAbsolutePath()) +
                " --log " + CFileUtils.quoteFilePath(logFile.getAbsolutePath()) +
                " --output " + CFileUtils.quoteFilePath(xmlOutputFile.getAbsolutePath()) + 
                " --report " + CFileUtils.quoteFilePath(htmlReportFile.getAbsolutePath()) +
                " " + optionalArguments +
                " " + CFileUtils.quoteFilePath(workingDir.getAbsolutePath() + "/" + thisTestName + extension),
                workingDir);
            lRunner.requestAction((short) 0, (short) -2, consoleFile);

            lSteps.add(new CExecutionStep(
                    CCalendarUtils.getCurrentTime(), 
                    (short) 8, 
                    "parsing xml file for results on " + thisTestcaseName + "..."));
            // Parsing reads the rf_output.xml of this launch. When Robot produced none, or the
            // test is not in it, status 2 comes back with a step explaining why.
            short lResult = parseResultFile(xmlOutputFile, thisTestcaseName, lSteps);



   
        // Add attachments
                addTestcaseMessageAttachment(consoleFile);
                // Unlike suite mode, every testcase attaches its own console, report, log, copies
                // and archive, since each launch rewrote them.
                addTestcaseMessageAttachment(htmlReportFile);
                addTestcaseMessageAttachment(logFile);
                // Attach a copy of the xmlOutputFile made in the temp folder
                File lXmlOutputCopyFile = new File(System.getProperty("java.io.tmpdir") + "/" + xmlOutputFile.getName());
                // This follows the same copy-then-attach pattern as the suite branch; copy
                // failures are traced, never thrown.
                CFileUtils.deleteAndTouchFile(lXmlOutputCopyFile);
                try {
                    CFileUtils.copyFiles(xmlOutputFile, lXmlOutputCopyFile, true);
                } catch(Exception ex) {
                    traceln((short) 3, "output file copy exception: " + ex);
                }
                addTestcaseMessageAttachment(lXmlOutputCopyFile);
                // .robot files
                File lTestCaseFile = new File(workingDir.getAbsolutePath() + "/" + thisTestName + extension);
                File lTestCaseFileCopyFile = new File(System.getProperty("java.io.tmpdir") + "/" + thisTestName + extension);
                CFileUtils.deleteAndTouchFile(lTestCaseFileCopyFile);
                try {
                    CFileUtils.copyFiles(lTestCaseFile, lTestCaseFileCopyFile, true);
                } catch(Exception ex) {
                    traceln((short) 3, ".robot file copy exception: " + ex);
                }
                addTestcaseMessageAttachment(lTestCaseFileCopyFile);
                
                // Zip and attach htmlReportFile
                if(htmlReportFile.exists() && logFile.exists()) {
                    // Zip content of the entire test folder, keeping only the files matching our pattern
                    zippedReportAndLogFile = new File(System.getProperty("java.io.tmpdir") + "/rf_report.html.zip");
                    // The archive path is fixed, so each testcase rewrites the previous testcase's
                    // archive before attaching it.
                    CZipWriter zipWriter = new CZipWriter(zippedReportAndLogFile.getAbsolutePath());
                    zipWriter.setRegexFileNameToInclude("^(.*\\x2egif)|(.*\\x2epng)|(.*\\x2ejpg)|(.*\\x2ecss)|(.*\\x2ehtml)|(.*\\x2exml)|(.*\\x2etxt)|("+CTextUtils.escapeStringforRegex(thisTestName)+".*)$");
                    zipWriter.zipFolder(workingDir.getAbsolutePath());
                    zipWriter.closeZip();
                    addTestcaseMessageAttachment(zippedReportAndLogFile);
                }
   

        
		// The returned status is parseResultFile's value, whether or not the attachments
		// succeeded.
		return new CReturnStatus(lResult, lSteps);
	}
	
	/** Post-run step: always succeeds.
	 * 
	 * @see com.zenrano.xagent.launcher.CLauncher#postRun(int, java.lang.String, java.lang.String)
	 */
	public CReturnStatus postRun(int testId, String testPath, String testName) {
		// Nothing is cleaned up; output files stay in workingDir until the next preRun or run
		// resets them.
		traceln((short) 3, "postRun testId="+testId + " testPath="+testPath+":"+testName+"...");
		Vector<CExecutionStep> lSteps = new Vector<CExecutionStep>();
	
	    lSteps.add(new CExecutionStep(
                CCalendarUtils.getCurrentTime(), 
                (short) 8, 
                "postRun: succeeded"));
	
		return new CReturnStatus((short) 1, lSteps);
	}
	
	
	/** Called when the launcher is going to finish. 
	 * 
	 * @see com.zenrano.xagent.launcher.CLauncher#terminate()
	 */
	public CReturnStatus terminate() {
		// No resources are released; the method only reports a single step and returns status 1.
		Vector<CExecutionStep> lSteps = new Vector<CExecutionStep>();
	
	    lSteps.add(new CExecutionStep(
                CCalendarUtils.getCurrentTime(), 
                (short) 8, 
                "Terminate"));
	
		return new CReturnStatus((short) 1, lSteps);
	}

        /** 
         * @see com.zenrano.xagent.launcher.CLauncher#canScanPhysicalTests()
         */
        public boolean canScanPhysicalTests() {
            // Returning true lets callers use scanPhysicalTests, which needs testRootPath and
            // extension set beforehand.
            return true;
        }
        
        /** Scanning for tests on disk.
         * 
         * @see com.zenrano.xagent.launcher.CLauncher#scanPhysicalTests()
         */
        public Vector<CScannedTest> scanPhysicalTests() {
            
            // Dots are stripped from extension to build the file regex: ".robot" becomes "robot"
            // and the pattern ^.*\x2erobot$, so only names ending in .robot match. Every folder is
            // included, scripts are recorded by base name, and "/" separates the parts of the
            // relative path. An empty list, not null, is returned when the root is missing or not
            // a folder.
            Vector<CScannedTest> lScanResult = new Vector<CScannedTest>();

            // Compute full test path.For example: C:/automation/projects_repository/xxx/ TestScript.py
            File lRootFolder = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));            

            if(lRootFolder == null || !lRootFolder.exists() || !lRootFolder.isDirectory()) {
                traceln((short) 1, "Test root path does not exist or is not a directory!");
                return lScanResult;
            }

            // The '.' must be escaped...
            recursivelyScanFolderForTests(
                lScanResult, 
                lRootFolder,
                "^.*$" /* include all folders */,
                "^.*\\x2e" + extension.replaceAll("\\x2e", "") + "$",
                true /* testScript as basename only */,
                "/", "" /* empty relative path */);
             
            // Tests found directly in the root get an empty relative path.
            return lScanResult;
        }


        /** Recursive method to scan given folder and subfolders for test scripts and their embedded testcase name(s).
         */
        public void recursivelyScanFolderForTests(
                                                    Vector<CScannedTest> lScanResult, 
                                                    File lCurrentFolder, 
                                                    String lRegexFolderNameToInclude,
                                                    String lRegexFileNameToInclude, 
                                                    boolean lWriteBasename,
                                                    String lSeparator, String lRelativePath) {
            // A non-folder argument does nothing. A null from listFiles, for example on an I/O
            // error, also ends the scan of that folder silently.
            if(lCurrentFolder.isDirectory()){
                System.out.println("DIRECTORY: " + lCurrentFolder + "\"");
                File[] lFileList = lCurrentFolder.listFiles();
                if(lFileList != null){
                    System.out.println("contains " + lFileList.length + " files");
                    for(int i=0; i<lFileList.length; i++){
                        File lCurrChild = lFileList[i];
                        // Relative paths grow from empty: root child "suites" gives "suites", and
                        // its child "api" gives "suites/api".
                        if(lCurrChild.isDirectory()){
                            // Recursive call for sub-folders
                            recursivelyScanFolderForTests(lScanResult,
                                lCurrChild,
                                lRegexFolderNameToInclude,
                                lRegexFileNameToInclude,
                                lWriteBasename, 
                                lSeparator,
                                (lRelativePath.trim().length() > 0) ?
                                    (lRelativePath + lSeparator + lCurrChild.getName())
                                    :
                                    (lCurrChild.getName() ));
                        }
                        else {
                            System.out.println("   FILE: " + lCurrChild + "\"");
                            // File name pattern
                            if(Pattern.matches(lRegexFileNameToInclude, lCurrChild.getName())) {
                                String fileName = lCurrChild.getName();
                                // With lWriteBasename the recorded name is CFileUtils.getBasename
                                // of the file rather than its full name, matching how preRun and
                                // run append extension to the test name.
                                if(lWriteBasename) {
                                    // Keep the base name only
                                    fileName = CFileUtils.getBasename(lCurrChild);
                                }
                                CScannedTest lTempResult = new CScannedTest(fileName, lRelativePath);
                                System.out.println("      > found test \""+lRelativePath + " : " + fileName + "\"");
                                // Duplicates are judged by CScannedTest's equality; a file equal
                                // to an entry already listed is neither read nor added.
                                if(!lScanResult.contains(lTempResult)) {
                                    // open the file and find testcase name(s)
                                    int index = 1;
                                    // Testcase names are the lines after a line equal to "*** Test
                                    // Cases ***" that are non-blank and start with neither a space
                                    // nor a tab; indented lines are testcase bodies. Reading stops
                                    // at a line equal to "*** Keywords ***", and indexes restart
                                    // at 1 for each file.
                                    boolean lStarted = false;
                                    // The reader is closed by try-with-resources. A read error is
                                    // printed, and the entry is still added with the testcases
                                    // collected so far.
                                    try (BufferedReader in = new BufferedReader(new FileReader(lCurrChild))) {
                                        String str = "";
                                        System.out.println("          Reading file for testcases...");
                                        while ((str = in.readLine()) != null) {
                                            if(str.equals("*** Test Cases ***")){
                                                lStarted = true;
                                                continue;
                                            }
                                            if(str.equals("*** Keywords ***")){
                                                lStarted = false;
                                                break;
                                            }
                                            
                                            // For example, for the lines "Valid Login", "    Open
                                            // Browser" and "Invalid Login", the first and third
                                            // are added with indexes 1 and 2.
                                            if(lStarted 
                                                && str.trim().length() > 0
                                                && str.charAt(0) != ' ' 
                                                && str.charAt(0) != '\t') {
                                                System.out.println("          + found testcase \""+index+" : "+str.trim()+"\"");
                                                lTempResult.addScannedTestcase(index++, str.trim());
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    lScanResult.add(lTempResult);
                                }
                            } // file found
                        } // file
                    } // for(...) each file in the list
                } // list not null
            } // is a directory
        } // recursivelyScanFolderForTests()
        
	
	

	// ======================================================================
	// Private methods
	// ======================================================================

	private String getTabulation(int lNbTabulation) {
	    // Receives the nesting depth that prefixes keyword, argument and screenshot steps; the
	    // walk starts it at -1 for a test's direct children.
	    StringBuffer lBuff = new StringBuffer();
	    for(int i=0; i<lNbTabulation; i++){
	    }
	    return lBuff.toString();
	}
	
	/** Convert a result code to its short user string.
	 * 
	 * @param resultCode
	 * @return the user string value
	 */
	public static String resultToUserString(int resultCode) {
	    // Codes 2, 1, 0 and 4 give "F ", "S ", "NE" and "NA". Both 3 and 8 give "I ", and 6 as
	    // well as any code not listed gives "U ". Single letters carry a trailing space so every
	    // label is two characters wide.
	    if(resultCode == 2) 
	        return "F ";
	    if(resultCode == 1) 
	        return "S ";
	    if(resultCode == 3)
		        return "I ";
	    if(resultCode == 0) 
	        return "NE";
	    if(resultCode == 4) 
	        return "NA";
	    if(resultCode == 6) 
	        return "U ";
	    if(resultCode == 8) 
	        return "I ";
	    return "U ";
	}
	
	/** Builds an XPath string literal for the given value, whatever quotes it contains. */
	private static String toXPathLiteral(String value) {
	    // String.valueOf turns a null name into the text "null".
	    value = String.valueOf(value);
	    // Without apostrophes the value is wrapped in single quotes; otherwise, without double
	    // quotes, it is wrapped in double quotes. With both, concat splits it at each apostrophe:
	    // It's "x" becomes concat('It',"'",'s "x"').
	    if(value.indexOf('\'') < 0)
	        return "'" + value + "'";
	    if(value.indexOf('"') < 0)
	        return "\"" + value + "\"";
	    return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}
	
	/** Parse the XML result file of Robot Framework.
	 * 
	 * @param resultFile
	 * @return 1 if the testcase is found and its status is PASS, 2 otherwise
	 */
	private short parseResultFile(File resultFile, String thisTestcaseName, Vector<CExecutionStep> lSteps) {
	    // A missing file yields status 2 and a failure step, without reading anything.
	    if(!resultFile.exists()){
	        traceln((short) 1, "Result file not found!");
	        
	        lSteps.add(new CExecutionStep(
                    CCalendarUtils.getCurrentTime(), 
                    (short) 2, 
                    "run: result file not found!"));
	        return 2;
	    }
        lSteps.add(new CExecutionStep(
                CCalendarUtils.getCurrentTime(), 
                (short) 8, 
                "run: result file found"));
	    
	    // Find the <test> element
	    String  lXpath = "//test[@name=" + toXPathLiteral(thisTestcaseName) + "]";
	    // The XPath matches a test element at any depth whose name attribute equals the testcase
	    // name exactly. Only the single node that getNodeFromXPath returns is read.
	    Node lTestNode = CXmlDocumentFactory.getNodeFromXPath(CXmlDocumentFactory.createXMLDoc(resultFile), lXpath);
	    // No matching test gives status 2, for example when the testcase name differs from the
	    // Robot test name or the test was not part of the run.
	    if(lTestNode == null){
	        lSteps.add(new CExecutionStep(
                    CCalendarUtils.getCurrentTime(), 
                    (short) 2, 
                    "run: testcase name not found in result file (probably a typo in the XStudio testcase name"));
                return 2;
	    }
  
            // Depth starts at -1 so the test's direct children sit at the outermost level. The
            // walk's return value is ignored: the walk only adds steps and attachments, and the
            // status comes from the test's own status/@status, where PASS gives 1 and any other
            // value gives 2.
            recursivelyParseKeywords(lTestNode, lSteps, -1);
	    
            if(CXmlDocumentFactory.getNodeStringValueFromXPath(lTestNode, "status/@status").equals("PASS")) {
	            return 1;
            }
            return 2;
	}
	
	
	/** Adds an execution step for each keyword, message and argument found under the given node.
	 * 
	 * <ul>
	 * <li> doc nodes are skipped</li>
	 * </ul>
	 * 
	 * @param parentNode
	 * @return 1 if all keywords are PASSED, 2 otherwise
	 */
	private short recursivelyParseKeywords(Node parentNode, Vector<CExecutionStep> lSteps, int nbTabulations) {
	    System.err.println("- - - recursive");
	    // Only direct children are examined here. Nesting is handled by recursing into each kw
	    // child, so a kw inside a kw is reported at depth plus one.
	    NodeList nl = parentNode.getChildNodes();
	    
	    System.err.println("- - -      nb childs = " + nl.getLength());

	    // Starts at 1 and becomes 2 once any keyword at this level or below has a status other
	    // than PASS or INFO.
	    short lFinalReturnCode = 1;

            // Walk the sub-tree of the test case or keyword node
	    for(int i=0; i<nl.getLength(); i++){
	        Node lCurrNode = nl.item(i);
	        System.err.println("- - -         > child" + i + "=" + lCurrNode.getNodeName());
	        if(lCurrNode.getNodeName().equals("kw")){
      	            // kw [ get the name
	            String lNodeName = lCurrNode.getAttributes().getNamedItem("name").getNodeValue();
	            System.err.println("+++ kw: " + lNodeName);
	            // kw must have a status and can have message children
	            // Use default values
              	    String lNodeStatus = "INFO";
              	    String lNodeEndTime = "";
              	    String lNodeMsg = "";
              	    // Status is here
              	    NodeList lChilds = lCurrNode.getChildNodes();
              	    for(int j=0; j<lChilds.getLength(); j++) {
              	        Node lChild = lChilds.item(j);
              	        if(lChild.getNodeName().equals("status")){
              	            System.err.println("    > status");
              	            // status is read before endtime. If endtime is absent, the exception
              	            // keeps the status already read and leaves the end time empty; if
              	            // status is absent, both defaults stay.
              	            try {
                                lNodeStatus = lChild.getAttributes().getNamedItem("status").getNodeValue();
                                lNodeEndTime = lChild.getAttributes().getNamedItem("endtime").getNodeValue();
                            } catch (Exception e) {
                                // keep default values
                            }
              	        } // <status>
              	        else if(lChild.getNodeName().equals("msg")) {
                                // When a kw has several msg children, the last one read supplies
                                // the text shown in its step.
                                System.err.println("    > msg1");
                                if(lChild.getFirstChild() != null){
                                    lNodeMsg = lChild.getFirstChild().getNodeValue();
                                } else {
                                    lNodeMsg = lChild.getNodeValue();
                                }
                                // its images are attached by the recursive call below
                                if(lNodeMsg == null || lNodeMsg.trim().length() == 0){
                                    lNodeMsg = "";
                                }
              	        } // <msg>
              	    } // for(...each child)
              	    // PASS gives a [SUCCESS] step with status 1, and a kw without a status gives
              	    // an [INFO] step with status 8. FAIL, NOT RUN or any other value gives a
              	    // [FAILURE] step with status 2 and marks this level as failed. The step time
              	    // is the kw's end time, or empty when missing.
              	    if (lNodeStatus.equals("PASS")) {
              	        System.err.println("    * pass");
              	        lSteps.add(new CExecutionStep(
                                lNodeEndTime, 
                                (short) 1, 
                                getTabulation(nbTabulations) + "[b][SUCCESS][/b] " + lNodeName + " {[i]" + lNodeMsg + "[/i]}"));
              	    } else if (lNodeStatus.equals("INFO")){                  	            
              	        System.err.println("    * info");
              	        lSteps.add(new CExecutionStep(
                                lNodeEndTime, 
                                (short) 8, 
                                getTabulation(nbTabulations) + "[b][INFO][/b] " + lNodeName + " {[i]" + lNodeMsg + "[/i]}"));
              	    } else {
                            	    System.err.println("    * else");
                        	        lFinalReturnCode = 2;
                        	        lSteps.add(new CExecutionStep(
                                lNodeEndTime, 
                                    (short) 2, 
                                    getTabulation(nbTabulations) + "[b][FAILURE][/b] " + lNodeName + " {[i]" + lNodeMsg + "[/i]}"));
              	    }

                    // Recursive call here after the Keyword has executed (for example "Run keyword that passes" and its sub-keyword)
                    if(recursivelyParseKeywords(lCurrNode, lSteps, nbTabulations + 1 /* keywords can contain keyword */) == 2){
	                // A failure anywhere under a passing keyword still propagates up, so a level's
	                // result is 2 if any descendant failed.
	                lFinalReturnCode = 2;
	            }
	        } // if(lCurrNode.getNodeName().equals("kw")){
	        // doc nodes are skipped
	        else if(lCurrNode.getNodeName().equals("doc")) {
	        }
	        // msg
                else if(lCurrNode.getNodeName().equals("msg")) {
              	    // msg elements are reached here both as the test's own messages and, through
              	    // the recursion, as a keyword's messages; only non-blank text is scanned for
              	    // images.
              	    String nodeMsg = "";
              	    System.err.println("    > msg2");
                    if(lCurrNode.getFirstChild() != null){
                        nodeMsg = lCurrNode.getFirstChild().getNodeValue();
                    } else {
                        nodeMsg = lCurrNode.getNodeValue();
                    }
                    if(nodeMsg != null && nodeMsg.trim().length() != 0){
                        parseMsgNode(nodeMsg, lSteps, nbTabulations);
                    } else {
                        nodeMsg = "";
                    }
                } // msg2
                // args 
	        else if(lCurrNode.getNodeName().equals("arguments")) {
	            // extract all args
	            NodeList lArgNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(lCurrNode, "arg");
	            // Each arg child becomes its own step at the current depth, stamped with the
	            // current time, since arguments carry no time of their own.
	            int lNbArgs = lArgNodeList.getLength();
	            if(lNbArgs > 0) {
	                for(int j=0; j<lNbArgs; j++){
	                    Node lArgNode = lArgNodeList.item(j);
                            lSteps.add(new CExecutionStep(
                                    CCalendarUtils.getCurrentTime(), 
                                    (short) 8, 
                                    getTabulation(nbTabulations) + "- " + CXmlDocumentFactory.getNodeTextOrCDataContent(lArgNode)));
                    }
                }
            } // args
	    } // for(...each child

	    return lFinalReturnCode;
	} // recursivelyParseKeywords()

	
	/**
	 * Finds each <img src=" occurrence in the message, takes the text up to the next double quote
	 * as a path relative to workingDir, and attaches the file when it is a regular file. For
	 * example, <img src="shot-1.png" width="800px"> attaches workingDir/shot-1.png and adds a step
	 * showing [img]OTF_shot-1.png[/img].
	 */
	private void parseMsgNode(String lNodeMsg, Vector<CExecutionStep> lSteps, int nbTabulations) {
	    // Attach every image referenced by an <img src="..."> tag found in the message
	    String lImgTagStart = "<img src=\"";
	    int lPos = lNodeMsg.indexOf(lImgTagStart);
	    int lNb = 0;
	    while(lPos >= 0){
	        String lEmbeddedImagePath = lNodeMsg.substring(lPos + lImgTagStart.length(), lNodeMsg.indexOf("\"", lPos + lImgTagStart.length()+2));
	        System.err.println("... ===> embeddedImagePath = " + lEmbeddedImagePath);
	        System.err.println("... ===> workingDir = " + workingDir);
	        File lEmbeddedImageFile = new File(
	                workingDir.getAbsoluteFile() 
	                + "/" + lEmbeddedImagePath);
	        // A missing or non-file path is only printed to stderr, and no step is added for it.
	        if(lEmbeddedImageFile != null && lEmbeddedImageFile.exists() && lEmbeddedImageFile.isFile()) {
	            addTestcaseMessageAttachment(lEmbeddedImageFile);
	            lSteps.add(new CExecutionStep(
	                    CCalendarUtils.getCurrentTime(), 
	                    (short) 8, 
	                    getTabulation(nbTabulations) + "- " + "screenshot: " + "[img]" + "OTF_" + lEmbeddedImageFile.getName() + "[/img]"));
	        } else {
	            System.err.println("... ===> image "+ lEmbeddedImageFile.getAbsolutePath() + " not found!");
	        }

	        // The next search starts one character after the current match, so each occurrence is
	        // handled once, and an image referenced twice is passed to
	        // addTestcaseMessageAttachment twice.
	        lPos = lNodeMsg.indexOf(lImgTagStart, lPos+1);
	    } // for(...each occurence of <img
	}//parseMsgNode()


	// **********************************************************************
	// Public methods
	// **********************************************************************
	public static void main (String[] args) {
                // Sets workingDir, testRootPath and extension directly instead of calling
                // initialize, so only the folder scan runs and reports through its console prints;
                // the returned list is discarded.
                Vector<CExecutionStep> lSteps = new Vector<CExecutionStep>();

		CLauncherImpl lRobot2Launcher = new CLauncherImpl();
             lRobot2Launcher.workingDir = new File("Y:/XStudio/src/com/zenrano/xlauncher/robot_framework_v2");
             lRobot2Launcher.testRootPath = "Y:/XStudio/src/com/zenrano/xlauncher/robot_framework_v2/sample/tests";
             lRobot2Launcher.extension = ".robot";

		lRobot2Launcher.scanPhysicalTests();
                
	} // main()
       
}
