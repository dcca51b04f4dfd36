/*
 * Builds and parses capability lists: names wrapped in square brackets and joined with semicolons.
 * The two-array mergeCapabilities keeps each requested name that also appears in the supported
 * set, in request order. splitCapabilities reverses this by stripping the brackets and splitting
 * on the semicolon.
 */
package com.nornevo.tracealyzer.communication;

import com.nornevo.tracealyzer.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

final class CapabilityUtils {
    static final String CAPABILITY_FOCUS = "Focus";
    static final String CAPABILITY_MEMORY = "Memory";
    static final String CAPABILITY_EXPRESSION = "Expression";
    static final String CAPABILITY_TRACE_FILE = "TraceFile";

    static final String[] ALL_CAPABILITIES = new String[] { CAPABILITY_FOCUS, CAPABILITY_MEMORY, CAPABILITY_EXPRESSION, CAPABILITY_TRACE_FILE };

    private static final String PREFIX = "[";
    private static final String SEPARATOR = ";";
    private static final String SUFFIX = "]";

    public static String mergeCapabilities(final String[] requested, final String[] supported) {
	if (requested == null || supported == null) throw new IllegalArgumentException();

	final List<String> intersection = new ArrayList<String>();
	// A requested name that occurs twice is kept twice, because the inner loop stops only at its
	// first match. A null requested name throws NullPointerException from equals.
	for (final String requestedName : requested) {
	    for (final String supportedName : supported) {
		if (requestedName.equals(supportedName)) {
		    intersection.add(requestedName);
		    break;
		}
	    }
	}

	return String.format("%s%s%s", PREFIX, StringUtils.join(SEPARATOR, true, intersection), SUFFIX);
    }

    public static String mergeCapabilities(final String... capabilities) {
	return String.format("%s%s%s", PREFIX, StringUtils.join(SEPARATOR, true, capabilities), SUFFIX);
    }

    public static String[] splitCapabilities(final String capabilities) {
	if (StringUtils.isNullOrEmpty(capabilities)) return new String[0];

	// Text lacking either bracket yields an empty array rather than an error. "[]" yields one
	// empty-string element, because splitting "" returns {""}.
	if (capabilities.startsWith(PREFIX) && capabilities.endsWith(SUFFIX)) {
	    final String names = capabilities.substring(PREFIX.length(), capabilities.length() - SUFFIX.length());
	    return names.split(SEPARATOR);
	} else {
	    return new String[0];
	}
    }
}
