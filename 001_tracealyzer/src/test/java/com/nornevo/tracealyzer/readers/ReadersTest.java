/*
 * Drives the expression reader, the memory reader and the context manager's implicit suspend
 * against the simulated sample board. Each request gets an Outcome as its callback, and the test
 * then blocks in value() or error() until the result arrives or the timeout ends. Most checks end
 * by asserting that the board runs again, so an implicit suspend has been undone. Tests that
 * change byte order or automatic suspend restore it in finally, because the Preferences instance
 * is shared.
 */
package com.nornevo.tracealyzer.readers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevo.tracealyzer.TestSupport;
import com.nornevo.tracealyzer.TestSupport.DecliningHandler;
import com.nornevo.tracealyzer.TestSupport.Outcome;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.stubs.board.SimulatedBoard;
import com.nornevo.tracealyzer.target.ContextManager;
import com.nornevo.tracealyzer.target.ContextResult;
import com.nornevo.tracealyzer.util.IMessageHelper;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ExpressionReader, MemoryReader and the implicit suspend of ContextManager on the simulated board
 * of the sample target, with automatic suspend on unless a test says otherwise.
 */
class ReadersTest {

	private static Preferences preferences;
	private static SimulatedBoard board;

	@BeforeAll
	static void startBoard() throws Exception {
		preferences = TestSupport.preferences();
		board = TestSupport.startBoard();
	}

	@AfterAll
	static void stopBoard() {
		SimulatedBoard.stop();
	}

	private static Outcome<String> decimal(String expression) {
		Outcome<String> outcome = new Outcome<String>();
		// A null handler is passed here; with automatic suspend on, no question is asked in these
		// tests.
		ExpressionReader.getInstance().evaluateDecimalExpressionAsync(null, expression, outcome);
		return outcome;
	}

	private static Outcome<String> atAddress(String expression) {
		Outcome<String> outcome = new Outcome<String>();
		ExpressionReader.getInstance().evaluateAddressExpressionAsync(null, expression, outcome);
		return outcome;
	}

	private static Outcome<byte[]> read(IMessageHelper handler, String address, int size) {
		Outcome<byte[]> outcome = new Outcome<byte[]>();
		MemoryReader.getInstance().readMemoryAsync(handler, address, size, outcome);
		return outcome;
	}

	private static void assertRunning() {
		TestSupport.await(() -> !board.isSuspended(), "the board to run");
	}

	@Test
	void decimalExpressionsGiveSizesAndPointerValues() {
		assertEquals("128", decimal("sizeof(*RecorderDataPtr)").value());
		assertFalse(board.isSuspended());
		// The pointer's value comes back as decimal text, so the test builds the expected string
		// with Long.toString.
		assertEquals(Long.toString(0x20000100L), decimal("RecorderDataPtr").value());
		assertFalse(board.isSuspended());
	}

	@Test
	void addressExpressionsAreDecodedInThePreferredByteOrder() {
		assertEquals("123456", atAddress("xTickCount").value());
		assertEquals("420", atAddress("uxStackHighWater").value());
		// The same four bytes 40 E2 01 00 read little-endian give 0x0001E240, which is 123456.
		// Read big-endian they give 0x40E20100.
		preferences.setTargetIsLittleEndian(false);
		try {
			assertEquals(Integer.toString(0x40E20100), atAddress("xTickCount").value());
		} finally {
			preferences.setTargetIsLittleEndian(true);
		}
		// Evaluating this symbol as an address expression fails at resolution, and the board still
		// runs afterwards.
		assertEquals(ErrorType.RESOLVE_EXPRESSION_FAILED, atAddress("RecorderData").error());
		assertFalse(board.isSuspended());
	}

	@Test
	void memoryOutsideTheTargetFailsAndTheBoardRunsOn() {
		assertEquals(ErrorType.READ_MEMORY_FAILED, read(null, "0x30000000", 4).error());
		assertFalse(board.isSuspended());
	}

	@Test
	void onlyABoardSuspendedForTheRequestIsResumed() throws Exception {
		Outcome<ContextResult> context = new Outcome<ContextResult>();
		// Getting a suspended context suspends the running board. resume on the result then undoes
		// that suspend.
		ContextManager.getInstance().getSuspendedContextAsync(null, context);
		ContextResult result = context.value();
		assertTrue(board.isSuspended());
		result.resume();
		assertRunning();

		// The test suspends the board through the run control service, as a user would.
		IRunControl runControl = new DsfServicesTracker(null, board.getSession().getId()).getService(IRunControl.class);
		runControl.suspend(board.getExecutionContext(), new RequestMonitor(board.getSession().getExecutor(), null));
		TestSupport.await(board::isSuspended, "the user's suspend");
		try {
			assertArrayEquals(board.getTarget().read(0x20000004L, 4), read(null, "0x20000004", 4).value());
			// The context manager resumes only a board it suspended itself, so a board the user
			// suspended must stay suspended after the read.
			assertTrue(board.isSuspended(), "the board the user suspended was resumed");
		} finally {
			// The board is resumed in finally, so the following tests start with it running.
			runControl.resume(board.getExecutionContext(), new RequestMonitor(board.getSession().getExecutor(), null));
			assertRunning();
		}
	}

	@Test
	void declinedSuspendFailsTheReadWithoutSuspending() {
		DecliningHandler handler = new DecliningHandler();
		preferences.setAutoSuspendTarget(false);
		try {
			// With automatic suspend off, the handler is asked, and its No fails the read with
			// USER_NOT_SUSPENDED.
			assertEquals(ErrorType.USER_NOT_SUSPENDED, read(handler, "0x20000004", 4).error());
		} finally {
			preferences.setAutoSuspendTarget(true);
		}
		handler.assertAsked(1);
		assertFalse(board.isSuspended());
	}
}
