/*
 * Runs model-based tests on a remote server over HTTP as a launcher. initialize reads the
 * connection and execution settings into fields. run builds a query-string URL for a synchronous
 * exec request, reads the whole reply, attaches it to the testcase and turns its JSON stats into
 * execution steps and a status through parseStats. postRun sends a close request for the same
 * model file. Only initialize sets the fields, so it must succeed before run or postRun; otherwise
 * run fails with status 2 through its catch.
 */
package com.zenrano.xlauncher.testoptimal;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CFileWriter;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CLauncherImpl extends CLauncher implements IConstantsResults
{
	final static	String	TRACE_HEADER	= "{TestOptimal   }  ";
	/**
	 * postRun treats a close reply as successful only when it contains this exact text, so the
	 * same JSON with different spacing counts as an error.
	 */
	final static	String	SUCCESS_RESP	= "{\"alertMessage\":\"ok\"}";
	
	/**
	 * initialize appends '/' when it is missing, so run and postRun can append "MbtSvr/..."
	 * directly without checking.
	 */
	private			String	testOptimalServerUrl;
	/**
	 * run and postRun leave out the userid and password parameters when these are null.
	 */
	private			String	username;
	private			String	password;
	/**
	 * Sent to the server as the mbtMode parameter, and left out when null.
	 */
	private			String	sequencer;
	/**
	 * Always sent: String.valueOf turns a null browser into the text "null" before encoding.
	 */
	private			String	browser;
	
	public CLauncherImpl()
	{
		super(TRACE_HEADER);
	}
	
	/**
	 * Reads all five parameters in order. Fields read before a failing parameter keep their new
	 * values. A CParamParsingException shows a dialog and returns status 2 with one step carrying
	 * the exception message.
	 */
	public CReturnStatus initialize(int sutId, String sutName, String sutVersion)
	{
		setSutDetails(sutId, sutName, sutVersion);
		traceln((short) 3, "launcher executing in "+CUtils.getCurrentLocation()+"...");

		printConfiguration();
		try
		{
			testOptimalServerUrl=getStringParamValue("Connection", "TestOptimal Server URL");
			username=getStringParamValue("Connection", "User (opt.)");
			password=getStringParamValue("Connection", "Password (opt.)");
			sequencer=getStringParamValue("Execution", "Sequencer");
			browser=getStringParamValue("Execution", "Browser");
			// make sure that the URL ends with '/'
			if (testOptimalServerUrl.endsWith("/")==false)
				testOptimalServerUrl=testOptimalServerUrl+"/";
		}
		catch(CParamParsingException ex)
		{
			traceln((short) 1, "parsing error during initialization");
			Vector<CExecutionStep> executionSteps=new Vector<CExecutionStep>();
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, ex.getMessage()));
			CUtils.showErrorMessage
			(
				null, 
				"Error: Outdated configuration", 
				"At least one launcher is requiring some missing configuration parameters.<br/>"
				+"This may happen when a launcher is updated and needs new or modified parameters.",
				"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>"
				+"(and of course select this new configuration)",
				0
			);
			return new CReturnStatus((short) 2, executionSteps);
		}
		
		return new CReturnStatus((short) 1);
	}
	
	/**
	 * Only traces the call; every test gets status 1 here.
	 */
	public CReturnStatus preRun(int testId, String testPath, String testLabel, Vector<CTestAttribute> testcaseAttributes, String loggingLevel)
	{
		traceln((short) 3, "preRun testId="+testId+" testPath="+testPath+" ["+testLabel+"]...");
		
		//nothing to do
		
		return new CReturnStatus((short) 1);
	}


	
	/**
	 * Maps the test label to the server's mbtFile and the testcase label to mCase. Everything the
	 * server returns is recorded as steps before parsing, so the raw reply survives even when
	 * parsing fails.
	 */
	public CReturnStatus run(int testId, String testPath, String testLabel, int testcaseId, int testcaseIndex, String testcaseLabel, Vector<CTestcaseParam> testcaseParams, String loggingLevel)
	{
		traceln((short) 3, "run testId="+testId+" testPath="+testPath+"/"+testLabel+" testcaseIndex="+testcaseIndex+"...");
		String		mbtFile=testLabel;
		String		mCase=testcaseLabel;
		// Current time in milliseconds as a decimal string, giving each run its own stats label.
		String		statDesc=""+CCalendarUtils.getCurrentTimeMillis();
		Vector<CExecutionStep> executionSteps=new Vector<CExecutionStep>();
		
		try
		{
			// If initialize never set the URL, this constructor throws NullPointerException, which
			// the catch below turns into status 2.
			StringBuffer urlBuffer=new StringBuffer(testOptimalServerUrl);

			urlBuffer.append("MbtSvr/app=websvc");
			urlBuffer.append("&action=exec");
			if (username==null) urlBuffer.append(""); else urlBuffer.append("&userid="+encodeParam(username));
			if (password==null) urlBuffer.append(""); else urlBuffer.append("&password="+encodeParam(password));
			// Values are form-encoded, so a label such as "my model" is sent as "my+model".
			if (mbtFile==null) urlBuffer.append(""); else urlBuffer.append("&mbtFile="+encodeParam(mbtFile));
			if (mCase==null) urlBuffer.append(""); else urlBuffer.append("&mCase="+encodeParam(mCase));
			urlBuffer.append("&statDesc="+encodeParam(statDesc));
			urlBuffer.append("&browser="+encodeParam(String.valueOf(browser)));
			if (sequencer==null) urlBuffer.append(""); else urlBuffer.append("&mbtMode="+encodeParam(sequencer));
			// With async=false the request asks for synchronous execution, so the reply read next
			// is expected to hold the stats that parseStats reads.
			urlBuffer.append("&async=false");
			String response=readUrl(urlBuffer.toString());

			if (response==null)
			{
				traceln((short) 1, "Invalid response");
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Execution command received a NULL response"));
				return new CReturnStatus((short) 2, executionSteps);
			}
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "Stats retrieved successfully"));
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, response));

			// The reply is also written to a temporary file and attached to the testcase; this
			// method does not delete the file.
			File	tmpFile=CFileUtils.createTmpRandomFile("xstudio_testoptimal_");
			CFileWriter.write(tmpFile, response);
			addTestcaseMessageAttachment(tmpFile);

			
			// parse the stats
			// parseStats returns status 2 with the steps collected so far when the stats cannot be
			// parsed.
			return parseStats(response, executionSteps);
		}
		catch (Exception e)
		{
			// Any failure ends here with status 2: connection errors, HTTP error responses that
			// openConnection().getInputStream() raises as IOException, or failures writing the
			// attachment.
			String errorMsg="Error while executing the test: "+e.getMessage();
			traceln((short) 1, errorMsg);
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, errorMsg));
			return new CReturnStatus((short) 2, executionSteps);
		}
	}

	/**
	 * Closes the model session for the test label. The status is always 1, even when the close
	 * fails; failures appear only as status-2 steps.
	 */
	public CReturnStatus postRun(int testId, String testPath, String testLabel)
	{
		traceln((short) 3, "postRun testId="+testId+" testPath="+testPath+" ["+testLabel+"]...");

		String		mbtFile=testLabel;
		Vector<CExecutionStep> executionSteps=new Vector<CExecutionStep>();

		try
		{
			StringBuffer urlBuffer=new StringBuffer(testOptimalServerUrl);

			// Uses app=client instead of run's app=websvc, with the same credentials and mbtFile
			// values.
			urlBuffer.append("MbtSvr/app=client");
			urlBuffer.append("&action=close");
			if (username==null) urlBuffer.append(""); else urlBuffer.append("&userid="+encodeParam(username));
			if (password==null) urlBuffer.append(""); else urlBuffer.append("&password="+encodeParam(password));
			if (mbtFile==null) urlBuffer.append(""); else urlBuffer.append("&mbtFile="+encodeParam(mbtFile));
			String response=readUrl(urlBuffer.toString());

/* if CLOSE successful, the result should be {"alertMessage":"ok"} otherwise some error message */
			if (response==null || response.contains(SUCCESS_RESP)==false)
			{	
				String	errorMsg="Error CLOSING model execution: "+(response==null?"NULL":response);
				traceln((short) 1, errorMsg);
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, errorMsg));
				
			}
			
			// parse the stats : don't care...
		}
		catch (Exception e)
		{
			String errorMsg="Error while cleaning up the test: "+e.getMessage();
			traceln((short) 1, errorMsg);
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, errorMsg));
		}
		
		return new CReturnStatus((short) 1, executionSteps);
	}

	public CReturnStatus terminate()
	{
		return new CReturnStatus((short) 1);
	}

	/**
	 * Physical test scanning is not supported; scanPhysicalTests accordingly returns an empty
	 * vector.
	 */
	public boolean canScanPhysicalTests()
	{
		return false;
	}
	public Vector<CScannedTest> scanPhysicalTests() { return new Vector<CScannedTest>(); }

	//**************************************************
	// private methods
	//**************************************************
	// Call the server, and gets response
	private String readUrl(String urlString) throws Exception
	{
		// never log the password in clear text
		traceln((short) 3, "send request: "+urlString.replaceAll("password=[^&]*", "password=***"));
		// The reply is decoded with the platform default charset, since InputStreamReader is built
		// without one.
		InputStream is = new URL(urlString).openConnection().getInputStream();

	    String line = "";
	    StringBuffer response=new StringBuffer();
	    // try-with-resources closes the reader and with it the connection's input stream, even
	    // when reading throws.
	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(is)))
	    {
	        while ((line = reader.readLine()) != null)
	        {
	        	// Each line is re-terminated with "\n", so CRLF endings become LF and the result
	        	// always ends with a newline when the reply is not empty.
	        	response.append(line).append("\n");
	        }
	    }
		// The full reply is traced unmasked; only the request URL has its password hidden.
		traceln((short) 3, "response: "+response.toString());
		return response.toString();
	}	

	// Encodes a value for use in a query string
	private static String encodeParam(String value) throws UnsupportedEncodingException
	{
		// UTF-8 is a charset every Java platform must support, so the declared exception does not
		// occur in practice for this name.
		return URLEncoder.encode(value, "UTF-8");
	}
	
	/**
	 * Parses the returned stats to gather information about the test that was run.
	 * Each piece of information is added as a CExecutionStep to the given list.
	 * @param stats
	 * @param executionSteps
	 * @return the return status with the execution steps, status 2 if the stats couldn't be parsed
	 */
	private CReturnStatus parseStats(String stats, Vector<CExecutionStep> executionSteps)
	{
		// Starts at 1 and drops to 2 as soon as any testcase or step status is not "passed". It
		// never goes back to 1, so one failing step among many still yields 2.
		int status=1;
		try
		{
    		// Text that is not a JSON object makes this constructor throw, which leads to the
    		// catch and status 2.
    		JSONObject myObject = new JSONObject(stats);
			// With org.json, a missing key throws instead of returning null. A response without
			// "modelExec" or "tcList" therefore ends in the catch below and yields status 2.
			JSONObject modelExec=myObject.getJSONObject("modelExec");
			if (modelExec!=null)
			{
				// Each modelExec field except urlReport is required. A missing field, or an execID
				// that is not an integer, throws partway through, so only the steps added before
				// it remain.
				System.err.println("execId     = "+modelExec.getInt("execID")); 
				System.err.println("browser    = "+modelExec.getString("browser")); 
				System.err.println("plugins    = "+modelExec.getString("plugins")); 
				System.err.println("startTime  = "+modelExec.getString("startTime")); 
				System.err.println("endTime    = "+modelExec.getString("endTime")); 
				System.err.println("elapseTime = "+modelExec.getString("elapseTime"));
				// urlReport is optional. When it is missing, the report step reads "report =
				// [a][/a]".
				String urlReport="";
				try
				{
					urlReport=modelExec.getString("urlReport");
				}
				catch(Exception e){}
				System.err.println("urlReport  = "+urlReport);
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "execId = "+modelExec.getInt("execID")));
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "browser = "+modelExec.getString("browser")));
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "plugins = "+modelExec.getString("plugins")));
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "startTime = "+modelExec.getString("startTime")));
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "endTime = "+modelExec.getString("endTime")));
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "elapseTime = "+modelExec.getString("elapseTime")));
				// The report URL is wrapped in [a]...[/a] markers inside the step text.
				String	formattedString="report = [a]"+urlReport+"[/a]";
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, formattedString));
			}
			JSONArray tcList=myObject.getJSONArray("tcList");
			
			if (tcList==null)
			{
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "No test found!"));
				return new CReturnStatus((short) 0, executionSteps);
			}
			for (int i=0; i<tcList.length(); i++)
			{
				// An element that is not a JSON object throws ClassCastException, which also ends
				// in the catch and returns status 2.
				JSONObject tcObject=(JSONObject) tcList.get(i);
				if (tcObject==null)
				{
					executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "No test found!"));
					return new CReturnStatus((short) 0, executionSteps);
				}
				
				// Compared case-insensitively, so "PASSED" counts as passed, while values such as
				// "failed" or "skipped" set status 2.
				if (tcObject.getString("tcStatus").equalsIgnoreCase("passed")==false)
					status=2;
				System.err.println("   ---------------------"); 
				System.err.println("   tcId     = "+tcObject.getString("tcID")); 
				System.err.println("   tcStatus = "+tcObject.getString("tcStatus"));
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "tc["+tcObject.getString("tcID")+"]: "+tcObject.getString("tcStatus")));
				// The key is case-sensitive ("StepList"). A testcase without it throws, which ends
				// in the catch with status 2 and keeps the steps already added.
				JSONArray stepList=tcObject.getJSONArray("StepList");
				if (stepList!=null)
				{
					for (int j=0; j<stepList.length(); j++)
					{
						JSONObject stepObject=(JSONObject) stepList.get(j);
						if (stepObject!=null)
						{
							// Uses the same pass rule as testcases, so a failing step fails the
							// run even when its testcase reports passed.
							if (stepObject.getString("status").equalsIgnoreCase("passed")==false)
								status=2;
							System.err.println("      ---------------------"); 
							System.err.println("      stepState  = "+stepObject.getString("state")); 
							System.err.println("      stepStatus = "+stepObject.getString("status"));
							// Step lines take the form "- step[<state>]: <status>" and follow
							// their "tc[<id>]: <status>" line.
							executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "- step["+stepObject.getString("state")+"]: "+stepObject.getString("status")));
						}
						else
						{
							executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "No step found!"));
						}
					}
				}
				else
				{
					executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "No step found!"));
				}
			}
		}
		catch (Exception e)
		{
			traceln((short) 1, "couldn't parse the stats: "+e);
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "couldn't parse the stats: "+e));
			return new CReturnStatus((short) 2, executionSteps);
		}
		
		// Example: testcases "passed" and "FAILED" give status 2; a single passed testcase whose
		// steps all passed gives 1.
		return new CReturnStatus((short) status, executionSteps);
	}
	
	/**
	 * Exercises parseStats on a stored sample reply and prints the result. This needs no server or
	 * configuration, because parseStats reads no fields.
	 */
	public static void main(String args[])
	{
		CLauncherImpl	tmp=new CLauncherImpl();
		System.err.println("========================================================");
		CReturnStatus returnStatus=tmp.parseStats(CFileUtils.FileToString(new File("Y:/XStudio/src/com/zenrano/xlauncher/testoptimal/sample/sample_stats2.txt")), new Vector<CExecutionStep>());
		System.err.println(returnStatus);
		System.err.println("========================================================");
		
	}
	
}
