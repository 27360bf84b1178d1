// Stand-in for the test agent's class (the agent is not in this repo): one step of a returned status.
package com.zenrano.xagent.launcher;

public class CExecutionStep {
	final String date;
	final short status;
	final String message;

	public CExecutionStep(String date, short status, String message) {
		this.date = date;
		this.status = status;
		this.message = message;
	}
}
