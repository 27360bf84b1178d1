/*
 * Runs AutoIt test scripts on behalf of the agent and turns what they write into execution steps
 * and attachments. initialize stores the test root, timeout, attachment folder and AutoIt install
 * folder in fields, and run and scanPhysicalTests read them, so initialize has to run first. For
 * each test case, run clears the attachment folder, starts the interpreter on the script, and
 * waits for the script to create a marker file. It then hands off to parseResultFile, which reads
 * the directory that run stored in workingDir. scanPhysicalTests finds the .au3 scripts under the
 * test root.
 */
package com.zenrano.xlauncher.autoit;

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

/**
 * Gets tracing, parameter reading, attachment handling and folder scanning from CLauncher, and the
 * result constants from IConstantsResults.
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults {

	static final String TRACE_HEADER = "{autoit        }  ";
	
	/**
	 * Set by initialize, which run and scanPhysicalTests both need; it stays null until initialize
	 * reads it.
	 */
	private String testRootPath;
	private String autoItInstallPath;
    /**
     * Emptied before each run, and every file left in it afterwards is attached to the result; an
     * empty value skips the clearing in run.
     */
    private String attachmentsPath;
	
	// Timeout while waiting for the completion of the test case (in seconds):
	private int timeout = 600;
	
	// Directory in which the test script runs and writes its files:
	private File workingDir;
    
	/**
	 * Resolved once when the class loads, and joined to autoItInstallPath in run to form the
	 * interpreter path.
	 */
	private static final String AUTOIT_INTERPRETER_EXE = CUtils.getExecutableName("AutoIt3");
    
	
	// -------------------------------------------------------------------------
	// Constructor.
	// -------------------------------------------------------------------------
	
	public CLauncherImpl() {
		super(TRACE_HEADER);
	}	
	
    // -------------------------------------------------------------------------
    // Overriden CLauncher() methods which are expected to be implemented.
    // -------------------------------------------------------------------------
	
	public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
		setSutDetails(sutId, sutName, sutVersion);
		traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");
		
        printConfiguration();
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		
		// The parameters are read in this order, so a parsing failure keeps the values already
		// read, leaves the later fields as they were, and keeps timeout at 600 if its own read
		// fails.
		try {
			// Reading launcher parameters:
			testRootPath = getStringParamValue("General", "Test root path");
			timeout = getIntegerParamValue("General", "Asynchronous timeout (in seconds)");
            attachmentsPath = getStringParamValue("Attachments", "Attachment path");
			autoItInstallPath = getStringParamValue("AutoIt", "AutoIt install path");
		}
		catch (CParamParsingException e) {
			traceln((short) 1, "parsing error during initialization");
			// Records the parsing error as a step so the returned status carries the message as
			// well as the dialog.
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: " + e.getMessage()));
			
			// Displaying the error message:
			CUtils.showErrorMessage(
					null,
					"Error: Outdated configuration",
					"At least one launcher is requiring some missing configuration parameters.<br/>" +
					"This may happen when a launcher is updated and needs new or modified parameters.",
					"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>" +
					"(and of course select this new configuration)",
					 0);
			
			// Ending with an error status:
			return new CReturnStatus((short) 2, executionSteps);
		}
		
		return new CReturnStatus((short) 1, executionSteps);
	}

	public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String context) {
		traceln((short) 3, "preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		
		// Nothing has to be prepared before the test cases, so preRun returns status 1 with no
		// steps.
		return new CReturnStatus((short) 1, executionSteps);
	}

	public CReturnStatus run(
			int testId, 
			String testPath, 
			String testName,
			int testcaseId,
			int testcaseIndex,
			String testcaseName,
			Vector<CTestcaseParam> testcaseParams,
			String label
			) {
		traceln((short) 3, "run testId=" + testId + " testPath=" + testRootPath + "/" + testPath + "/" + testName + " testcaseIndex=" + testcaseIndex + "...");
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        File file;
        
        // Emptying the attachment directory:
        if (attachmentsPath.length() > 0) {
	        file = new File(attachmentsPath);
	        if (file.exists() && file.isDirectory()) {
	            String[] fileNames = file.list();
	            for (int i = 0 ; i < fileNames.length ; i++) {
	                // A file that can't be deleted is only traced, and the run goes on.
	                if (!CFileUtils.deleteFile(new File(file, fileNames[i]))) {
	                	traceln((short) 1, "Could not delete file " + new File(file, fileNames[i]) + "...");
	                }
	            }
	        }
        }
        
		// Interpreting the test case script:
		String testDirPath = (testRootPath + (testPath.length() > 0 ? "/" + testPath : "") + "/");
		// For testRootPath "C:/tests" and testPath "login" this is "C:/tests/login/", and an empty
		// testPath gives "C:/tests/". The marker file and log.txt are both looked up in this
		// directory.
		workingDir = new File(testDirPath);
		// Builds the command as quoted interpreter path, quoted
		// "<testRootPath>/<testPath>/<testName>.au3", then "/debug /testcaseIndex=<n>". An empty
		// testPath leaves out its path segment.
		CRunner runner = new CRunner(
				"[" + testId + "] " + testPath + ":" + testName + "." + testcaseIndex,
				CFileUtils.quoteFilePath(autoItInstallPath + "/" + AUTOIT_INTERPRETER_EXE) + " " +
				CFileUtils.quoteFilePath(testRootPath + (testPath.length() > 0 ? "/" + testPath : "") + "/" + testName + ".au3") + " /debug" +
				" /testcaseIndex=" + testcaseIndex,
				workingDir);
		
		// Running the test script:
		if (runner.requestAction((short) 0, (short) -1) == 2) {
			// Only a return of 2 from requestAction ends the run here with status 2; any other
			// value goes on to wait for the marker file.
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "script interpretation failed"));

			return new CReturnStatus((short) 2, executionSteps);
		}
		
		// Waiting for the end of the test case execution...
		file = new File(workingDir + "/test_completed.txt");			
		// Completion is detected when the script creates test_completed.txt, not when the process
		// ends. Any result other than 1 within timeout seconds is reported as a timeout with
		// status 2.
		if (CTimeoutListener.waitForFile(file, timeout) != 1) {
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "timeout of " + timeout + " seconds to execute the test case expired"));

			return new CReturnStatus((short) 2, executionSteps);
		}
		// A leftover marker would satisfy the wait of the next test case at once, so it is removed
		// here. A failed delete adds a step at level 6 but doesn't change the returned status.
		if (!file.delete()) {
			executionSteps.add(new CExecutionStep(
					CCalendarUtils.getCurrentTime(),
					(short) 6,
					"Failed to cleanup test_completed.txt"
					));
		}
		
		// Parsing the generated result file:
		return parseResultFile(executionSteps);
	}

	public CReturnStatus postRun(int testId, String testPath, String testName) {
		traceln((short) 3, "postRun testId=" + testId + " testPath=" + testPath + ":" + testName + "...");
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        
        // postRun does no cleanup and always reports success with one step.
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "postRun: succeeded"));

        return new CReturnStatus((short) 1, executionSteps);
	}

	public CReturnStatus terminate() {
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		
		// Nothing is released, so terminate always returns status 1.
		executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));
		return new CReturnStatus((short) 1, executionSteps);
	}
	
    
    // -------------------------------------------------------------------------
    // Private methods.
    // -------------------------------------------------------------------------
    
    private CReturnStatus parseResultFile(Vector<CExecutionStep> executionSteps) {
    	// Depends on workingDir having been set by run in the same test case; log.txt is written
    	// there by the script.
    	File file = new File(workingDir + "/log.txt");
    	boolean isError = false;
    	String message;
    	
    	if ((file == null) || !file.exists()) {
    		traceln((short) 1, "Result file not found!");
			// A missing log ends with status 2, before any files are attached.
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "run: result file not found!"));
    		
    		return new CReturnStatus((short) 2, executionSteps);
        }
		executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "run: result file found"));

        // try-with-resources closes both streams, and the reader decodes with the platform default
        // charset.
        try (FileInputStream fstream = new FileInputStream(file);
        	BufferedReader br = new BufferedReader(new InputStreamReader(fstream))) {
        	// message is not reset for each line, so if extracting the text fails, the previous
        	// line's message would be reused.
        	message = "";
        	
        	String line;
        	while ((line = br.readLine()) != null) {
        		// Trimming removes leading blanks.
        		line = line.trim();
        		// Each trimmed line is also echoed to standard output with a ">" prefix.
        		System.out.println(">" + line);
        		// The tags are checked in the order Success, Failure, Log, so a line with several
        		// tags counts only as the first one. Lines with no tag add no step.
        		if (line.indexOf("[Success]") >= 0) {
        			try {
        				// Drops what comes before the "[Success]" tag, the tag and one space. For
        				// example, "[Success] login ok" gives "login ok". A line that ends with
        				// the tag gives "".
        				message = line.substring(Math.min(line.indexOf("[Success]") + 10, line.length()), line.length());
        			}
        			catch (Exception e) {
        			}
        			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, message));
        		}
        		
        		else if (line.indexOf("[Failure]") >= 0) {
        			try {
        				// "[Failure]" is nine characters, so +10 also skips one space, and
        				// "[Failure] bad password" gives "bad password".
        				message = line.substring(Math.min(line.indexOf("[Failure]") + 10, line.length()), line.length());
        			}
        			catch (Exception e) {
        			}
        			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, message));
        			// One failure line is enough to make the whole test case end with status 2;
        			// later success lines don't reset it.
        			isError = true;
        		}
        		
        		else if (line.indexOf("[Log]") >= 0) {
        			try {
        				// "[Log]" is five characters, so +6 skips the tag and one space, and
        				// "[Log] step 3" gives "step 3", recorded at level 8.
        				message = line.substring(Math.min(line.indexOf("[Log]") + 6, line.length()), line.length());
        			}
        			catch (Exception e) {
        			}
        			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, message));
        		}
        	}
		}
        catch (Exception e) {
			// A read error stops parsing, keeps the steps gathered so far and marks the result as
			// failed, but attachments are still processed below.
			traceln((short) 1, "exception whle parsing the result file: " + e);
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception whle parsing the result file: " + e));
			isError = true;
		}
		 
        // Attaching files:
        File attachmentsDir = new File(attachmentsPath);
        // Every entry in the folder is attached, whatever the outcome, with no filtering by name
        // or type.
        if (attachmentsDir.exists() && attachmentsDir.isDirectory()) {
            String[] fileNames = attachmentsDir.list();
            for (int i = 0 ; i < fileNames.length ; i++) {
                File attachedFile = new File(attachmentsDir, fileNames[i]);
                addTestcaseMessageAttachment(attachedFile);
            }
        }
        
        // Determine the returned status code:
		if (isError)
			return new CReturnStatus((short) 2, executionSteps);
		// Status 1 needs no "[Success]" line at all: an empty log with no failures and no read
		// error still gives 1.
		return new CReturnStatus((short) 1, executionSteps);
    }
        
    
    // -------------------------------------------------------------------------
    // Overriding CLauncher methods related to SUT physical test scanning (below).
    // -------------------------------------------------------------------------
    
    @Override
    public boolean canScanPhysicalTests() {
        // Reports to the caller that this launcher supports scanning the test root for scripts.
        return true;
    }
    
    @Override
    public Vector<CScannedTest> scanPhysicalTests() {
        Vector<CScannedTest> scannedTests = new Vector<CScannedTest>();
        File testRootDir = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
        String testFolderPathRegexp = "^.*$";
        // "\x2e" is a literal dot, so the pattern matches names ending in ".au3"; the folder
        // pattern above matches every folder.
        String testPhysicalNameRegexp = "^.*\\x2eau3$";
        boolean basenameOnly = true;
        String separator = "/";
        String relativePath = "";
        
        // A missing or non-directory test root is traced and gives an empty vector instead of an
        // error.
        if ((testRootDir == null) || !testRootDir.exists() || !testRootDir.isDirectory()) {
            traceln((short) 1, "Test root path does not exist or is not a directory!");
            return scannedTests;
        }
        
        // Recursively scanning test a tests folder for creating test descriptors:
        recursivelyScanFolderForTests(
                scannedTests, testRootDir,
                testFolderPathRegexp, testPhysicalNameRegexp,
                basenameOnly,
                separator, relativePath);
        
        // Holds the descriptors that recursivelyScanFolderForTests added, starting from an empty
        // relative path with "/" as the separator.
        return scannedTests;
    }
}
