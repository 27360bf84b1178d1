/*
 * Runs PHP test scripts through the phpunit executable and turns its console output into execution
 * steps with an overall status of 1 on success or 2 on failure. initialize reads the test root and
 * install path from configuration and builds the interpreter command, so it must complete before
 * run or scanPhysicalTests use those fields. run recreates a trace file under the test root,
 * launches the interpreter on one .php script with its output sent to that file, and attaches the
 * file. parseResultFile then classifies each trace line by prefix or marker into steps, and any
 * failure line turns the status to 2. scanPhysicalTests walks the test root for .php files.
 */
package com.zenrano.xlauncher.phpunit;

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

//=============================================================================================================================================
public class CLauncherImpl extends CLauncher
implements IConstantsResults
{
	/**
	 * Passed to the base constructor as the header for this launcher's trace lines.
	 */
	static final String TRACE_HEADER = "{phpunit       }  ";

	// configuration parameters
	private String testRootPath;
	private String phpUnitInstallPath;
	/**
	 * Quoted path to the phpunit executable under the install path's bin folder, used as the start
	 * of every command line built in run.
	 */
	private String phpUnitInterpreter;
	
	private File workingDir;
	/**
	 * Assigned at the start of each run and read by parseResultFile, which must therefore only be
	 * called after run has set it.
	 */
	File phpUnitTraceFile;
	
	//-------------------------------------------------------------------------------------------------------------------------------------------
	private static final String PHPUNIT_INTERPRETER = "phpunit";	
	//-------------------------------------------------------------------------------------------------------------------------------------------
	public CLauncherImpl()
	{
		super(TRACE_HEADER);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------
	public CReturnStatus initialize(int sutId, String sutName, String sutVersion)
	{
		setSutDetails(sutId, sutName, sutVersion);
		traceln((short) 3, "launcher executing in "+CUtils.getCurrentLocation()+"...");
		printConfiguration();
		
    Vector<CExecutionStep> analysis = new Vector<CExecutionStep>();
    try
    {
  		testRootPath = getStringParamValue("General", "Test root path");
  		phpUnitInstallPath = getStringParamValue("PHPUnit", "PHPUnit install path");
  		// For an install path of /opt/phpunit this gives the quoted form of
  		// /opt/phpunit/bin/phpunit.
  		phpUnitInterpreter = CFileUtils.quoteFilePath(phpUnitInstallPath+"/"+"bin"+"/"+PHPUNIT_INTERPRETER);
    }
		catch (CParamParsingException cppex)
		{
			// A missing parameter yields status 2 with a single step and shows an error dialog
			// asking for a new configuration.
			traceln((short) 1, "parsing error during initialization");
			analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: "+cppex.getMessage()));
			CUtils.showErrorMessage(null, "Error: Outdated configuration", "At least one launcher is requiring some missing configuration parameters.<br/>This may happen when a launcher is updated and needs new or modified parameters.", "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>(and of course select this new configuration)", 0);
			return new CReturnStatus((short) 2, analysis);
		}
		return new CReturnStatus((short) 1,analysis);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------
	public CReturnStatus preRun(int testId, String testRelativePath, String testName, Vector<CTestAttribute> testAttributes, String scriptName)
	{
		// No preparation is needed per test, so this only traces and reports status 1 with no
		// steps.
		traceln((short) 3, "preRun testId="+testId+" testPath="+testRelativePath+" ["+testName+"]...");
		Vector<CExecutionStep> analysis = new Vector<CExecutionStep>();
		return new CReturnStatus((short) 1,analysis);		
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------
	public CReturnStatus run(int testId, String testRelativePath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParameters, String scriptName)
	{
		traceln((short) 3, "run testId="+testId+" testPath="+testRootPath+"/"+testRelativePath+"/"+testName+" testcaseIndex="+testcaseIndex+"...");
		Vector<CExecutionStep> analysis = new Vector<CExecutionStep>();
		short returnCode;
		
		workingDir = new File(testRootPath);
		
		// The same file name is reused by every run, so it is deleted and recreated empty first;
		// otherwise parseResultFile could read the previous test's output.
		phpUnitTraceFile = new File(testRootPath+"/"+"phpunit_traces.txt");
		CFileUtils.deleteAndTouchFile(phpUnitTraceFile);
		
		// execute runner
		CRunner runner = new CRunner("["+testId+"] "+testRelativePath+"."+testName, CFileUtils.getFilePathWithValidSeparator(phpUnitInterpreter+" "+(testRelativePath.length() > 0 ? testRelativePath+"/" : "")+testName+".php"), workingDir); 
		// The command is the interpreter followed by the script path relative to the working
		// directory: relative path unit/math and name demo give "unit/math/demo.php", while an
		// empty relative path gives just "demo.php". A runner return code of 2 is treated as a
		// failed process.
		returnCode = runner.requestAction((short) 0, (short) -2, phpUnitTraceFile);
		addTestcaseMessageAttachment(phpUnitTraceFile);

		// Even when the process failed, the trace is still parsed so its details reach the
		// analysis, but the status stays 2 whatever the parse finds.
		if (returnCode == 2)
		{
			analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "execution process failed"));
			parseResultFile(analysis);
			return new CReturnStatus((short) 2, analysis);
		}

		analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "execution process succeeded"));
		// After a successful process, the parse result alone decides between status 1 and 2.
		return parseResultFile(analysis);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------
	public CReturnStatus postRun(int testId, String testRelativePath, String testName)
	{
		traceln((short) 3, "postRun testId="+testId+" testPath="+testRelativePath+":"+testName+"...");
		Vector<CExecutionStep> analysis = new Vector<CExecutionStep>();
		analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "postRun: succeeded"));
		return new CReturnStatus((short) 1,analysis);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------
	public CReturnStatus terminate()
	{
		Vector<CExecutionStep> analysis = new Vector<CExecutionStep>();
		analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));
		return new CReturnStatus((short) 1,analysis);		
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------
	public boolean canScanPhysicalTests()
	{
		// Returning true tells the caller that scanPhysicalTests can list tests from disk.
		return true;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------
	public Vector<CScannedTest> scanPhysicalTests()
	{
		Vector<CScannedTest> tests = new Vector<CScannedTest>();

		File testRootDir = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
		// A missing or non-directory root yields an empty list rather than an error status.
		if (testRootDir==null || !testRootDir.exists() || !testRootDir.isDirectory())
		{
	    traceln((short) 1, "Test root path does not exist or is not a directory!");
			return tests;
		}
		
		String folderMask = "^.*$";
		// The folder mask accepts every folder, and \x2e is a literal dot, so only names ending in
		// ".php" match.
		String fileMask = "^.*\\x2ephp$";
		recursivelyScanFolderForTests(tests, testRootDir, folderMask, fileMask, true, "/", "");
		return tests;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------
	private CReturnStatus parseResultFile(Vector<CExecutionStep> analysis)
	{
		boolean error;

		if (!phpUnitTraceFile.exists())
		{
	    // Without a trace file there is nothing to parse, so the run is reported as status 2.
	    traceln((short) 1, "Result file not found!");
			analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "run: result file not found!"));
			return new CReturnStatus((short) 2, analysis);
		}
		
		error = false;
		analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "run: result file found"));
		
		// Only a line starting with the current index followed by ")" counts as a numbered
		// failure, so failures are recognised only while their numbering runs 1, 2, 3 without
		// gaps.
		int index = 1;
		try (FileInputStream fis = new FileInputStream(phpUnitTraceFile);
			InputStreamReader isr = new InputStreamReader(fis);
	    BufferedReader br = new BufferedReader(isr))
		{
			String line;
			String message = ""; 
	    while ((line = br.readLine()) != null)
	    {
	    	line = line.trim();
	    	// Every trimmed line is also echoed to standard output.
	    	System.out.println(">"+line);
	    	
	    	// The branches are tried in order and the first match wins, so a line starting with
	    	// "OK " that also contains "[Success]" is recorded as an OK line.
	    	if (line.startsWith("PHPUnit "))
	    	{
					// PHPUnit <version> banner
					analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, line));
	    	} 
	    	else if (line.startsWith("Time: "))
	    	{
					// Time: 371 ms, Memory: 2.25Mb
					analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, line));
	    	} 
	    	else if ( (line.startsWith("There was") && line.endsWith("failure:")) || (line.startsWith("There were") && line.endsWith("failures:")))
	    	{
					// There was 1 failure:
					analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, line));
					// The summary line alone already makes the final status 2, even before any
					// numbered detail is seen.
					error = true;
	    	}
	    	else if (line.startsWith(""+index+")"))
	    	{
					// 1) demo_one_function_poc::testcase [vec1=1,vec2=1,result=10]
					// the failure details follow on the next line
					error = true;
	    		
					// For "1) demo::testcase [vec1=1]" the prefix "1)" has length 2, so the
					// substring starts at 3 and skips "1) ", leaving "demo::testcase [vec1=1]".
					message = line.substring((""+index+")").length()+1,line.length());
	    		
					// The following line is consumed here and appended with no separator, so it is
					// never classified by the branches above.
					line = br.readLine();
					if (line!=null)
					{
						message += line;
					}
					analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, message));
		    	// Advancing the index makes the next expected prefix "2)", and so on.
		    	index++;
	    	} 
	    	else if (line.startsWith("OK "))
	    	{
					// OK (1 test, 1 assertion)
					analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, line));
	    	}
	    	else if (line.startsWith("Tests run"))
	    	{
					// Tests run: 3, Failures: 0
					analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, line));
				}
				else if (line.indexOf("[Success]")>=0)
				{
					// [Success] * Success: truth test succeeded
					try {message = line.substring(Math.min(line.indexOf("[Success]")+10, line.length()),line.length());} catch (Exception e) {}
					// The 10 skipped characters are "[Success] ", from the marker on. A line that
					// ends with the marker gives an empty message.
					analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, message));
				}
				else if (line.indexOf("[Failure]")>=0)
				{
					// [Failure] * Failure at line 42: truth test failed
					try {message = line.substring(Math.min(line.indexOf("[Failure]")+10, line.length()),line.length());} catch (Exception e) {}
					// The same 10-character skip applies to "[Failure] ".
					analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, message));
					// The three marker branches search anywhere in the line, so text before the
					// marker is allowed and dropped from the message.
					error = true;
				}        			    				    	
				else if (line.indexOf("[Log]")>=0)
				{
					// [Log] Log : information message
					try {message = line.substring(Math.min(line.indexOf("[Log]")+6, line.length()),line.length());} catch (Exception e) {}
					// Here 6 characters are skipped for "[Log] ".
					analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, message));
				}
	    } 
		}
		catch (Exception ex)
		{
			// Any read error marks the run as failed, while the steps gathered before the error
			// stay in the analysis.
			traceln((short) 1, "exception while parsing the result file: "+ex);
			analysis.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception while parsing the result file: "+ex));
			error = true;
		}
		// The error flag is set by a failure summary, a numbered failure, a [Failure] marker or an
		// exception, and nothing clears it; an empty trace file therefore yields status 1.
		if (error)
		{
			return new CReturnStatus((short) 2, analysis);
		}
		return new CReturnStatus((short) 1, analysis);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------
}
//=============================================================================================================================================
