/*
 * Enumerates the failure conditions the readers can report; ErrorTypeDescription.getDescription
 * maps every constant here to a user-facing message, so a new constant needs a matching case
 * there.
 */
package com.nornevo.tracealyzer.readers;

public enum ErrorType {
    USER_NOT_SUSPENDED,
    NO_DEBUG_SESSION,
    SUSPEND_TARGET_FAILED,
    RESOLVE_EXPRESSION_FAILED,
    READ_MEMORY_FAILED,
    UNEXPECTED_EXPRESSION_RESULT,
    FILE_WRITE_ERROR,
    BAD_TRACE_DATA,
    NORNEVO_TRACE_INVALID,
    TRACE_SIZE_READ_FAILED,
    TRACE_ADDRESS_READ_FAILED,
    NO_VALID_FREE_RTOS_FILE,
    FREE_RTOS_VERSION_TOO_OLD,
    NO_VALID_TRACE_CONFIG_FILE,
    TRACE_STREAMING_MODE
}
