// Stand-in for the test agent's interface (the agent is not in this repo); the launchers use no member.
package com.zenrano.xcommon;

public interface IConstantsResults {
}
