package com.zenrano.xlauncher.generic_version_control;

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

	// constants
	final static String TRACE_HEADER = "{generic_version_control}  ";

	// members
	private String testRootPath;
	private boolean synchronous;		// the executable returns the result itself => synchronous case
	private int timeout = 600;	// in seconds, time to wait for test_completed.txt in the asynchronous case
	private File workingDir;	// working directory used to invoke the scripts

	public CLauncherImpl() {
		super(TRACE_HEADER);
	}

	//===========================================================================// Launcher
	/**
	 * Initialization of the launcher.
	 * Among other things this will parse the relevant parameters needed for an execution.
	 *
	 * @param sutId			SUT id
	 * @param sutName			SUT name
	 * @param sutVersion		SUT version
	 * @return					execution status
	 */
	public CReturnStatus initialize(int sutId, String sutName, String sutVersion)
	{
		// fill the basic members
		setSutDetails(sutId, sutName, sutVersion);

		// trace
		traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");
		printConfiguration();

		// fill the steps structure to be returned
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();

		// decode the configuration
		try {
			// General parameters
			testRootPath = getStringParamValue("General", "Test root path");

			// synchronous or asynchronous executable
			synchronous = getBooleanParamValue("General", "Synchronous executable");
			timeout = getIntegerParamValue("General", "Asynchronous timeout (in seconds)");
		} catch(CParamParsingException paramE) {
			// trace
			traceln((short) 1, "parsing error during initialization");
			// fill return status
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: " + paramE.getMessage()));
			// error message shown in front of configuration panel
			CUtils.showErrorMessage(
				null,
				"Error: Outdated configuration",
				"At least one launcher is requiring some missing configuration parameters.<br/>This may happen when a launcher is updated and needs new or modified parameters.",
				"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>(and of course select this new configuration)",
				0);
			return new CReturnStatus((short) 2, steps);
		}

		return new CReturnStatus((short) 1, steps);
	}

	//---------------------------------------------------------------------------// Launcher
	public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String testDir)
	{
		// trace
		traceln((short) 3, "preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");

		// fill the steps structure to be returned
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		
		//vcs load start
		try
		{
			vcsLoad(testId,testPath, testName,testAttributes,testDir,steps);
		}
		catch(Exception e)
		{
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception while retrieving files from the versioning system"));			
			return new CReturnStatus((short) 2, steps);
		}
		
		return new CReturnStatus((short) 1, steps);

	}



	//---------------------------------------------------------------------------// Launcher
	public CReturnStatus run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParams, String userRequest)
	{
	// trace
		traceln((short) 3, "run testId=" + testId + " testPath=" + testRootPath + "/" + testPath + "/" + testName + " testcaseIndex=" + testcaseIndex + "...");

		// fill the steps structure to be returned
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();

		// compute internal variables
		String fullTestPath = testRootPath + (testPath.length() > 0 ? "/" + testPath : "") + "/";
		workingDir = new File(fullTestPath);

		//parameter names/values
	
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < testcaseParams.size(); i++) 
		{	
		
			CTestcaseParam parameter = testcaseParams.get(i);

			String field_name = parameter.getName();
	        String field_value = parameter.getStringValue();
	        sb.append(CCommandLine.quoteArgument("/" + field_name + "=" + field_value) + " ");
			
		}
		
		// pass test case index and parameters as arguments to the test script
		CRunner runner = new CRunner("[" + testId + "] " + testPath + ":" + testName + "." + testcaseIndex,
									CFileUtils.quoteFilePath(testRootPath + (testPath.length() > 0 ? "/" + testPath : "") + "/" + testName + ".bat") + " /debug /testcaseIndex=" + testcaseIndex + " "+ sb,
									workingDir);

		if(synchronous) {
			// RUN TEST IN SYNCHRONOUS MODE:
			// run the test case and wait the end, then parse the result file
			if(runner.requestAction((short) 0, (short) -2) == 2) {
				// runner failure
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "execution failed"));
				// parse the result file
				parseResultFile(steps);
				// return failure ever
				return new CReturnStatus((short) 2, steps);
			}
			// runner success
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "execution succeeded"));
			// parse the result file, whose status is returned
			return parseResultFile(steps);
		}
		else {
			// RUN TEST IN ASYNCHRONOUS MODE:
			// run the test case and wait the termination file instead of waiting the end of the executable
			if(runner.requestAction((short) 0, (short) -1) == 2) {
				// runner failure
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "execution failed"));
				// return failure ever
				return new CReturnStatus((short) 2, steps);
			}

			// the "termination file" generated by the test script, indicating that the test is over
			File completedFile = new File(workingDir  + "/test_completed.txt");

			// wait for the end of test case execution or timeout
			if(CTimeoutListener.waitForFile(completedFile, timeout) != 1) {
				// timeout | connection error
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "timeout of " + timeout + " seconds to execute the test case expired"));
				// return failure ever
				return new CReturnStatus((short) 2, steps);
			}

			// cleanup the termination file
			if(!completedFile.delete())
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6, "Failed to cleanup test_completed.txt"));
			
			return parseResultFile(steps);			
		}

	}

	//---------------------------------------------------------------------------// Launcher
	public CReturnStatus postRun(int testId, String testPath, String testName) {
		// trace
		traceln((short) 3, "postRun testId=" + testId + " testPath=" + testPath + ":" + testName + "...");
		
		// fill the steps structure to be returned
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "postRun: succeeded"));
		return new CReturnStatus((short) 1, steps);
	}

	//---------------------------------------------------------------------------// Launcher
	public CReturnStatus terminate() {
		// prepare the returned steps structure
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));
		return new CReturnStatus((short) 1, steps);
	}

	//---------------------------------------------------------------------------// Launcher
	public boolean canScanPhysicalTests() {
		return true;
	}

	//---------------------------------------------------------------------------// Launcher
	public Vector<CScannedTest> scanPhysicalTests() {
		Vector<CScannedTest> tests = new Vector<CScannedTest>();
		File rootFolder = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
		if(rootFolder != null && rootFolder.exists() && rootFolder.isDirectory()) {
			// any folder, any .bat file
			recursivelyScanFolderForTests(tests, rootFolder, "^.*$", "^.*\\x2ebat$", true, "/", "");
			return tests;
		}
		traceln((short) 1, "Test root path does not exist or is not a directory!");
		return tests;
	}

	//===========================================================================// Local
	//---------------------------------------------------------------------------// Local (Result)

	/**
	 * Analyse the result of a test case when it's over and extract it into a return structure.
	 * Notice all steps have to be individually created
	 * @param steps	Steps structure that is going to be filled
	 * @return		Resulting status
	 */
	private CReturnStatus parseResultFile(Vector<CExecutionStep> steps)
	{
		File logFile = new File(workingDir + "/log.txt");
		if(!logFile.exists()) {
			// trace
			traceln((short) 1, "Result file not found!");
			// prepare the return step structure
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "run: result file not found!"));
			return new CReturnStatus((short) 2, steps);
		}

		// add two debug steps, just for fun
		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "log file exists"));
		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "run: result file found"));

		// add the log file as an attachment to the 'Result details' page
		addTestcaseMessageAttachment(logFile);

		// variables before detailed file analysis
		String line = "";
		String message = "";
		boolean oneOrMoreErrors = false;

		// result file analysis
		try (FileInputStream fstream = new FileInputStream(logFile);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fstream))) {

			// Parse the log file for pass / fail results
			// The parser uses what the test.bat executable (test script) has generated inside the log.txt file
			while ((line = bufferedReader.readLine()) != null) {

				// remove trailing/leading spaces
				line = line.trim();

				System.out.println(">"+line);

				// the message is expected to follow the tag and a separator
				if(line.indexOf("[Success]") >= 0) {
					try {
						message = line.substring(Math.min(line.indexOf("[Success]") + 10, line.length()),line.length());
					}
					catch(Exception subStringE) {
						// may happen - bad line
					}
					steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, message));
				}
				else if(line.indexOf("[Failure]") >= 0) {
					try {
						message = line.substring(Math.min(line.indexOf("[Failure]") + 10, line.length()),line.length());
					}
					catch(Exception subStringE) {
						// may happen - bad line
					}
					steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, message));
					oneOrMoreErrors = true;
				}
				else if(line.indexOf("[Log]") >= 0) {
					try {
						// retrieve everything after [log]
						message = line.substring(Math.min(line.indexOf("[Log]") + 6, line.length()),line.length());
					}
					catch(Exception subStringE) {
						// may happen - bad line
					}
					steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, message));
				}
			}
		} catch (Exception e) {
			traceln((short) 1, "exception while parsing the result file: " + e);
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception whle parsing the result file: " + e));
			oneOrMoreErrors = true;
		}

		// return gloabl result status, one error => global verdict is failed
		if(oneOrMoreErrors) return new CReturnStatus((short) 2, steps);
		else return new CReturnStatus((short) 1, steps);
	}




