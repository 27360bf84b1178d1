// Stand-in for the test agent's class (the agent is not in this repo): the status a launcher call
// returns (0 not executed, 1 success, 2 failure, 3 indefinite, 6 unknown, 8 information) and its steps.
package com.zenrano.xagent.launcher;

import java.util.Vector;

public class CReturnStatus {
	final short status;
	private final Vector<CExecutionStep> steps;

	public CReturnStatus(short status) {
		this(status, new Vector<CExecutionStep>());
	}

	public CReturnStatus(short status, Vector<CExecutionStep> steps) {
		this.status = status;
		this.steps = steps;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("status " + status);
		for (CExecutionStep step : steps) {
			sb.append("\n  ").append(step.date).append(" | ").append(step.status).append(" | ").append(step.message);
		}
		return sb.toString();
	}
}
