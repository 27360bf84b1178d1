// Stand-in for the test agent's class (the agent is not in this repo): a test found on disk by a scan.
package com.zenrano.xagent;

import java.util.Objects;
import java.util.TreeMap;

public class CScannedTest {
	private final String name;
	private final String path;
	private final TreeMap<Integer, String> testcases = new TreeMap<Integer, String>();

	public CScannedTest(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public void addScannedTestcase(int index, String name) {
		testcases.put(index, name);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CScannedTest && name.equals(((CScannedTest) o).name) && path.equals(((CScannedTest) o).path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, path);
	}

	@Override
	public String toString() {
		return "test path=\"" + path + "\" name=\"" + name + "\"" + (testcases.isEmpty() ? "" : " testcases=" + testcases);
	}
}
