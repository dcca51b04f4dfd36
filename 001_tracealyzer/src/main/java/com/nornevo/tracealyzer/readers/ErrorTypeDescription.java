/*
 * Turns an ErrorType into a user-friendly message with a single switch. Eleven conditions return
 * the private string constants below. The four configuration-check conditions instead return the
 * result strings that FreeRtosVersionChecker and NornevoTraceChecker expose, so those messages
 * always match the checkers' own wording. The class holds only static state and cannot be
 * instantiated.
 */
package com.nornevo.tracealyzer.readers;

import com.nornevo.tracealyzer.configuration.FreeRtosVersionChecker;
import com.nornevo.tracealyzer.configuration.NornevoTraceChecker;

public final class ErrorTypeDescription {

    /**
     * Each constant is named after the enum value it describes, so inside the switch a bare name
     * like USER_NOT_SUSPENDED as a case label means the enum constant, while the same name after
     * return means this string.
     */
    private static final String USER_NOT_SUSPENDED = "User decided not to suspend Target";
    private static final String RESOLVE_EXPRESSION_FAILED = "Unable to resolve expression";
    private static final String READ_MEMORY_FAILED = "Unable to read memory";
    private static final String UNEXPECTED_EXPRESSION_RESULT = "Expression resolved to unexpected result";
    private static final String NO_DEBUG_SESSION = "No debug session found";
    private static final String TRACE_SIZE_READ_FAILED = "Unable to read the trace size; Recorder might not be set up correctly";
    private static final String TRACE_ADDRESS_READ_FAILED = "Unable to read the trace address; Recorder might not be set up correctly";
    private static final String BAD_TRACE_DATA = "Consistency check failed for read trace data";
    private static final String FILE_WRITE_ERROR = "Unable to write trace file";
    private static final String SUSPEND_TARGET_FAILED = "Unable to suspend target";
    private static final String NORNEVO_TRACE_INVALID = "Nornevo Trace is not set up correctly";

    /**
     * The private constructor blocks instantiation, since the class offers only a static lookup.
     */
    private ErrorTypeDescription() {
    }

    /**
     * Returns a user-friendly description of the error.
     * @param errorType the {@link ErrorType} of the error
     * @return a user-friendly description of the error.
     */
    public static String getDescription(final ErrorType errorType) {
        // Switching on a null errorType throws NullPointerException before any case is tried, so
        // callers must pass a non-null value.
        switch (errorType) {
        case USER_NOT_SUSPENDED:
            return USER_NOT_SUSPENDED;
        case NO_DEBUG_SESSION:
            return NO_DEBUG_SESSION;
        case SUSPEND_TARGET_FAILED:
            return SUSPEND_TARGET_FAILED;
        case RESOLVE_EXPRESSION_FAILED:
            return RESOLVE_EXPRESSION_FAILED;
        case READ_MEMORY_FAILED:
            return READ_MEMORY_FAILED;
        case UNEXPECTED_EXPRESSION_RESULT:
            return UNEXPECTED_EXPRESSION_RESULT;
        case FILE_WRITE_ERROR:
            return FILE_WRITE_ERROR;
        case BAD_TRACE_DATA:
            return BAD_TRACE_DATA;
        case NORNEVO_TRACE_INVALID:
            return NORNEVO_TRACE_INVALID;
        case TRACE_SIZE_READ_FAILED:
            return TRACE_SIZE_READ_FAILED;
        case TRACE_ADDRESS_READ_FAILED:
            return TRACE_ADDRESS_READ_FAILED;
        // These four messages belong to the checker classes and are returned as they are, so
        // editing their text means editing those classes.
        case NO_VALID_FREE_RTOS_FILE:
            return FreeRtosVersionChecker.RESULT_NO_VALID_FILE;
        case FREE_RTOS_VERSION_TOO_OLD:
            return FreeRtosVersionChecker.RESULT_TOO_OLD_VERSION;
        case NO_VALID_TRACE_CONFIG_FILE:
            return NornevoTraceChecker.RESULT_NO_VALID_FILE;
        case TRACE_STREAMING_MODE:
            return NornevoTraceChecker.RESULT_STREAMING_MODE_NOT_SUPPORTED;
        default:
            // Only a constant without its own case reaches this branch; the result carries the
            // constant's name, for example "Unhandled error type: TRACE_STREAMING_MODE".
            return String.format("Unhandled error type: %s", errorType.toString());
        }
    }
}
