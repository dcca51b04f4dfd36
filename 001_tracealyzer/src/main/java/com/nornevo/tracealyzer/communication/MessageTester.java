/*
 * Round-trips TestRequestMessage through marshalMessage and MessageBase.unmarshalMessage for seven
 * prepared value sets, and returns how many sets failed to marshal or unmarshal. Index i of each
 * parallel array (bools, bytes, shorts, ints, longs, strings, byteArrays) forms one message, so
 * all seven arrays must keep the same length. Each received message is compared field by field
 * with the sent one. Both are then reversed and compared again, and mismatches are printed to
 * standard error rather than counted. A seeded Random keeps the generated string and byte arrays
 * the same on every run.
 */
package com.nornevo.tracealyzer.communication;

import com.nornevo.tracealyzer.util.ByteHelper;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.Ref;

import java.util.Random;

final class MessageTester {
	/**
	 * Returns a value in [min, max), and max must exceed min or nextInt throws; e.g. next(rng,
	 * 128, 177) yields 128 to 176.
	 */
	private static int next(Random rng, int min, int max) {
		return min + rng.nextInt(max - min);
	}
	
	public static int test() {
		int fails = 0;
		
		// True and false alternate, so both boolean values travel through the round trip.
		boolean[] bools = new boolean[7];
		{
			bools[0] = true;
			bools[2] = true;
			bools[4] = true;
			bools[6] = true;
		}
		byte[] bytes = new byte[7];
		{
			bytes[1] = 1;
			bytes[2] = 2;
			bytes[3] = 3;
			bytes[4] = 4;
			bytes[5] = Byte.MIN_VALUE;
			bytes[6] = Byte.MAX_VALUE;
		}
		// Each wider array holds the limits of the next narrower type as well as its own, so
		// values that fit a smaller width are encoded at full width too.
		short[] shorts = new short[7];
		{
			shorts[1] = 1;
			shorts[2] = -1;
			shorts[3] = Byte.MIN_VALUE;
			shorts[4] = Byte.MAX_VALUE;
			shorts[5] = Short.MIN_VALUE;
			shorts[6] = Short.MAX_VALUE;
		}
		int[] ints = new int[7];
		{
			ints[1] = 1;
			ints[2] = -1;
			ints[3] = Short.MIN_VALUE;
			ints[4] = Short.MAX_VALUE;
			ints[5] = Integer.MIN_VALUE;
			ints[6] = Integer.MAX_VALUE;
		}
		long[] longs = new long[7];
		{
			longs[1] = 1;
			longs[2] = -1;
			longs[3] = Integer.MIN_VALUE;
			longs[4] = Integer.MAX_VALUE;
			longs[5] = Long.MIN_VALUE;
			longs[6] = Long.MAX_VALUE;
		}
		String[] strings = {
				"",
				"zero",
				"a somewhat long string to test with, ensuring even a bit longer strings can be marshalled and unmarshalled correctly",
				"a shorter one",
				"medium sized with some funky characters åäöõî",
				"short funky ÑÅÄÖÎ",
				""
		};
		byte[][] byteArrays = new byte[7][];
		{
			// The fixed seed 42 makes the generated string and byte arrays identical on every run.
			Random rng = new Random(42);
			{
				StringBuilder sb = new StringBuilder();
				// Replaces the last string with 128 to 176 printable ASCII characters (codes 32 to
				// 126).
				for (int length = next(rng, 128, 177); length-- > 0;)
					sb.append((char) next(rng, 32, 127));
				strings[6] = sb.toString();
			}
			// Gives every index a random array of 10 to 99 bytes, which is first sent through
			// ByteHelper's own marshal and unmarshal pair.
			for (int i = 0; i < byteArrays.length; i++) {
				int length = next(rng, 10 , 100);
				byteArrays[i] = new byte[length];
				rng.nextBytes(byteArrays[i]);
				
				String marshalled = ByteHelper.marshalByteArray(byteArrays[i]);
				byte[] unmarshalled = ByteHelper.unmarshalByteArray(marshalled);
				ByteHelper.compareArray(unmarshalled, 0, unmarshalled.length, byteArrays[i]);
			}
		}
		
		for (int i = 0; i < bools.length; i++)
			try {
				TestRequestMessage sent = new TestRequestMessage(bools[i], bytes[i], shorts[i], ints[i], longs[i], strings[i], byteArrays[i]);
				Ref<MessageBase> received = new Ref<>();
				try {
					byte[] rawData = sent.marshalMessage();
					Ref<Integer> startIndex = new Ref<>(0);
					// startIndex starts at 0 and the length is the whole buffer, so the one
					// marshalled message is expected to fill rawData.
					UnmarshalResult result = MessageBase.unmarshalMessage(rawData, startIndex, rawData.length, received);
					if (result != UnmarshalResult.Success) {
						Debug.println(MessageTester.class, "test", String.format("Unable to unmarshal message: %s", result.toString()));
						fails++;
						continue;
					}
				} catch (Exception ex) {
					// Exceptions are logged and added to fails.
					Debug.println(MessageTester.class, "test", ex);
					fails++;
					continue;
				}

				// The cast assumes unmarshalMessage produced a TestRequestMessage; any other type
				// throws ClassCastException, which the outer handler catches and logs.
				TestRequestMessage test = (TestRequestMessage)received.value;
				sent.compareTo(test);
				// After reversal both sides are compared again, which checks that the decoded
				// message still holds fields that can be read, rewritten and read back.
				sent.reverse();
				test.reverse();
				sent.compareTo(test);
			} catch (Exception ex) {
				Debug.println(MessageTester.class, "test", ex);
			}
		
		return fails;
	}
}
