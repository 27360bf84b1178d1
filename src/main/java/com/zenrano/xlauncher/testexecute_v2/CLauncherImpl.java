/*
 * Runs TestExecute tests as an external process for the agent and turns the process exit code into
 * a launcher status with execution steps. initialize reads the TestExecute configuration
 * parameters into fields. run joins those fields with the test path, name and testcase name into
 * an argument list, starts TestExecute and waits for it to exit, then maps the exit code to a
 * status. On failure it attaches a temporary copy of the newest file in the log folder. initialize
 * must complete before run, because run dereferences the fields it sets, such as runType.
 */
package com.zenrano.xlauncher.testexecute_v2;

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
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Only run and getLogFile do real work; preRun, postRun and terminate just return status 1, and no
 * physical test scanning is offered.
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults {
  /**
   * Exit codes compared in run's switch; any code other than 0, 1 or 3, including 2, reaches the
   * default branch and counts as a failure.
   */
  private final static short TESTEXECUTE_RESULT_SUCCESS = 0;
  private final static short TESTEXECUTE_RESULT_INDEFINITE = 1;
  private final static short TESTEXECUTE_RESULT_FAILURE = 2;
  private final static short TESTEXECUTE_RESULT_NOT_EXECUTED = 3;

  static final String TRACE_HEADER = "{testexecute_2}  ";

  /**
   * Set only by initialize from the "TestExecute" parameter category and read by run and
   * getLogFile.
   */
  private String testExecuteInstallPath;
  private String projectSuiteRootPath;
  private String testExecuteLogDirectoryPath;
  private String runType;
  private String optionalArgs;
  private String projectSuiteExtension;

  /**
   * Appended to testExecuteInstallPath with a "/" separator in both the traced command line and
   * the real argument list.
   */
  private static final String TESTEXECUTE_INTERPRETER_FILE = "bin/TestExecute.exe";

  public CLauncherImpl() {
    super(TRACE_HEADER);
  }
  
  /*
  * (non-Javadoc)
  * @see com.zenrano.xagent.launcher.CLauncher#initialize(int, java.lang.String, java.lang.String)
  */
  public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
    setSutDetails(sutId, sutName, sutVersion); 
    traceln((short) 3, "launcher executing in "+CUtils.getCurrentLocation()+"...");
    
    printConfiguration();
    
    Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
    
    // Parameters are read in this order, and the first missing one throws, so the remaining fields
    // keep their previous values (null on a fresh instance).
    try {
      testExecuteInstallPath = getStringParamValue("TestExecute", "TestExecute install path"); 
      projectSuiteRootPath = getStringParamValue("TestExecute", "Project suite root path");
      testExecuteLogDirectoryPath = getStringParamValue("TestExecute", "TestExecute log directory path"); 
      runType = getStringParamValue("TestExecute", "Run type");
      projectSuiteExtension = getStringParamValue("TestExecute", "Project suite extension (only with 'Full project')"); 
      optionalArgs = getStringParamValue("TestExecute", "Optional arguments"); 
    } catch (CParamParsingException e) {
      traceln((short) 1, "parsing error during initialization");
      // The failure is recorded both as an execution step and as a dialog telling the user to
      // create a new configuration, and status 2 is returned instead of 1.
      executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: "+e.getMessage()));
      CUtils.showErrorMessage(null, "Error: Outdated configuration", "At least one launcher is requiring some missing configuration parameters.<br/>" +
      "This may happen when a launcher is updated and needs new or modified parameters.", 
      "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>" +
      "(and of course select this new configuration)", 0);
      return new CReturnStatus((short) 2, executionSteps);
    }

    return new CReturnStatus((short) 1, executionSteps);
  }
  
  /* (non-Javadoc)
   * @see com.zenrano.xagent.launcher.CLauncher#preRun(int, java.lang.String, java.lang.String, java.util.Vector, java.lang.String)
   */
  public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String callerId) {
    traceln((short) 3, "preRun testId="+testId+" testPath="+testPath+" ["+testName+"]...");
    
    Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

    return new CReturnStatus((short) 1, executionSteps);
  }

  /*
    * (non-Javadoc)
    * @see com.zenrano.xagent.launcher.CLauncher#run(int, java.lang.String, java.lang.String, int, int, java.lang.String, java.util.Vector, java.lang.String)
    */
  public CReturnStatus run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParams, String runId) {
    traceln((short) 3, "run testId="+testId+" testPath="+testPath+" testName="+testName+" testcaseIndex="+testcaseIndex+"...");
    
    // Build the command line
    String commandLine = "";
    // This quoted string is only written to the trace; the process is started from the argument
    // list built below, so a change to one layout must be repeated in the other.
    if (runType.equals("Full project"))
      commandLine = CFileUtils.quoteFilePath(testExecuteInstallPath + "/" + TESTEXECUTE_INTERPRETER_FILE) + " " + 
        CFileUtils.quoteFilePath(CFileUtils.replaceSlashByBackslash((projectSuiteRootPath.length() > 0 ? projectSuiteRootPath + "/" : "") + 
        (testPath.length() > 0 ? testPath + "/" : "") + testName + projectSuiteExtension)) +
        " /project:\"" + testcaseName + "\" /run /exit " + optionalArgs;
    else
      commandLine = CFileUtils.quoteFilePath(testExecuteInstallPath + "/" + TESTEXECUTE_INTERPRETER_FILE) + " " + 
        CFileUtils.quoteFilePath(CFileUtils.replaceSlashByBackslash((projectSuiteRootPath.length() > 0 ? projectSuiteRootPath + "/" : "") + testPath)) +
        " /project:\"" + testName + "\" /test:\"" + testcaseName + "\" /run /exit " + optionalArgs;

    // Build the argument list passed to the process (each value is a single argument)
    List<String> command = new ArrayList<String>();
    command.add(testExecuteInstallPath + "/" + TESTEXECUTE_INTERPRETER_FILE);
    // "Full project" opens root/testPath/testName plus the extension and passes testcaseName as
    // /project; any other run type opens root/testPath and passes testName as /project and
    // testcaseName as /test. An empty root or testPath adds no separator; for example, "C:/suites",
    // "a", "Suite" and ".pjs" give "C:/suites/a/Suite.pjs" before replaceSlashByBackslash.
    if (runType.equals("Full project")) {
      command.add(CFileUtils.replaceSlashByBackslash((projectSuiteRootPath.length() > 0 ? projectSuiteRootPath + "/" : "") + 
        (testPath.length() > 0 ? testPath + "/" : "") + testName + projectSuiteExtension));
      command.add("/project:" + testcaseName);
    } else {
      command.add(CFileUtils.replaceSlashByBackslash((projectSuiteRootPath.length() > 0 ? projectSuiteRootPath + "/" : "") + testPath));
      command.add("/project:" + testName);
      command.add("/test:" + testcaseName);
    }
    command.add("/run");
    command.add("/exit");
    // Optional arguments are split on whitespace, so "/SilentMode /DoNotShowLog" becomes two
    // separate arguments, an empty value adds none, and a quoted value containing spaces is still
    // broken into pieces.
    StringTokenizer optionalArgsTokenizer = new StringTokenizer(optionalArgs);
    while (optionalArgsTokenizer.hasMoreTokens())
      command.add(optionalArgsTokenizer.nextToken());

    traceln((short) 3, "Running the command: " + commandLine);
    
    Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
    short status;
    Process process = null;
    try {
      // Each list entry reaches the process as one argument, so spaces inside paths or project
      // names need no quoting here. Its console output is discarded, so it never fills a pipe.
      process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      // This step is recorded only after start succeeds, so a start failure returns an empty step
      // list.
      executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Process started..."));
    } catch (IOException e) {
      traceln((short) 1, "Exception while running the process: "+e.getMessage());
      if (process != null) {
        process.destroy();
        process = null;
      }
      // A process that cannot be started returns status 0, the same status the switch below uses
      // for "not executed".
      return new CReturnStatus((short) 0, executionSteps);
    }
    
    short result; // exit code cast to short
    try {
      // waitFor blocks until TestExecute exits. The cast keeps only the low 16 bits, so an exit
      // code of 65538 arrives here as 2.
      result = (short)process.waitFor();
      executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Process returned..."));
    } catch (InterruptedException e) {
      traceln((short) 1, "Exception while waiting for the end of the process: "+e.getMessage());
      if (process != null) {
        process.destroy();
        process = null;
      }
      return new CReturnStatus((short) 0, executionSteps);
    }
    
    // The process has already exited at this point, so destroy only releases its handle before the
    // result is interpreted.
    if (process != null) {
      process.destroy();
      process = null;
    }

    // Exit codes map to statuses as 0 → 1 (success), 1 → 3 (warnings), 3 → 0 (not executed), and
    // anything else → 2 (failed).
    switch(result) {
      case TESTEXECUTE_RESULT_SUCCESS:
        status = 1;
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), status, "Test succeeded"));
        break;
      case TESTEXECUTE_RESULT_INDEFINITE:
        status = 3;
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), status, "Test succeeded but with warnings"));
        break;
      case TESTEXECUTE_RESULT_NOT_EXECUTED:
        status = 0;
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), status, "Test not executed"));
        break;
      default:
        status = 2;
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), status, "Test failed"));
        // getLogFile returns a temporary copy of the newest file in the configured log folder, or
        // null; the copy is what gets attached, not the original log.
        File logFile = getLogFile(new File(testExecuteLogDirectoryPath));
        if (logFile != null && logFile.exists() && logFile.isFile()) {
          executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "See logfile "+logFile+" in attachment!"));
          addTestcaseMessageAttachment(logFile);
        } else {
        	executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "logfile not found!"));
        }
        break;
    }

    // Added after every switch branch, so the steps of a run that waited to the end always close
    // with this entry.
    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "Test execution ended."));
    
    return new CReturnStatus(status, executionSteps);
  }

  /* (non-Javadoc)
   * @see com.zenrano.xagent.launcher.CLauncher#postRun(int, java.lang.String, java.lang.String)
   */
  public CReturnStatus postRun(int testId, String testPath, String testName) {
    // Only traces the call and reports success; it does no cleanup.
    traceln((short) 3, "postRun testId="+testId+" testPath="+testPath+" ["+testName+"]...");
    
    Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "postRun: succeeded"));
    return new CReturnStatus((short) 1, executionSteps);
  }
  
  /*
  * (non-Javadoc)
  * @see com.zenrano.xagent.launcher.CLauncher#terminate()
  */
  public CReturnStatus terminate() {
    Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
    // Nothing is held between runs, so termination just reports status 1.
    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));
    return new CReturnStatus((short) 1, executionSteps);
  }


  /* 
   * (non-Javadoc)
   * @see com.zenrano.xagent.launcher.CLauncher#canScanPhysicalTests()
   */
  public boolean canScanPhysicalTests() {
    // Returning false means scanPhysicalTests below is expected to yield nothing, and it always
    // returns an empty vector.
    return false;
  }

  /* 
   * (non-Javadoc)
   * @see com.zenrano.xagent.launcher.CLauncher#scanPhysicalTests()
   */
  public Vector<CScannedTest> scanPhysicalTests() {
    return new Vector<CScannedTest>();
  }

  // Copies the most recently modified file of the log folder to a temporary file
  private File getLogFile(File path)
  {
    // A null or missing folder yields null silently, while a path that is not a folder or an empty
    // folder is also traced; all of these cases lead run to report "logfile not found!".
    if (path == null || !path.exists())
    	return null;
  
    if (!path.isDirectory()) {
      traceln((short) 1, "The file \"" + this.testExecuteLogDirectoryPath + "\" is NOT a folder!");
      return null;
    }
    String[] listOfFiles = path.list();
    if (listOfFiles.length <= 0) {
    	traceln((short) 1, "The folder \"" + this.testExecuteLogDirectoryPath + "\" does NOT contain any file!");
      return null;
    }
    // Keeps the regular file with the strictly greatest modification time. For times 100, 300 and
    // 300, the first file listed with 300 wins. Subfolders are skipped, and a file whose
    // lastModified is 0 is never picked.
    long lastModified = 0L;
    File currentFile = null;
    File currentLogFile = null;
    for (int i = 0; i < listOfFiles.length; i++)	{
    	currentFile = new File(path.getAbsolutePath() + "/" + listOfFiles[i]);
      if ((currentFile != null) && (currentFile.exists()) && (currentFile.isFile()) && (currentFile.lastModified() > lastModified)) {
        lastModified = currentFile.lastModified();
        currentLogFile = currentFile;
      }
    }
    // currentLogFile is still null here if the folder held only subfolders, and the trace then
    // prints "null".
    traceln((short) 3, "The file \"" + currentLogFile + "\" seems to be the latest log generated");
    currentFile = null;
    if (currentLogFile != null && currentLogFile.exists()) {
	    try {
	    	// The newest log is copied into a new temporary file with prefix "TELog" and suffix
	    	// ".mht". If creating or copying the file throws, the exception is only traced and
	    	// null is returned.
	    	currentFile = File.createTempFile("TELog", ".mht");
	      CFileUtils.copyFiles(currentLogFile, currentFile, true);
	      return currentFile;
	    }
	    catch (Exception e) {
	      traceln((short) 3, "Logfile copy exception: " + e);
	    }
    }
    return null;
  }
  
  /**
   * Runs getLogFile once against a fixed folder and discards the result, so its only visible
   * effect is the trace output.
   */
  public static void main(String[] args) {
    CLauncherImpl launcher = new CLauncherImpl();
    launcher.getLogFile(new File("Y:/XStudio/src/com/zenrano/xlauncher/testexecute/LogsErreurs"));
  }
}
