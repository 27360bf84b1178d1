// Stand-in for the test agent's class (the agent is not in this repo): a testcase of the session.
package com.zenrano.xagent;

public class CTestcaseExecution {
	private final int id;
	private final String name;

	public CTestcaseExecution(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
