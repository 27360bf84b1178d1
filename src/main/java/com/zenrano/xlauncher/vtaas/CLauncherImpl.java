/*
 * Runs one testcase on a remote VTaaS service through its REST API and turns the outcome into
 * execution steps for the host agent. initialize reads the REST connection and target settings and
 * builds the shared restBackend, so it must succeed before run is called; terminate drops that
 * backend again. run turns the testcase's step XML into a JSON scenario and posts it. It then
 * polls the run status about once a second until the run leaves the running state, downloads the
 * run's video and attaches it. preRun, postRun and test scanning do no remote work.
 */
package com.zenrano.xlauncher.vtaas;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CLauncherImpl extends CLauncher implements IConstantsResults {

	static final String TRACE_HEADER = "{vtaas         }  ";
	
	/**
	 * Filled by initialize from the "REST Connection" and "Target" configuration categories;
	 * targetBaseUrl becomes the "url" field of every scenario posted by run.
	 */
	private String restBaseUrl;
	private String restApiKey;
	private String targetBaseUrl;
	
	/**
	 * Null until initialize succeeds and again after terminate; run uses it without a check, so
	 * run must follow a successful initialize.
	 */
	private CLauncherRestBackend restBackend;
	
	public CLauncherImpl() {
		
		super(TRACE_HEADER);
	}
	 
	@Override
	public CReturnStatus initialize(int cpi_SutId, String cps_SutName, String cps_SutVersion) {
		
		this.setSutDetails(cpi_SutId, cps_SutName, cps_SutVersion);
		
		System.out.println("- - - - - - - - - - - - - - - - - - - - - - - - ");
		System.out.println("- - - - - - - - - - - V1 - - - - - - - - - - -  ");
		System.out.println("- - - - - - - - - - - - - - - - - - - - - - - - ");
		traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");
		printConfiguration();

		Vector<CExecutionStep> vectExecutionSteps = new Vector<CExecutionStep>();
		
		// All three lookups sit in one try, so a single missing parameter aborts initialize with
		// one error step and the configuration dialog, and restBackend is left unset.
		try {
			
			// -------------------------
			// get VTaaS REST connection
			restBaseUrl = this.getStringParamValue("REST Connection", "Base URL");
			restApiKey = this.getStringParamValue("REST Connection", "API Key");
			targetBaseUrl = this.getStringParamValue("Target", "Base URL");
			
		} catch (CParamParsingException e1) {
			traceln((short) 1, "parsing error during initialization");
			vectExecutionSteps.add(
				new CExecutionStep(
					CCalendarUtils.getCurrentTime(),
					(short) 2,
					"Exception during initialize: " + e1.getMessage() 
				)
			);
			CUtils.showErrorMessage(
				null,
				"Error: Outdated configuration",
				"At least one launcher is requiring some missing configuration parameters.<br/>" +
				"This may happen when a launcher is updated and needs new or modified parameters.",
				"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>" +
				"(and of course select this new configuration)",
				0
			);				
			return new CReturnStatus((short) 2, vectExecutionSteps);			
		}
		
		// The connection manager decides HTTPS or HTTP from restBaseUrl once, here, and for HTTPS
		// it also changes the JVM-wide HTTPS defaults.
		CLauncherRestConnectionManager connectionManager = new CLauncherRestConnectionManager(restBaseUrl, restApiKey);
		restBackend = new CLauncherRestBackend(connectionManager);
		
		return new CReturnStatus((short) 1, vectExecutionSteps);
	}

	@Override
	public CReturnStatus preRun(int cpi_TestId, String cps_TestPath, String cps_TestName, Vector<CTestAttribute> cv_TestAttributes, String cps_ExtraInfo) {

		// Nothing is prepared remotely before a test, so this only traces and reports success.
		traceln((short) 3, "preRun testId=" + cpi_TestId + " testPath=" + cps_TestPath + " [" + cps_TestName + "]...");
		return new CReturnStatus((short) 1);
	}
	
	@Override
	public CReturnStatus run(
		int cpi_TestId, String cps_TestPath, String cps_TestName,
		int cpi_TestcaseId, int cpi_TestcaseIndex, String cps_TestcaseName, Vector<CTestcaseParam> cv_TestcaseParams, String cps_ExtraInfo
		) {
		
		traceln((short) 3, "run testId=" + cpi_TestId + " testPath=" + cps_TestPath + "/" + cps_TestName + " testcaseIndex=" + cpi_TestcaseIndex + "...");

		Vector<CExecutionStep> vectExecutionSteps = new Vector<CExecutionStep>();
		
		// -------------------------------------------------------------------------------------
		// we need first to start testcase execution
		StringBuffer sbJson = new StringBuffer();
		// The scenario JSON is built by hand; the testcase name and every action and expected
		// result go through escapeJsonValue. Two steps A (checks c1, c2) and B (no checks) give
		// actions [{"action":"A","expectedResult":"c1, c2"},{"action":"B","expectedResult":""}].
		sbJson.append("{");
		sbJson.append("\"description\": \"toto a faim\",");
		sbJson.append("\"url\": \"" + targetBaseUrl + "\",");
		sbJson.append("\"scenario\": {");
		sbJson.append("\"name\": \"" + CTextUtils.escapeJsonValue(cps_TestcaseName) + "\","); 
		sbJson.append("\"actions\": [");	
		
		// The step XML is looked up by testcase id in the map held by the CLauncher base class and
		// cast to String.
		String testcaseStepsXml = (String) getTestcaseStepsLinkedHashMap().get(cpi_TestcaseId);
		traceln((short) 3, "xmlContent = " + testcaseStepsXml);
		Document myDocument = CXmlDocumentFactory.createXMLDoc(testcaseStepsXml);	
		
		// The absolute XPath selects every step object anywhere in the document, in document
		// order, which becomes the order of the actions.
		NodeList nodeListSteps = CXmlDocumentFactory.getNodeObjListFromXPath(myDocument, "//object[@type='step']");
		for (int i = 0; i < nodeListSteps.getLength(); i++) {
			sbJson.append("{");
			
	        Node nodeStep = nodeListSteps.item(i);
	        // The description attribute is unescaped from its XML attribute form and trimmed, then
	        // JSON-escaped as it is appended.
	        String action = CTextUtils.unescapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(nodeStep, "@description")).trim();
	        sbJson.append("\"action\": \"" + CTextUtils.escapeJsonValue(action) + "\",");
	        
	        // now running through checks of this step, and grouping them in the expectedResult
	        StringBuffer sbExpectedResult = new StringBuffer();
			// The relative ".//" path limits the search to checks nested under this step; their
			// descriptions are joined into one expectedResult string.
			NodeList nodeListChecks = CXmlDocumentFactory.getNodeObjListFromXPath(nodeStep, ".//object[@type='check']");
			for (int j = 0; j < nodeListChecks.getLength(); j++) {
				Node nodeCheck = nodeListChecks.item(j);
				String expectedResult = CTextUtils.unescapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(nodeCheck, "@description")).trim();
				sbExpectedResult.append(expectedResult);
				// A separator is added only between items, so the joined text has no trailing ",
				// "; the same rule at the step level keeps the actions array valid JSON.
				if (j < nodeListChecks.getLength() - 1) {
					sbExpectedResult.append(", ");
				}
			}
	        sbJson.append("\"expectedResult\": \"" + CTextUtils.escapeJsonValue(sbExpectedResult.toString()) + "\"");
	        
	        sbJson.append("}");
			
			if (i < nodeListSteps.getLength() - 1) {
				sbJson.append(",");
			}
		}
		
		sbJson.append("]");
		sbJson.append("}");
		sbJson.append("}");
		
		System.out.println("- - - - running testcase " + cpi_TestcaseId + " : " + cps_TestcaseName);
		System.out.println("- - - - procedure in vtaas format " + sbJson.toString());
		
		// The backend returns null for any status other than 200 or 201 and for any exception,
		// which is why null is reported as a status-code problem.
		String strJsonRunResponse = this.restBackend.run(sbJson.toString());
		System.out.println("- - - - runResponse " + strJsonRunResponse);
		if (strJsonRunResponse == null) {
			vectExecutionSteps.add(
				new CExecutionStep(
					CCalendarUtils.getCurrentTime(),
					(short) 2,
					"Not a 200 or 201 status code, check your configuration!"
				)
			);
			return new CReturnStatus((short) 2, vectExecutionSteps);
		}
		JSONObject jsonObjectGlobal = new JSONObject(strJsonRunResponse);
		int vtaasRunId = -1;
		try {
			// The run id from status.id is required by every later status and video request;
			// without it the server's "error" text, if present, is reported instead.
			vtaasRunId = jsonObjectGlobal.getJSONObject("status").getInt("id");
			vectExecutionSteps.add(
				new CExecutionStep(
					CCalendarUtils.getCurrentTime(),
					(short) 1,
					"Testcase run " + vtaasRunId + " successfully started..."
				)
			);
		} catch (JSONException e) { 
			// no run id: report the server's error message if there is one
			try {
				String jsonReply = jsonObjectGlobal.getString("error");
				vectExecutionSteps.add(
					new CExecutionStep(
						CCalendarUtils.getCurrentTime(),
						(short) 2,
						"Error while starting testcases " + cpi_TestcaseId + ": " + jsonReply
					)
				);
				return new CReturnStatus((short) 2, vectExecutionSteps);
			} catch (JSONException e1) {
				vectExecutionSteps.add(
					new CExecutionStep(
						CCalendarUtils.getCurrentTime(),
						(short) 2,
						"Error while starting testcases " + cpi_TestcaseId +"!"
					)
				);
				return new CReturnStatus((short) 2, vectExecutionSteps);	
			}
		}

		// -------------------------------------------------------------------------------------
		// status
		System.out.println("=========== WAIT =============");
		// A fixed five-second wait comes before the first status request.
		CUtils.sleep(5000);
		System.out.println("=========== WAITING END OF EXECUTION =============");
		int counterWait = 0;
		// Seeded with "running" so the loop body runs at least once.
		String vtaasStatus = "running";
		while (vtaasStatus.equalsIgnoreCase("running")) {
			counterWait++;
			System.out.println("====> Wait #" + counterWait);
			// polled about once per second, so this gives up after roughly an hour
			if (counterWait >= 3600) {
				vectExecutionSteps.add(
					new CExecutionStep(
						CCalendarUtils.getCurrentTime(),
						(short) 2,
						"Timeout! " + counterWait + " seconds"
					)
				);
				return new CReturnStatus((short) 2, vectExecutionSteps);
			}
			String strJsonStatusResponse = this.restBackend.getStatus(vtaasRunId);
			if (strJsonStatusResponse == null) {
				vectExecutionSteps.add(
					new CExecutionStep(
						CCalendarUtils.getCurrentTime(),
						(short) 2,
						"Not a 200 or 201 status code, weird that status return nothing... check VTaaS's log:"
					)
				);
				return new CReturnStatus((short) 2, vectExecutionSteps);
			}
			JSONObject jsonObjectStatus = new JSONObject(strJsonStatusResponse);
			try {
				JSONObject jsonObjectStatusStatus = jsonObjectStatus.getJSONObject("status");
				// A state other than running, failed or terminated also ends the loop after the
				// sleep and goes straight to the video download.
				vtaasStatus = jsonObjectStatusStatus.getString("state");
				if (vtaasStatus.equalsIgnoreCase("failed")) {
					addDoneStepsToExecutionSteps(jsonObjectStatusStatus, vectExecutionSteps);
					vectExecutionSteps.add(
						new CExecutionStep(
							CCalendarUtils.getCurrentTime(),
							(short) 2,
							"Testcase status for " + vtaasRunId + ": failed !"
						)
					);
					return new CReturnStatus((short) 2, vectExecutionSteps);
				} else if (vtaasStatus.equalsIgnoreCase("terminated")) {
					addDoneStepsToExecutionSteps(jsonObjectStatusStatus, vectExecutionSteps);
					vectExecutionSteps.add(
						new CExecutionStep(
							CCalendarUtils.getCurrentTime(),
							(short) 1,
							"Testcase status for " + vtaasRunId + ": terminated"
						)
					);
					// A missing verdict or result throws JSONException, which the outer catch
					// reports as a status error.
					JSONObject jsonObjectStatusVerdict = jsonObjectStatusStatus.getJSONObject("verdict");
					String result = jsonObjectStatusVerdict.getString("result");
					String reason = ""; 
					try {
						// The reason is optional; when present it is prefixed with a newline so it
						// follows the result message on its own line.
						reason = "\n" + jsonObjectStatusVerdict.getString("reason");
					} catch (Exception e) {
						// nothing
					}
					// A result other than fail, error or pass adds no step and does not break, but
					// the state is no longer running, so the loop still ends after the sleep.
					if (result.equalsIgnoreCase("fail")) {
						vectExecutionSteps.add(
							new CExecutionStep(
								CCalendarUtils.getCurrentTime(),
								(short) 2,
								"Testcase result for " + vtaasRunId + ": FAIL" + reason
							)
						);
						return new CReturnStatus((short) 2, vectExecutionSteps);
					} else if (result.equalsIgnoreCase("error")) {
						vectExecutionSteps.add(
							new CExecutionStep(
								CCalendarUtils.getCurrentTime(),
								(short) 2,
								"Testcase result for " + vtaasRunId + ": ERROR" + reason
							)
						);
						return new CReturnStatus((short) 2, vectExecutionSteps);
					} else if (result.equalsIgnoreCase("pass")) {
						vectExecutionSteps.add(
							new CExecutionStep(
								CCalendarUtils.getCurrentTime(),
								(short) 1,
								"Testcase result for " + vtaasRunId + ": PASS" + reason
							)
						);
						// The break skips the one-second sleep and goes directly to the video
						// download.
						break; // exit loop when success!	
					}					
				}
			} catch (JSONException e) {
				vectExecutionSteps.add(
					new CExecutionStep(
						CCalendarUtils.getCurrentTime(),
						(short) 2,
						"Error while getting status of testcase run " + vtaasRunId + "!"
					)
				);
				return new CReturnStatus((short) 2, vectExecutionSteps);
			}
			CUtils.sleep(1000L); // no need to do intense HTTP requests
		}
		
		System.out.println("=========== FETCHING THE VIDEO =============");
		// The video is saved to a temporary file; null covers both a non-200 reply and any
		// exception.
		File videoFile = this.restBackend.getVideo(vtaasRunId);
		System.out.println("- - - - videoFile = " + videoFile);

		// A missing video turns the whole testcase into the error status, even after a PASS
		// verdict.
		if (videoFile == null) {
			vectExecutionSteps.add(
				new CExecutionStep(
					CCalendarUtils.getCurrentTime(),
					(short) 8,
					"No video file available!"
				)
			);
			return new CReturnStatus((short) 2, vectExecutionSteps);
		}
				
		vectExecutionSteps.add(
			new CExecutionStep(
				CCalendarUtils.getCurrentTime(),
				(short) 8,
				"Video file available as an attachment"
			)
		);
		// The video is attached only on this final path, after all steps have been recorded.
		this.addTestcaseMessageAttachment(videoFile);
		return new CReturnStatus((short) 1, vectExecutionSteps);
	}
	
	/**
	 * Copies each entry of doneSteps, in server order, as an execution step whose timestamp is
	 * converted from milliseconds. A missing array or field stops the copy at that entry, keeps
	 * the steps already added, and only logs, so the caller's own verdict steps are still
	 * appended.
	 */
	private void addDoneStepsToExecutionSteps(JSONObject jsonObjectStatusStatus, Vector<CExecutionStep> cvect_ExecutionSteps) {
		try {
			JSONArray archiveLog = jsonObjectStatusStatus.getJSONArray("doneSteps");
			for (int i = 0; i < archiveLog.length(); i++) {
				JSONObject archiveLogJson = archiveLog.getJSONObject(i);
				cvect_ExecutionSteps.add(
					new CExecutionStep(
						CCalendarUtils.millisTimeToDateString(archiveLogJson.getLong("timestamp")),
						(short) 8,
						archiveLogJson.getString("name") // description
					)
				);
			}
		} catch (Exception e) {
			System.out.println("- - -  couldn't retrieve doneSteps");
		}
	}
	
	@Override
	public CReturnStatus postRun(int cpi_TestId, String cps_TestPath, String cps_TestName) {
		// Nothing is cleaned up remotely; one success step is returned.
		traceln((short) 3, "postRun testId=" + cpi_TestId + " testPath=" + cps_TestPath + ":" + cps_TestName + "...");
		Vector<CExecutionStep> vectExecutionSteps = new Vector<CExecutionStep>();
		vectExecutionSteps.add(
			new CExecutionStep(
				CCalendarUtils.getCurrentTime(),
				(short) 8,
				"postRun: succeeded"
			)
		);
		return new CReturnStatus((short) 1, vectExecutionSteps);
	}

	@Override
	public CReturnStatus terminate() {

		Vector<CExecutionStep> vectExecutionSteps = new Vector<CExecutionStep>();
		vectExecutionSteps.add(
			new CExecutionStep(
				CCalendarUtils.getCurrentTime(),
				(short) 8,
				"Terminate"
			)
		);		
		// Dropping the backend means another run needs a fresh initialize first.
		this.restBackend = null;
		return new CReturnStatus((short) 1, vectExecutionSteps);
	}

	@Override
	public boolean canScanPhysicalTests() {
		// Physical test scanning is not offered, which matches the empty vector from
		// scanPhysicalTests.
		return false;
	}

	@Override
	public Vector<CScannedTest> scanPhysicalTests() {
		return new Vector<CScannedTest>();
	}
}
