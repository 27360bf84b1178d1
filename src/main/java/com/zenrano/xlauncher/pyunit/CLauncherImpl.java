/*
 * Runs each test as a Python script with the configured interpreter, captures its output in a
 * trace file inside the test folder, and turns that file's lines into execution steps and a final
 * status. Call initialize first: it reads the test root and Python install path and builds the
 * interpreter command. preRun then sets the shared working directory. run recreates the trace
 * file, starts the runner in that directory, attaches the trace and hands it to parseResultFile,
 * which reads the file that run has just set. scanPhysicalTests walks the same test root to list
 * the .py files.
 */
package com.zenrano.xlauncher.pyunit;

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
 * Launcher for PyUnit
 */
 
public class CLauncherImpl extends CLauncher implements IConstantsResults {
    
    static final String TRACE_HEADER = "{pyunit        }  ";
    private String testRootPath;
    private String pythonInstallPath;
    /**
     * Quoted interpreter path plus a trailing space, built in initialize. run appends another
     * space and "<testName>.py", so the interpreter and script end up separated by two spaces.
     */
    private String pyunitInterpreter;
    /**
     * Set by preRun and used by run as the runner's directory, so preRun must come before run for
     * each test.
     */
    private File workingDir;
    /**
     * Set by run before it launches the process. parseResultFile reads this field, so it only
     * works after run has set it.
     */
    private File pyUnitTraceFile;
    
    private static final String PYTHON_INTERPRETER_EXE =
            CUtils.getExecutableName("python");

    public CLauncherImpl() {
        super(TRACE_HEADER);
    }


    @Override
    public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
        setSutDetails(sutId, sutName, sutVersion);
        traceln((short) 3,
                "launcher executing in " + CUtils.getCurrentLocation() + "...");

        printConfiguration();
        
        Vector<CExecutionStep> stepsInfo = new Vector<CExecutionStep>();

        // read specific parameters
        try {
            // Both values come from the "General" and "PyUnit" sections. If either parameter is
            // missing, CParamParsingException jumps to the catch block, and any field not yet
            // assigned keeps its earlier value.
            testRootPath = getStringParamValue("General",
                    "Test root path");
            pythonInstallPath = getStringParamValue("PyUnit",
                    "Python install path");
            // build the string to run the python interpreter
            pyunitInterpreter = CFileUtils.quoteFilePath(pythonInstallPath+"/"+PYTHON_INTERPRETER_EXE)+" ";
        }
        catch (CParamParsingException e) {
            traceln((short) 1,
                    "parsing error during initialization");
            // error details to put in the status report
            stepsInfo.add(new CExecutionStep(
                    CCalendarUtils.getCurrentTime(),
                    (short) 2,
                    "Exception during initialize: " + e.getMessage()));
            // error message box which should helps the user to understand what happened
            CUtils.showErrorMessage(
                    null,
                    "Error: Outdated configuration",
                    "At least one launcher is requiring some missing configuration parameters."
                    + "<br/>This may happen when a launcher is updated and needs new or modified parameters.",
                    "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category"
                    + "<br/>(and of course select this new configuration)",
                    0);
            // Returns status 2 together with the single error step, so the caller sees that
            // initialization failed without any exception.
            return new CReturnStatus((short) 2, stepsInfo);           
        }
        
