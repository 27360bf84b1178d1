// Stand-in for the test agent's class (the agent is not in this repo): a configuration value is missing or unreadable.
package com.zenrano.xcommon.type;

public class CParamParsingException extends Exception {
	public CParamParsingException(String message) {
		super(message);
	}
}
