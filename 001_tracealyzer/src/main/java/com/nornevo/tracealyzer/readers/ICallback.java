/*
 * Receives an asynchronous result, or an error type with its message.
 */
package com.nornevo.tracealyzer.readers;

public interface ICallback<T> {
	void onSuccess(T result);
	void onError(ErrorType type, String message);
}
