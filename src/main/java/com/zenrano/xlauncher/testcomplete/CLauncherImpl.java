/*
 * Runs TestComplete project files (.mds) as external processes and turns each process exit code
 * into an execution status with a list of timestamped steps. initialize reads the test root,
 * install and log directory paths into fields, and run, scanPhysicalTests and getLogFile all use
 * them later, so initialize has to succeed first. run builds and starts the command, blocks until
 * the process exits, and maps its exit code. On failure it attaches a temporary copy of a
 * TestComplete log file. scanPhysicalTests finds tests by walking the test root for .mds files,
 * while preRun, postRun and terminate only report success.
 */
package com.zenrano.xlauncher.testcomplete;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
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

/**
 * Launcher de templates de test TestComplete.
 */
public class CLauncherImpl extends CLauncher
        implements IConstantsResults {
    /**
     * Exit codes of the TestComplete process, matched as case labels in run; code 2 and any
     * unlisted code both end up as failure.
     */
    private static final short TESTCOMPLETE_RESULT_SUCCESS = 0;        // Succès.
    private static final short TESTCOMPLETE_RESULT_INDEFINITE = 1;    // Indéfini.
    private static final short TESTCOMPLETE_RESULT_FAILURE = 2;        // Echec.
    private static final short TESTCOMPLETE_RESULT_NOT_EXECUTED = 3; // Non exécuté.

    /**
     * Passed to the superclass constructor; the braces and spacing are kept as they stand.
     */
    static final String TRACE_HEADER = "{testcomplete  }  ";

    /**
     * Set by initialize from the "General" category; it stays null until then and is the base of
     * every .mds path built in run and of the folder walked by scanPhysicalTests.
     */
    private String testRootPath;
    private String testCompleteInstallPath;    // Répertoire d'installation de TestComplete.
    private String testCompleteLogDirectoryPath;// Répertoire des fichiers de log de TestComplete.
    /**
     * Relative to testCompleteInstallPath; run joins the two with "/".
     */
    private static final String TESTCOMPLETE_INTERPRETER_FILE = "bin/TestComplete.exe";

    public CLauncherImpl() {
        super(TRACE_HEADER);
    }

    @Override
    public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
        // Parameters are read in order, so if one throws, the fields after it stay unset.
        setSutDetails(sutId, sutName, sutVersion);
        traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");
        printConfiguration();
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        try {
            testRootPath = getStringParamValue("General", "Test root path");
            testCompleteInstallPath = getStringParamValue("TestComplete", "TestComplete install path");
            testCompleteLogDirectoryPath = getStringParamValue("TestComplete", "TestComplete log directory path");
        } catch (CParamParsingException e) {
            traceln((short) 1, "parsing error during initialization");
            // On a parsing error the returned step list holds only this status 2 step, and the
            // user also gets a modal error dialog asking for a new configuration.
            executionSteps.add(new CExecutionStep(
                    CCalendarUtils.getCurrentTime(),
                    (short) 2,
                    "Exception during initialize: " + e.getMessage()));
            CUtils.showErrorMessage(null,
                    "Error: Outdated configuration",
                    "At least one launcher is requiring some missing configuration parameters." +
                            "<br/>" +
                            "This may happen when a launcher is updated and needs new or modified parameters.",
                    "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category" +
                            "<br/>" +
                            "(and of course select this new configuration)",
                    0);
            return new CReturnStatus((short) 2, executionSteps);
        }
        System.err.println("- - -  test root path = " + testRootPath);
        // On success the status is 1 with an empty step list.
        return new CReturnStatus((short) 1, executionSteps);
    }

    @Override
    public CReturnStatus preRun(
            int testId, String testRelativePathname, String testName,
            Vector<CTestAttribute> vTestAttributes, String launcherOptions) {
        // No preparation is done here; every test gets status 1 with no steps.
        traceln((short) 3, "preRun testId="+testId+" testPath="+testRelativePathname+" ["+testName+"]...");
        Vector<CExecutionStep> vExecutionSteps = new Vector<CExecutionStep>();
        return new CReturnStatus((short) 1, vExecutionSteps);
    }

    @Override
    public CReturnStatus run(
            int testId, String testRelativePathname, String testName, int testcaseId, int testcaseIndex, String testcaseName,
            Vector<CTestcaseParam> vTestParam, String launcherOptions) {
        // The command is the quoted executable, then the quoted testcase file, then /run and
        // /exit. Example: install C:/TC, root D:/t, relative path "s", test "a", testcase "c"
        // gives C:/TC/bin/TestComplete.exe D:\t\s\a\c.mds /run /exit. An empty relative path drops
        // that segment and its slash, and only the .mds path has its slashes turned into
        // backslashes.
        traceln((short) 3, "run testId="+testId+" testPath="+testRelativePathname+" testName="+testName+" testcaseIndex="+testcaseIndex+"...");
        // Lancement d'un test.
        String cmd =
                CFileUtils.quoteFilePath(
                        testCompleteInstallPath
                                + "/"
                                + TESTCOMPLETE_INTERPRETER_FILE)

                        + " " +

                        CFileUtils.quoteFilePath(
                                CFileUtils.replaceSlashByBackslash(
                                        testRootPath + (testRelativePathname.length() > 0 ? "/" + testRelativePathname : "") + "/" + testName + "/" + testcaseName + ".mds"))

                        + " " +

                        "/run" + " " + "/exit";

        traceln((short) 3, "Running the command: " + cmd);

        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

        Process p = null;

        try {
            // split on white space as Runtime.exec(String) does; the console output is discarded,
            // so it never fills a pipe
            p = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // This step is added only after start succeeds, so a start failure returns status 0
            // with an empty step list.
            executionSteps.add(new CExecutionStep(
                    CCalendarUtils.getCurrentTime(),
                    (short) 1,
                    "Process started..."));
        } catch (IOException e1) {
            traceln((short) 1, "Exception while running the process: " + e1.getMessage());
            // p is still null when start throws, so this destroy does not run on that path.
            if (p != null)
                p.destroy();
            p = null;
            return new CReturnStatus((short) 0, executionSteps);
        }

        // Attente de la fin du lancement.
        short status;
        try {
            // Blocks until TestComplete exits; the int exit code is narrowed to short before the
            // switch.
            status = (short) p.waitFor();
            executionSteps.add(new CExecutionStep(
                    CCalendarUtils.getCurrentTime(),
                    (short) 1,
                    "Process returned..."));
        } catch (InterruptedException e) {
            // An interrupted wait returns status 0, keeping only the "Process started..." step.
            traceln((short) 1, "Exception while waiting for the end of the process: " + e.getMessage());
            if (p != null)
                p.destroy();
            p = null;
            return new CReturnStatus((short) 0, executionSteps);
        }

        // The process has already exited here; destroy is called before the exit code is analysed.
        if (p != null)
            p.destroy();
        p = null;

        // Analyse result.
        short executionStatus;

        // Mapping of exit code to launcher status: 0 gives 1, 1 gives 3, 3 gives 0, and 2 or
        // anything else (for example 5) gives 2.
        switch (status) {
            // Success.
            case TESTCOMPLETE_RESULT_SUCCESS:
                executionStatus = 1;
                executionSteps.add(new CExecutionStep(
                        CCalendarUtils.getCurrentTime(),
                        executionStatus,
                        "Test succeeded"));
                break;

            // Indefinite result.
            case TESTCOMPLETE_RESULT_INDEFINITE:
                executionStatus = 3;
                executionSteps.add(new CExecutionStep(
                        CCalendarUtils.getCurrentTime(),
                        executionStatus,
                        "Test with indefinite status"));
                break;

            // Not executed.
            case TESTCOMPLETE_RESULT_NOT_EXECUTED:
                executionStatus = 0;
                executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), executionStatus, "Test not executed"));
                break;

            // Failure.
            case TESTCOMPLETE_RESULT_FAILURE:
            default:
                executionStatus = 2;
                executionSteps.add(new CExecutionStep(
                        CCalendarUtils.getCurrentTime(),
                        executionStatus,
                        "Test failed"));
                // The log is looked up only in the failure branch, so successful runs never copy
                // log files.
                File log = getLogFile();
                if( log != null && log.exists() ) {
                    // Status 8 marks this step as a pointer to the attachment; the temporary copy,
                    // not the original log, is attached.
                    executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(), (short) 8, "See logfile " + log + " in attachment!"));
                    addTestcaseMessageAttachment(log);
                } else {
                    // This step is added both when getLogFile returns null and when the file it
                    // returns does not exist.
                    executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(), (short) 2, "logfile not found!"));
                }
                break;
        }

        // Added after every branch of the switch; the returned status is still the mapped
        // executionStatus, not this step's 1.
        executionSteps.add(new CExecutionStep(
                CCalendarUtils.getCurrentTime(),
                (short) 1,
                "Test execution ended."));

        return new CReturnStatus(executionStatus, executionSteps);
    }

    @Override
    public CReturnStatus postRun(int testId, String testRelativePathname, String testName) {
        // Always reports success with a single step; no cleanup is done.
        traceln((short) 3, "postRun testId="+testId+" testPath="+testRelativePathname+" ["+testName+"]...");
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        executionSteps.add(new CExecutionStep(
                CCalendarUtils.getCurrentTime(),
                (short) 1,
                "postRun: succeeded"));
        return new CReturnStatus((short) 1, executionSteps);
    }

    @Override
    public CReturnStatus terminate() {
        // A la fin de l'exécution du launcher.
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        // Nothing is released at the end; the launcher only records one success step.
        executionSteps.add(new CExecutionStep(
                CCalendarUtils.getCurrentTime(),
                (short) 1,
                "Terminate"));
        return new CReturnStatus((short) 1, executionSteps);
    }

    @Override
    public boolean canScanPhysicalTests() {
        // Returns true, which tells callers that scanPhysicalTests can be used to list tests.
        return true;
    }

    @Override
    public Vector<CScannedTest> scanPhysicalTests() {
        Vector<CScannedTest> vST = new Vector<CScannedTest>();
        File directory = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
        if (directory != null && directory.exists() && directory.isDirectory()) {
            // The folder pattern "^.*$" accepts every sub-folder name, and the file pattern
            // accepts names ending in ".mds" (\x2e is a literal dot); the results go into vST.
            recursivelyScanFolderForTests(vST, directory, "^.*$", "^.*\\x2emds$", true, "/", "");
        } else {
            traceln((short) 1, "Test root path does not exist or is not a directory!");
        }
        // When the root is missing, the result is an empty vector and only a trace is written.
        return vST;
    }

    // Copies the third entry of the next-to-last log sub-folder to a temporary file.
    private File getLogFile() {
        File logFolder = new File(testCompleteLogDirectoryPath );
        // File.list returns null when the path is not a readable directory, so getLogFile then
        // returns null.
        String files[] = logFolder.list();
        if (files == null) {
            return null;
        }
        int size = files.length;
        if( size >= 2 ) {
            // With entries [a, b, c], index size-2 selects b; with fewer than two entries the
            // method returns null.
            File dateLogFolder = new File( logFolder.getAbsolutePath()+'/'+ files[size-2]);
            String subfiles[] = dateLogFolder.list();
            if (subfiles != null && subfiles.length >= 3) {
                // Index 2 is the third name in the listing; a sub-folder listing with fewer than
                // three names yields null.
                File sourceLog = new File( dateLogFolder.getAbsolutePath()+'/'+ subfiles[2] );
                File logfile = null;
                try {
                    // The copy goes to a new temporary .mht file, and any exception during
                    // creation or copy is traced and turns into null.
                    logfile = File.createTempFile("TE9Log", ".mht");
                    CFileUtils.copyFiles(sourceLog, logfile, true);
                } catch (Exception e) {
                    traceln((short) 3, "Logfile copy exception: "+e);
                    return null;
                }
                return logfile;
            }
        }
        return null;
    }
}
