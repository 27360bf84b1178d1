// Stand-in for the test agent's class (the agent is not in this repo): a test of the session.
package com.zenrano.xagent;

import java.util.Vector;

public class CTestExecution {
	private final int id;
	private final Vector<CTestcaseExecution> testcaseExecutionVector;

	public CTestExecution(int id, Vector<CTestcaseExecution> testcaseExecutionVector) {
		this.id = id;
		this.testcaseExecutionVector = testcaseExecutionVector;
	}

	public int getId() {
		return id;
	}

	public Vector<CTestcaseExecution> getTestcaseExecutionVector() {
		return testcaseExecutionVector;
	}
}
