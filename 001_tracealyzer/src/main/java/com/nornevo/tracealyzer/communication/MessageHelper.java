/*
 * Decodes as many messages as possible from a byte buffer, advancing startIndex past each one
 * decoded. On a bad header or bad content it steps one byte forward to resynchronize. It stops on
 * the first step that makes no progress, leaving startIndex where the next call should resume.
 */
package com.nornevo.tracealyzer.communication;

import com.nornevo.tracealyzer.util.Ref;

import java.util.ArrayList;
import java.util.List;

final class MessageHelper {
    public static List<MessageBase> unmarshalMessages(final byte[] bytes, final Ref<Integer> startIndex, final int length) {
	final List<MessageBase> messages = new ArrayList<MessageBase>();

	while (startIndex.value < length) {
	    final int before = startIndex.value;
	    
	    final Ref<MessageBase> message = new Ref<MessageBase>();
	    final UnmarshalResult result = MessageBase.unmarshalMessage(bytes, startIndex, length, message);

	    switch (result) {
	    case Success:
		if (message.value != null) {
		    messages.add(message.value);			
		} else {
		    // Success without an object is treated as no progress, which ends the loop instead of
		    // adding null.
		    startIndex.value = before;
		}
		break;

	    case BadSize:
		startIndex.value = before;
		break;

	    case BadHeader:
		// Skipping one byte lets the scan hunt for the next message start; for example, junk at
		// index 0 moves the scan to index 1.
		startIndex.value = before + 1;
		break;

	    case BadContent:
		startIndex.value = before + 1;
		break;

	    case IncompleteContent:
		startIndex.value = before;
		break;
	    }
	    
	    // Incomplete or too-short data leaves the index unchanged, so the loop exits and waits for
	    // more bytes.
	    if (startIndex.value == before)
		break;
	}
	
	return messages;
    }
}
