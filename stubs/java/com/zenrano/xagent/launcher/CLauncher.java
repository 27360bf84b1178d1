// Stand-in for the test agent's class (the agent is not in this repo): the base of every launcher.
// The agent hands in the configuration, the session's tests and the vtaas steps through the fields
// below, and collects the attachments the launcher adds.
package com.zenrano.xagent.launcher;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.CTestExecution;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CFileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

public abstract class CLauncher {
	private final String traceHeader;
	private int sutId;
	private String sutName;
	private String sutVersion;

	/** configuration values by "category/name" */
	final Map<String, String> configuration = new LinkedHashMap<String, String>();
	final Vector<File> testcaseAttachments = new Vector<File>();
	final Vector<File> sessionAttachments = new Vector<File>();
	final LinkedHashMap<Integer, String> testcaseStepsLinkedHashMap = new LinkedHashMap<Integer, String>();

	protected Vector<CTestExecution> testExecutionVector = new Vector<CTestExecution>();
	protected Vector<Integer> notExecutableTestcaseIdVector = new Vector<Integer>();

	public CLauncher(String traceHeader) {
		this.traceHeader = traceHeader;
	}

	public abstract CReturnStatus initialize(int sutId, String sutName, String sutVersion);

	public abstract CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String extra);

	public abstract CReturnStatus run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParams, String extra);

	public abstract CReturnStatus postRun(int testId, String testPath, String testName);

	public abstract CReturnStatus terminate();

	public abstract boolean canScanPhysicalTests();

	public abstract Vector<CScannedTest> scanPhysicalTests();

	public void setSutDetails(int sutId, String sutName, String sutVersion) {
		this.sutId = sutId;
		this.sutName = sutName;
		this.sutVersion = sutVersion;
	}

	public void trace(short level, String message) {
		System.out.print(traceHeader + level + " " + message);
	}

	public void traceln(short level, String message) {
		System.out.println(traceHeader + level + " " + message);
	}

	public void printConfiguration() {
		traceln((short) 3, "SUT " + sutId + " " + sutName + " " + sutVersion);
		for (Map.Entry<String, String> entry : configuration.entrySet()) {
			traceln((short) 3, "configuration " + entry.getKey() + " = " + entry.getValue());
		}
	}

	public String getStringParamValue(String category, String name) throws CParamParsingException {
		String value = configuration.get(category + "/" + name);
		if (value == null) {
			throw new CParamParsingException("missing configuration parameter " + category + "/" + name);
		}
		return value;
	}

	public int getIntegerParamValue(String category, String name) throws CParamParsingException {
		String value = getStringParamValue(category, name);
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new CParamParsingException("configuration parameter " + category + "/" + name + " is not an integer: " + value);
		}
	}

	public boolean getBooleanParamValue(String category, String name) throws CParamParsingException {
		String value = getStringParamValue(category, name).trim();
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
			throw new CParamParsingException("configuration parameter " + category + "/" + name + " is not a boolean: " + value);
		}
		return Boolean.parseBoolean(value);
	}

	public String getStringAttributeValue(Vector<CTestAttribute> attributes, String name) {
		for (CTestAttribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute.getValue();
			}
		}
		return null;
	}

	public void addTestcaseMessageAttachment(File file) {
		testcaseAttachments.add(file);
	}

	public void addSessionMessageAttachment(File file) {
		sessionAttachments.add(file);
	}

	public LinkedHashMap<Integer, String> getTestcaseStepsLinkedHashMap() {
		return testcaseStepsLinkedHashMap;
	}

	/** Adds each file matching fileRegex under folder (sub-folders matching folderRegex included) once. */
	protected void recursivelyScanFolderForTests(Vector<CScannedTest> tests, File folder, String folderRegex, String fileRegex, boolean basenameOnly, String separator, String relativePath) {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				if (Pattern.matches(folderRegex, child.getName())) {
					recursivelyScanFolderForTests(tests, child, folderRegex, fileRegex, basenameOnly, separator,
							relativePath.length() > 0 ? relativePath + separator + child.getName() : child.getName());
				}
			} else if (Pattern.matches(fileRegex, child.getName())) {
				CScannedTest test = new CScannedTest(basenameOnly ? CFileUtils.getBasename(child) : child.getName(), relativePath);
				if (!tests.contains(test)) {
					tests.add(test);
				}
			}
		}
	}
}
