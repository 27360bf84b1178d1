// Stand-in for the test agent's class (the agent is not in this repo): a parameter of a testcase.
package com.zenrano.xcommon.type;

public class CTestcaseParam {
	private final String name;
	private final String value;

	public CTestcaseParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getStringValue() {
		return value;
	}
}
