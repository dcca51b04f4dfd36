package com.nornevo.tracealyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.nornevo.tracealyzer.preferences.PreferenceInitializer;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.readers.ErrorType;
import com.nornevo.tracealyzer.readers.ICallback;
import com.nornevo.tracealyzer.stubs.board.SimulatedBoard;
import com.nornevo.tracealyzer.stubs.board.TargetDescription;
import com.nornevo.tracealyzer.target.ContextManager;
import com.nornevo.tracealyzer.util.IMessageHelper;
import com.nornevo.tracealyzer.util.Reporter;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.preference.PreferenceStore;

/**
 * Shared fixtures of the core bundle's tests, which all run in one JVM: the one preference store
 * that the Preferences singleton is bound to, waiting with a deadline, and the simulated board.
 */
public final class TestSupport {

	public static final long TIMEOUT_MS = 10_000;

	private static PreferenceStore store;

	private TestSupport() {
	}

	/** The shared in-memory store, holding the plug-in's defaults; bound to Preferences on first use. */
	public static synchronized PreferenceStore store() {
		if (store == null) {
			store = new PreferenceStore();
			new PreferenceInitializer().initializeDefaultPreferences(store);
			Preferences.getInstance(store);
		}
		return store;
	}

	public static Preferences preferences() {
		return Preferences.getInstance(store());
	}

	/** Polls the condition until it holds, failing after TIMEOUT_MS. */
	public static void await(BooleanSupplier condition, String what) {
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				fail("Interrupted waiting for " + what);
			}
		}
	}

	/**
	 * Starts a running simulated board from the sample target. ContextManager exists first, so it
	 * hears the board's first event; that event has been handled when this returns, since the
	 * session's executor runs one task after the other.
	 */
	public static SimulatedBoard startBoard() throws Exception {
		ContextManager.getInstance();
		SimulatedBoard board = SimulatedBoard.start(TargetDescription.loadSample());
		CompletableFuture.runAsync(() -> {
		}, board.getSession().getExecutor()).get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		return board;
	}

	/** The one outcome of an asynchronous request, a value or an error type. */
	public static final class Outcome<T> implements ICallback<T> {
		private final CompletableFuture<T> result = new CompletableFuture<T>();

		@Override
		public void onSuccess(T value) {
			result.complete(value);
		}

		@Override
		public void onError(ErrorType type, String message) {
			result.completeExceptionally(new Failure(type, message));
		}

		public T value() {
			try {
				return result.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
			} catch (ExecutionException e) {
				return fail("Expected success, got " + e.getCause().getMessage());
			} catch (Exception e) {
				return fail("No outcome: " + e);
			}
		}

		public ErrorType error() {
			try {
				T value = result.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
				return fail("Expected an error, got " + value);
			} catch (ExecutionException e) {
				return ((Failure) e.getCause()).type;
			} catch (Exception e) {
				return fail("No outcome: " + e);
			}
		}

		private static final class Failure extends Exception {
			private static final long serialVersionUID = 1L;
			private final ErrorType type;

			Failure(ErrorType type, String message) {
				super(type + ": " + message);
				this.type = type;
			}
		}
	}

	/** A message helper that answers No to every confirmation or question and counts them. */
	public static final class DecliningHandler implements IMessageHelper {
		private final AtomicInteger questions = new AtomicInteger();

		public void assertAsked(int times) {
			assertEquals(times, questions.get(), "questions asked");
		}

		private boolean decline() {
			questions.incrementAndGet();
			return false;
		}

		// @formatter:off
		@Override public boolean messageConfirm(String title, String message) { return decline(); }
		@Override public boolean messageConfirm(Reporter reporter, String title, String message) { return decline(); }
		@Override public boolean messageQuestion(String title, String message) { return decline(); }
		@Override public boolean messageQuestion(Reporter reporter, String title, String message) { return decline(); }
		@Override public void reportException(Reporter reporter, Object caller, String method, Exception e) { }
		@Override public void reportError(Reporter reporter, Object caller, String method, String text) { }
		@Override public void reportWarning(Reporter reporter, Object caller, String method, String text) { }
		@Override public void messageException(String title, Exception e) { }
		@Override public void messageInformation(String title, String message) { }
		@Override public void messageInformation(Reporter reporter, String title, String message) { }
		@Override public void messageWarning(String title, String message) { }
		@Override public void messageWarning(Reporter reporter, String title, String message) { }
		@Override public void messageError(String title, String message) { }
		@Override public void messageError(Reporter reporter, String title, String message) { }
		// @formatter:on
	}
}