        return new CReturnStatus((short) 1, stepsInfo);
    }
    

    public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttrib, String runtimeXmlConfig) {
        traceln((short) 3,
                "preRun testId=" + testId + " testPath=" + testPath + " ["+testName+"]...");
        
        // With root "/tests" and testPath "a/b" this gives "/tests/a/b". An empty testPath gives
        // "/tests" with no trailing slash.
        workingDir = new File(testRootPath + (testPath.length() > 0 ? "/" + testPath : ""));
        Vector<CExecutionStep> stepsInfo = new Vector<CExecutionStep>();
        return new CReturnStatus((short) 1, stepsInfo);
    }

    @Override
    public CReturnStatus run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParams, String runtimeXmlConfig) {
        
        // display run info
        traceln((short) 3,
                "run testId=" + testId + " testPath=" + testRootPath + "/" + testPath + "/" + testName + " testcaseIndex="+testcaseIndex+"...");
        
        // prepare and return the status report
        Vector<CExecutionStep> stepsInfo = new Vector<CExecutionStep>();
        
        // prepare the trace file
        pyUnitTraceFile = new File(testRootPath + "/" + (testPath.length() > 0 ? testPath + "/" : "") + "python_traces.txt");
        // The file is deleted and recreated before every testcase, so parsing sees only this run's
        // output and not lines left over from an earlier testcase.
        CFileUtils.deleteAndTouchFile(pyUnitTraceFile);
        
        // prepare and launch the runner
        CRunner runner = new CRunner("[" + testId + "] " + testPath + "." + testName,
                pyunitInterpreter + " " + testName + ".py",
                workingDir);
        
        // The runner writes the process output into pyUnitTraceFile. A returned 2 is handled below
        // as a process failure, and any other value goes on to parsing.
        short status =
                runner.requestAction(
                (short) 0,
                (short) -2,
                pyUnitTraceFile);
        
        // add the trace file as attachment
        addTestcaseMessageAttachment(pyUnitTraceFile);

        // add process status to the report
        if (status == 2) {
            // The trace is still parsed after a process failure so that its FAIL and log lines
            // reach the report. Status 2 is returned whatever the parser decides.
            stepsInfo.add(new CExecutionStep(
                    CCalendarUtils.getCurrentTime(),
                    (short) 2,
                    "execution process failed"));
            // paser the optionnal result file
            parseResultFile(stepsInfo);
            return new CReturnStatus((short) 2, stepsInfo);
        }
        
        // On a successful process, the final status comes only from parseResultFile.
        stepsInfo.add(new CExecutionStep(
                CCalendarUtils.getCurrentTime(),
                (short) 1,
                "execution process succeeded"));
        
        // parse the output trace to retreive some information for the stepInfo details
        return parseResultFile(stepsInfo);
        
    }

    public CReturnStatus postRun(int testId, String testPath, String testName) {
        traceln((short) 3,
        "postRun testId=" + testId + " testPath=" + testPath + ":" + testName+ "...");
        Vector<CExecutionStep> stepsInfo = new Vector<CExecutionStep>();
        stepsInfo.add(new CExecutionStep(
                CCalendarUtils.getCurrentTime(),
                (short) 1,
                "postRun: succeeded"));
        // Does no cleanup and always reports status 1.
        return new CReturnStatus((short) 1, stepsInfo);
    }

    @Override
    public CReturnStatus terminate() {
        Vector<CExecutionStep> stepsInfo = new Vector<CExecutionStep>();
        stepsInfo.add(new CExecutionStep(
                CCalendarUtils.getCurrentTime(),
                (short) 1,
                "Terminate"));
        return new CReturnStatus((short) 1, stepsInfo);
    }
    
    @Override
    public boolean canScanPhysicalTests() {
        // Returning true allows the caller to use scanPhysicalTests.
        return true;
    }

    @Override
    public Vector<CScannedTest> scanPhysicalTests() {
    	Vector<CScannedTest> v = new Vector<CScannedTest>();
        File root = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
        // A missing root, or a root that is not a directory, yields an empty list instead of an
        // error.
        if (root == null || !root.exists() || !root.isDirectory()) {
            traceln((short) 1,
                    "Test root path does not exist or is not a directory!");
            return v;
        }
        // The folder pattern accepts every name. The file pattern accepts only names ending in
        // ".py" (\x2e is a literal dot), so "test_login.py" matches and "test.pyc" does not.
        recursivelyScanFolderForTests(
        		v,
                root,
                "^.*$", "^.*\\x2epy$",
                true, "/", "");
        return v;
    }
    
    // ===========================================================================================
    // private helpers
    // ===========================================================================================

    private CReturnStatus parseResultFile(Vector<CExecutionStep> stepsInfo) {
        // A missing trace gives status 2 at once, before any line is read.
        if (!pyUnitTraceFile.exists()) {
            traceln((short) 1, "Result file not found!");
            stepsInfo.add(new CExecutionStep(
                    CCalendarUtils.getCurrentTime(),
                    (short) 2,
                    "run: result file not found!"));
            return new CReturnStatus((short) 2, stepsInfo);
        }
        stepsInfo.add(new CExecutionStep(
                CCalendarUtils.getCurrentTime(),
                (short) 1,
                "run: result file found"));
        // The status is 1 only when a "Ran" line was seen and no failure marker was. For example,
        // a trace holding only "OK" still ends with status 2.
        boolean bFoundFail = false, bFoundRun = false;
        try (FileInputStream fstream = new FileInputStream(pyUnitTraceFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream))) {
            int lines = 0;
            String strLine;
            //Read File Line By Line
            while ((strLine = br.readLine()) != null)   {
                lines++;
                // Lines are trimmed so that indented output still matches the prefixes below.
                strLine = strLine.trim();
                // Print the content on the console
                System.out.println(">"+strLine);
                // These prefixes follow the text output of Python's unittest, for example "FAIL:
                // test_x", "Ran 3 tests in 0.01s" and "FAILED (failures=1)". Lines that match none
                // of them are ignored.
                if (strLine.startsWith("FAIL:")) {
                    stepsInfo.add(new CExecutionStep(
                            CCalendarUtils.getCurrentTime(),
                            (short) 2,
                            strLine));
                    bFoundFail = true;
                } else if (strLine.startsWith("Ran ")) {
                    // A run of zero tests counts as a failure. It still sets bFoundRun, so the
                    // final status 2 comes from bFoundFail.
                    if (strLine.startsWith("Ran 0 tests")) {
                        stepsInfo.add(new CExecutionStep(
                                CCalendarUtils.getCurrentTime(),
                                (short) 2,
                                strLine));
                        bFoundFail = true;
                    } else {
                        stepsInfo.add(new CExecutionStep(
                                CCalendarUtils.getCurrentTime(),
                                (short) 6,
                                strLine));
                    }
                    bFoundRun = true;
                } else if (strLine.startsWith("FAILED (")) {
                    stepsInfo.add(new CExecutionStep(
                            CCalendarUtils.getCurrentTime(),
                            (short) 2,
                            strLine));
                    bFoundFail = true;
                } else if (strLine.startsWith("[Log]")) {
                    String log = "";
                    try {
                        // Skips the five characters of "[Log]" plus one separator, so "[Log] step
                        // done" gives "step done". A bare "[Log]" makes substring throw, and the
                        // log entry stays empty.
                        log = strLine.substring(6, strLine.length());
                    } catch (Exception e) {}
                    stepsInfo.add(new CExecutionStep(
                            CCalendarUtils.getCurrentTime(),
                            (short) 8,
                            log));
                }
            }
            // A file that exists but has no lines is treated as a failure, because the process
            // produced no output.
            if (lines == 0) {
                stepsInfo.add(new CExecutionStep(
                        CCalendarUtils.getCurrentTime(),
                        (short) 2,
                        "empty trace"));
                bFoundFail = true;
            }
        } catch (Exception e) {
            // Any read error marks the run as failed, but the steps added before the error stay in
            // the report.
            traceln((short) 1, "exception whle parsing the result file: " + e);
            stepsInfo.add(new CExecutionStep(
                    CCalendarUtils.getCurrentTime(),
                    (short) 2,
                    "Exception while parsing the result file: " + e));            
            bFoundFail = true;
        }
        // Failure wins over a found "Ran" line, so "Ran 2 tests" followed by "FAILED (failures=1)"
        // still returns status 2.
        if (bFoundFail || !bFoundRun) {
            return new CReturnStatus((short) 2, stepsInfo);
        } else {
            return new CReturnStatus((short) 1, stepsInfo);
        }
        
    }

}
