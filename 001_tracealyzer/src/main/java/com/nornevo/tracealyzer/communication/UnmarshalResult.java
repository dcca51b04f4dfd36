/*
 * Outcomes returned by MessageBase.unmarshalMessage; MessageTester treats any value other than
 * Success as a failed round trip.
 */
package com.nornevo.tracealyzer.communication;

public enum UnmarshalResult {
	Success,
	BadSize,
	BadHeader,
	BadContent,
	IncompleteContent,
}