//vcs load portion

	private void vcsLoad(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String testDir, Vector<CExecutionStep> steps) throws Exception
	{
		boolean vcsRepositoryPathPresent=false;
		boolean vcsRepositoryNamePresent=false;
		boolean vcsFilesFilterPresent =false;
		boolean vcsScriptLoaderPresent=false;
		boolean vcsUserNamePresent=false;
		boolean vcsPassWordPresent=false;
		String vcsRepositoryPath="";
		String vcsRepositoryName="";
		String vcsUserName="";
		String vcsPassword="";
		String vcsFilesFilter="";
		String vcsScriptLoaders="";
		String vcsFullRepositoryPath="";

		traceln((short) 3, "vcsload start");

		for(int i = 0; i < testAttributes.size(); i++)
		{
			CTestAttribute param = testAttributes.get(i);
			String attributeName =  param.getName();

			traceln((short) 3, "In for loop :"+ attributeName);


			if(attributeName.equals("com.zenrano.vcs.repository.path") )
			{
				vcsRepositoryPath = param.getValue().toString();
				if(vcsRepositoryPath != null && !vcsRepositoryPath.isEmpty())
				{  
					traceln((short) 3, "Value for " + attributeName + " is " + vcsRepositoryPath);
					vcsRepositoryPathPresent=true;
				}
			}
			else if(attributeName.equals("com.zenrano.vcs.repository.name") )
			{
				vcsRepositoryName = param.getValue().toString();
				if(vcsRepositoryName != null && !vcsRepositoryName.isEmpty())
				{  
					traceln((short) 3, "Value for " + attributeName + " is " + vcsRepositoryName);
					vcsRepositoryNamePresent=true;
				}
			} 
			else if(attributeName.equals("com.zenrano.vcs.username") )
			{
				vcsUserName = param.getValue().toString();
				if(vcsUserName != null && !vcsUserName.isEmpty())
				{  
					traceln((short) 3, "Value for " + attributeName + " is " + vcsUserName);
					vcsUserNamePresent=true;
				}
			} 

			else if(attributeName.equals("com.zenrano.vcs.password") )
			{
				vcsPassword = param.getValue().toString();
				if(vcsPassword != null && !vcsPassword.isEmpty())
				{  
					traceln((short) 3, "Value for " + attributeName + " is set");
					vcsPassWordPresent=true;
				}
			} 


			else if(attributeName.equals("com.zenrano.vcs.files_filter") )
			{
				vcsFilesFilter = param.getValue().toString();
				if(vcsFilesFilter != null && !vcsFilesFilter.isEmpty())
				{  
					traceln((short) 3, "Value for " + attributeName + " is " + vcsFilesFilter);
					vcsFilesFilterPresent=true;
				}
			} 


			else if(attributeName.equals("com.zenrano.vcs.script_loader") )
			{
				vcsScriptLoaders = param.getValue().toString();
				if(vcsScriptLoaders != null && !vcsScriptLoaders.isEmpty())
				{  
					traceln((short) 3, "Value for " + attributeName + " is " + vcsScriptLoaders);
					vcsScriptLoaderPresent=true;
				}
			} 

		}

		//check if we have all parameters
		if(vcsRepositoryPathPresent && vcsFilesFilterPresent && vcsRepositoryNamePresent && vcsScriptLoaderPresent)
		{
			traceln((short) 3, "VCS got all mandatory parameters");

			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "VCS upload we got the needed parameters "));


			String currentLocation = CUtils.getCurrentLocation();
			String scriptName= CUtils.getBatchName(vcsScriptLoaders);
			traceln((short) 3,"VCS  script loader got current location"+currentLocation);



			//call the vcs load script
			if(scriptName != null && !scriptName.isEmpty())
			{
				String scriptFullPath = currentLocation+"/"+scriptName;
				traceln((short) 3,"Using VCS loader " + scriptFullPath );

				String scriptParentFolderPath = System.getProperty("java.io.tmpdir");

				//set cwd						
				workingDir = new File(scriptParentFolderPath);

				traceln((short) 3,"scriptParentFolderPath " + scriptParentFolderPath);
				// pass repository path, repository name, files filter and test script folder as arguments to the vcs load script
				
				//credentials are only passed when a user name is given
				
				if(vcsUserNamePresent)
				{
						CRunner runner = new CRunner("Test Loader from remote repository (GIT, SVN, SMB, ...)",
								CFileUtils.quoteFilePath(scriptFullPath) +  " "+CCommandLine.quoteArgument(vcsRepositoryPath)+ " "+ CCommandLine.quoteArgument(vcsRepositoryName) +" "+ CCommandLine.quoteArgument(vcsFilesFilter)+ " "+CCommandLine.quoteArgument(testRootPath + (testPath.length() > 0 ? "/" + testPath : ""))+  " "+ CCommandLine.quoteArgument(vcsUserName)+" "+ CCommandLine.quoteArgument(vcsPassword),                                     					                                      
								workingDir);
	
	
						traceln((short) 3,"Running Crunner ");
	
	
						if (runner.requestAction((short) 0, (short) -2) == 2)
						{
							traceln((short) 3,"result failure ");
							steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "VCS upload failed"));
							throw new Exception("VCS upload failed");
						}
						else
						{
							traceln((short) 3,"result success ");
							steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "vcs upload succeeded"));
							return;
						}
				}
				
				//we don't use credetails
				else 
					
				{
					CRunner runner = new CRunner("Test Loader from remote repository (GIT, SVN, SMB, ...)",
							CFileUtils.quoteFilePath(scriptFullPath) +  " "+CCommandLine.quoteArgument(vcsRepositoryPath)+ " "+ CCommandLine.quoteArgument(vcsRepositoryName) +" "+ CCommandLine.quoteArgument(vcsFilesFilter)+ " "+CCommandLine.quoteArgument(testRootPath + (testPath.length() > 0 ? "/" + testPath : "")),                                     					                                      
							workingDir);


					traceln((short) 3,"Running Crunner ");


					if (runner.requestAction((short) 0, (short) -2) == 2)
					{
						traceln((short) 3,"result failure ");
						steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "VCS upload failed"));
						throw new Exception("VCS upload failed");
					}
					else
					{
						traceln((short) 3,"result success ");
						steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "vcs upload succeeded"));
						return;
					}
					
					
					
				}

			}
			else
			{
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "VCS upload no local script available "));
				throw new Exception("VCS upload no local script available");

			}    


		}
		else
		{
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "VCS upload - not having all parameters "));
			throw new Exception("VCS upload - not having all parameters");

		}    


	}
}
