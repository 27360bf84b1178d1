// Stand-in for the test agent's class (the agent is not in this repo): an attribute of a test.
package com.zenrano.xcommon.type;

import java.util.Vector;

public class CTestAttribute {
	private final String name;
	private final String value;

	public CTestAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public Vector<String> getStringValues() {
		Vector<String> values = new Vector<String>();
		values.add(value);
		return values;
	}
}
