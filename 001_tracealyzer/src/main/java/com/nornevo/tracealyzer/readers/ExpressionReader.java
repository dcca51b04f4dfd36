/*
 * Resolves a debugger expression against a suspended CDT DSF context and hands the result to an
 * ICallback as a string. The decimal path asks the expressions service for the value already
 * formatted in decimal. The address path chains three asynchronous requests (expression data, then
 * address, then a MemoryReader read) and decodes the raw bytes by type, using the target
 * endianness. Both paths first obtain the suspended context from ContextManager, then do the
 * service calls inside a background Job. Each success and failure branch resumes the context
 * before notifying the callback, and error text is gathered in the shared reporter, which is reset
 * when a request starts.
 */
package com.nornevo.tracealyzer.readers;

import com.nornevo.tracealyzer.core.Activator;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.target.ContextManager;
import com.nornevo.tracealyzer.target.ContextResult;
import com.nornevo.tracealyzer.util.ByteHelper;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.IMessageHelper;
import com.nornevo.tracealyzer.util.Ref;
import com.nornevo.tracealyzer.util.Reporter;
import com.nornevo.tracealyzer.util.StringUtils;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMAddress;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMData;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues.FormattedValueDMContext;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues.FormattedValueDMData;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class ExpressionReader {

	/* Singleton instance */	
	private static ExpressionReader instance = null;
	
	/**
	 * Exposes the reporter so callers can read the accumulated error status after a failure.
	 */
	public Reporter getReporter() {
		return reporter;
	}
	
	/* Reporter implementation */
	private final Reporter reporter = new Reporter(this);
	
	/* Helper for extracting data from raw byte arrays */
	private final ByteHelper helper = new ByteHelper()
	{
		// The endianness is read from preferences on every decode call, so a changed preference
		// affects the next read without recreating this singleton.
		@Override
		protected boolean isLittleEndian()
		{
			return Preferences.getInstance().isTargetLittleEndian();
		}
	};
	
	/* Private constructor for singleton pattern */
	private ExpressionReader() {}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized ExpressionReader getInstance() {
		if(instance == null) instance = new ExpressionReader();
		return instance;
	}

	/* 
	 * Returns the value of the requested expression as a formatted decimal string,
	 * asynchronously through the callback.
	 */
	public void evaluateDecimalExpressionAsync(IMessageHelper handler, String expression, final ICallback<String> callback) {
		// Clearing the status first means the message later passed to onError describes this
		// request's failures.
		reporter.resetStatus();
		ContextManager manager = ContextManager.getInstance();
		// On success the work continues in a Job via runRequest; on failure the context error is
		// wrapped and forwarded with the same ErrorType.
		ICallback<ContextResult> contextCallback = new ICallback<ContextResult>() {
			@Override
			public void onSuccess(ContextResult result) {
				runRequest(result, expression, false, callback);
		    }
			@Override
			public void onError(ErrorType type, String message) {
				reporter.reportError((String.format("Unable to get context: %s", message)));
				callback.onError(type, reporter.getStatus());
			}
		};
		// Returns immediately; the context is resolved asynchronously and one of the two handlers
		// above completes the request.
		manager.getSuspendedContextAsync(handler, contextCallback);
	}

	/* 
	 * Reads the memory at the address of the requested expression and returns
	 * the decoded value as a string, asynchronously through the callback.
	 */
	void evaluateAddressExpressionAsync(IMessageHelper handler, String expression, final ICallback<String> callback) {
		reporter.resetStatus();
		ICallback<ContextResult> contextCallback = new ICallback<ContextResult>() {
			@Override
			public void onSuccess(ContextResult result) {
				// Passing true selects the memory-read path instead of the formatted-value path.
				runRequest(result, expression, true, callback);
		    }
			@Override
			public void onError(ErrorType type, String message) {
				reporter.reportError((String.format("Unable to get context: %s", message)));
				callback.onError(type, reporter.getStatus());
			}
		};
		ContextManager.getInstance().getSuspendedContextAsync(handler, contextCallback);
	}
		
	/* 
	 * Runs the read as an async job.
	 */
	private void runRequest(final ContextResult result, final String expression, final boolean addressRequest, final ICallback<String> callback) {
		// The DSF service calls run in a Job, off the caller's thread.
		Job evaluateExpressionJob = new Job("Expression Reader Job")
		{	
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					boolean success;
					// A true result only means the asynchronous requests were issued; their
					// monitors later resume the context and call the callback themselves.
					if (addressRequest) {
						success = evaluateAddressExpression(result, expression, callback);
					} else {
						success = evaluateDecimalExpression(result, expression, callback);
					}

					if (success) {
						return Status.OK_STATUS;						
					}
				}
				catch (Exception ex) {
					reporter.reportError(String.format("Error in evaluateExpressionAsync: %s", ex.getMessage()));					
				}
				// Reached on a false result or an exception, so the suspended context is resumed
				// here before the failure is reported as RESOLVE_EXPRESSION_FAILED.
				result.resume();
				callback.onError(ErrorType.RESOLVE_EXPRESSION_FAILED, reporter.getStatus());
				return Status.CANCEL_STATUS;
			}
		};
		// A system job is hidden from the progress UI, and SHORT priority lets it be scheduled
		// ahead of longer-running jobs.
		evaluateExpressionJob.setSystem(true);
		evaluateExpressionJob.setPriority(Job.SHORT);
		evaluateExpressionJob.schedule();
	}
	
	/* 
	 * Resolves the expression and requests its value in decimal format
	 */
	private boolean evaluateDecimalExpression(final ContextResult result, final String expression, final ICallback<String> callback) {
		// Each early return of false leaves resuming and error reporting to runRequest.
		if (!this.validateExpression(expression))
		{
			reporter.reportError("Unable to validate expression: " + reporter.getStatus());
			return false;
		}
		
		final String sessionId = result.getContext().getSessionId();
		final DsfSession session = DsfSession.getSession(sessionId);
		if (session == null)
		{
			reporter.reportError("Unable to retrieve session by id: " + sessionId);
			return false;
		}

		// The tracker is used only to look up the service and is disposed straight away; the
		// service reference it returned is still used afterwards.
		DsfServicesTracker tracker = new DsfServicesTracker(Activator.getContext(), sessionId);
		

		final IExpressions expressionService = tracker.getService(IExpressions.class);
		tracker.dispose();
		if (expressionService == null)
		{
			reporter.reportError("Unable to get expression service");
			return false;
		}

		
		
		final IExpressionDMContext expressionContext = expressionService.createExpression(result.getContext(), expression);
		if (expressionContext == null)
		{
			reporter.reportError("Unable to create expression context");
			return false;
		}

		
		// This monitor runs on the session executor and finishes the request, because the value
		// arrives only after this method has returned.
		final DataRequestMonitor<FormattedValueDMData> formatValueMonitor = new DataRequestMonitor<FormattedValueDMData>(session.getExecutor(), null)
		{
			@Override
			protected void handleSuccess() {
				Debug.println(ExpressionReader.class, "formatValueMonitor.handleSuccess", "called");

				
				
				// For an int variable holding 42, the decimal formatted value is "42".
				String formatted = getData().getFormattedValue();
				
				Debug.println(ExpressionReader.class, "formatValueMonitor.handleSuccess", String.format("Formatted value: %s", formatted));

				result.resume();
				callback.onSuccess(formatted);
			}
			
			
			@Override
			protected void handleError() {
				reporter.reportError("Unable to read expression: '" + expression + "'");
				result.resume();
				callback.onError(ErrorType.RESOLVE_EXPRESSION_FAILED, reporter.getStatus());
				return;			
			}
		};

		// Requesting DECIMAL_FORMAT makes the service do the formatting, so no byte decoding
		// happens on this path.
		FormattedValueDMContext formattedValueContext = expressionService.getFormattedValueContext(expressionContext, IFormattedValues.DECIMAL_FORMAT);
		expressionService.getFormattedExpressionValue(formattedValueContext, formatValueMonitor);
		
		Debug.println(this, "evaulateExpression", "evaluate success");
		// True here means the request was sent, not that a value was read.
		return true;
	}

	/* 
	 * Resolves the expression, its data and its address, then reads the value from memory
	 */
	private boolean evaluateAddressExpression(final ContextResult result, final String expression, final ICallback<String> callback) {
		if (!this.validateExpression(expression))
		{
			reporter.reportError("Unable to validate expression: " + reporter.getStatus());
			return false;
		}
		
		final String sessionId = result.getContext().getSessionId();
		final DsfSession session = DsfSession.getSession(sessionId);
		if (session == null)
		{
			reporter.reportError("Unable to retrieve session by id: " + sessionId);
			return false;
		}

		DsfServicesTracker tracker = new DsfServicesTracker(Activator.getContext(), sessionId);
		

		final IExpressions expressionService = tracker.getService(IExpressions.class);
		tracker.dispose();
		if (expressionService == null)
		{
			reporter.reportError("Unable to get expression service");
			return false;
		}

		
		
		final IExpressionDMContext expressionContext = expressionService.createExpression(result.getContext(), expression);
		if (expressionContext == null)
		{
			reporter.reportError("Unable to create expression context");
			return false;
		}

		// The Ref carries the expression data from dataMonitor to addressMonitor, because
		// anonymous classes can capture only final locals.
		final Ref<IExpressionDMData> expressionData = new Ref<IExpressionDMData>();
	
		// This monitor is declared before dataMonitor because dataMonitor issues the address
		// request with it; it needs both the address and the stored type data.
		final DataRequestMonitor<IExpressionDMAddress> addressMonitor = new DataRequestMonitor<IExpressionDMAddress>(session.getExecutor(), null)
		{
			@Override
			protected void handleSuccess() {
				Debug.println(ExpressionReader.class, "addressMonitor.handleSuccess", "start");
				IExpressionDMAddress addressData = getData();
				IExpressionDMData dmData = expressionData.value;
				if (dmData == null)
				{
					reporter.reportError("No IExpressionDMData");
					result.resume();
					callback.onError(ErrorType.RESOLVE_EXPRESSION_FAILED, reporter.getStatus());
					return;
				}
				
				Debug.println(ExpressionReader.class, "addressMonitor.handleSuccess", "reading memory");
				readMemory(result, dmData, addressData, callback);
			}
			

			
			@Override
			protected void handleError() {
				reporter.reportError("Unable to read expression address data: '" + expression + "'");
				result.resume();
				callback.onError(ErrorType.RESOLVE_EXPRESSION_FAILED, reporter.getStatus());
				return;			
			}
		};
	
		// This is the first step of the chain, and it fetches the expression's type information
		// needed for decoding.
		final DataRequestMonitor<IExpressionDMData> dataMonitor = new DataRequestMonitor<IExpressionDMData>(session.getExecutor(), null)
		{
			@Override
			protected void handleSuccess() {
				Debug.println(ExpressionReader.class, "dataMonitor.handleSuccess", "called");
	
				// The data is stored before the address request is issued, so addressMonitor
				// always sees it once that request succeeds.
				expressionData.value = getData();
				expressionService.getExpressionAddressData(expressionContext, addressMonitor);
			}

			@Override
			protected void handleError() {
				reporter.reportError("Unable to read expression: '" + expression + "'");
				result.resume();
				callback.onError(ErrorType.RESOLVE_EXPRESSION_FAILED, reporter.getStatus());
				return;			
			}
		};
		// Starts the chain data → address → memory read; the result is delivered from readMemory's
		// callback.
		expressionService.getExpressionData(expressionContext, dataMonitor);
		
		Debug.println(this, "evaulateExpression", "evaluate success");
		return true;
	}
	
	/* 
	 * This method reads "size" bytes, starting at memory address "address".
	 * Since memory read requires asynch callbacks, this is done using the reader callback specified as argument.
	 */
	private void readMemory(final ContextResult result,  final IExpressionDMData data, final IExpressionDMAddress address, final ICallback<String> callback) {
		Debug.println(this, "readMemory", "called");
		try {
			Debug.printlnSpam(this, "readMemory", "Calling MemoryReader.getInstance()");
			final MemoryReader reader = MemoryReader.getInstance();
			if (reader == null)
			{
				reporter.reportError("Unable to get MemoryReader");
				result.resume();
				callback.onError(ErrorType.RESOLVE_EXPRESSION_FAILED, reporter.getStatus());
				return;
			}
			
			// The address and byte count come from the expression's address data; for example, a
			// 4-byte int at 0x20000010 gives a 4-byte read from that hex address.
			String addr = address.getAddress().toHexAddressString();
			int size = address.getSize();
			
			Debug.println(this, "readMemory", String.format("Calling reader.readMemoryAsync(%s, %d)", addr, size));

			// The read uses the handler stored in the context result, and its callback resumes the
			// context on every branch.
			reader.readMemoryAsync(result.getHandler(), addr, size, new ICallback<byte[]>()
			{
	
				@Override
				public void onError(ErrorType type, String message) {
					Debug.println(ExpressionReader.class, "readMemoryAsync.onError", String.format( "creating failure message: %s", message));
					reporter.reportError(String.format("readMemory.onError: %s", message));
					result.resume();
					callback.onError(type, reporter.getStatus());
				}
	
				@Override
				public void onSuccess(byte[] bytes) {
					Ref<Object> value = new Ref<Object>();
					// A false result means the reporter already holds the reason, and that reason
					// is included in the new message.
					if (!tryDecodeValue(bytes, data, value)) {
						reporter.reportError(String.format("Unable to decode value: %s", reporter.getStatus()));
						result.resume();
						callback.onError(ErrorType.RESOLVE_EXPRESSION_FAILED, reporter.getStatus());
						return;
					}
					
					// A successful decode that produced no value is still treated as a failure.
					if (value.value == null) {
						reporter.reportError("No valid value decoded");
						result.resume();
						callback.onError(ErrorType.RESOLVE_EXPRESSION_FAILED, reporter.getStatus());
						return;
					}
					
					Debug.println(ExpressionReader.class, "readMemoryAsync.onSuccess", "creating success message");				
					result.resume();
					// The boxed number's toString gives the decimal text; for example, Integer 42
					// becomes "42".
					callback.onSuccess(value.value.toString());
				}
			});
		} catch (Exception ex) {
			// This catches failures raised while the read is being set up or issued, so the
			// context is still resumed and the callback notified.
			reporter.reportError(String.format("Error in VariagbleReader.readMemory: %s", ex.getMessage()));	
			result.resume();
			callback.onError(ErrorType.RESOLVE_EXPRESSION_FAILED, reporter.getStatus());
		}
	}

	/**
	 * Chooses a decoder from the expression's basic type. Basic values are decoded by type id,
	 * falling back to type name, and pointers by byte length, while composites go to decoders that
	 * always fail. A basic or composite type with neither an id nor a name, or any other basic
	 * type kind, reaches the "Unhandled basic type" error. Exceptions, including those from
	 * ByteHelper, are reported and give false.
	 */
	private boolean tryDecodeValue(byte[] bytes, IExpressionDMData data, Ref<Object> value) {

		try {
			// A null basic type makes the switch throw a NullPointerException, which the catch
			// below turns into a reported error.
			switch (data.getBasicType()) {
			case basic:
				{	
					String typeId = data.getTypeId();
					String name = data.getTypeName();
					if (!StringUtils.isNullOrEmpty(typeId)) {
						return tryDecodeBasicTypeId(bytes, typeId, value);
					} else if (!StringUtils.isNullOrEmpty(name)) {
						return tryDecodeBasicTypeName(bytes, name, value);						
					}
				}
				break;
			case pointer:
				return tryDecodePointer(bytes, value);
			case composite:
				{
					String typeId = data.getTypeId();
					String name = data.getTypeName();
					if (!StringUtils.isNullOrEmpty(typeId)) {
						return tryDecodeCompositeTypeId(bytes, typeId, value);						
					} else if (!StringUtils.isNullOrEmpty(name)) {
						return tryDecodeCompositeTypeName(bytes, name, value);						
					}
				}
				break;
			}
			
			reporter.reportError(String.format("Unhandled basic type: '%s'", data.getBasicType().toString()));
		} catch (Exception ex) {
			reporter.reportError(String.format("Error decoding (%s): %s", ex.getClass().getSimpleName(), ex.getMessage()));
		}
		
		return false;
	}

	private boolean tryDecodePointer(byte[] bytes, Ref<Object> value) {

		// The pointer is returned as a signed integer of its own width. For example, 4 bytes gives
		// an Integer through the helper's endianness, and 8 bytes gives a Long.
		switch (bytes.length) {
		case 1:
			value.value = bytes[0];
			return true;
		case 2:
			value.value = helper.getShort(bytes, 0);
			return true;
		case 4:
			value.value = helper.getInt(bytes, 0);
			return true;
		case 8:
			value.value = helper.getLong(bytes, 0);
			return true;		
		default:
			reporter.reportError(String.format("Unhandled pointer size: %d", bytes.length));
			return false;
		}
	}

	/**
	 * Always fails with a message, so composite values cannot be read through the address path.
	 */
	private boolean tryDecodeCompositeTypeName(byte[] bytes, String name, Ref<Object> value) {
		reporter.reportError("Decode Composite by Type Name not yet supported");
		return false;
	}

	/**
	 * Always fails with a message, just as decoding by type name does.
	 */
	private boolean tryDecodeCompositeTypeId(byte[] bytes, String typeId, Ref<Object> value) {
		reporter.reportError("Decode Composite by Type Id not yet supported");
		return false;
	}

	/**
	 * Matches by lowercase substring, so "unsigned int" or "long long" falls into the integer
	 * branch, and the width comes from the byte count, not the name. For example, "double" with 4
	 * bytes decodes as a float.
	 */
	private boolean tryDecodeBasicTypeName(byte[] bytes, String name, Ref<Object> value) {
		name = name.toLowerCase();
		// Names that mark pointers or references are rejected.
		if (name.contains("*") || name.contains("&")) {
			reporter.reportError(String.format("Basic type name with unexpected characters: '%s'", name));
			return false;
		} else if (name.contains("byte") || name.contains("char") || name.contains("short") || name.contains("int") || name.contains("long")) {
			// Sizes other than 1, 2, 4 or 8 fall through to the unhandled error below.
			switch (bytes.length) {
			case 1:
				value.value = bytes[0];
				return true;
			case 2:
				value.value = helper.getShort(bytes, 0);
				return true;
			case 4:
				value.value = helper.getInt(bytes, 0);
				return true;
			case 8:
				value.value = helper.getLong(bytes, 0);
				return true;		
			}
		} else if (name.contains("float") || name.contains("double")) {
			// For floating names, only 4-byte and 8-byte reads are decoded.
			switch (bytes.length) {
			case 4:
				value.value = helper.getFloat(bytes, 0);
				return true;
			case 8:
				value.value = helper.getDouble(bytes, 0);
				return true;
			}
		}
		reporter.reportError(String.format("Unhandled basic type name: '%s'", name));
		return false;
	}

	/**
	 * Needs an exact type id match. Integers are decoded by size, a double needs exactly 8 bytes,
	 * and a float exactly 4. A size that does not match falls through to the error.
	 */
	private boolean tryDecodeBasicTypeId(byte[] bytes, String typeId, Ref<Object> value) {
		if ("TYPEID_INTEGER".equals(typeId)) {
			switch (bytes.length) {
			case 1:
				value.value = bytes[0];
				return true;
			case 2:
				value.value = helper.getShort(bytes, 0);
				return true;
			case 4:
				value.value = helper.getInt(bytes, 0);
				return true;
			case 8:
				value.value = helper.getLong(bytes, 0);
				return true;		
			}
		} else if ("TYPEID_DOUBLE".equals(typeId) && bytes.length == 8) {
			value.value = helper.getDouble(bytes, 0);
			return true;
		} else if ("TYPEID_FLOAT".equals(typeId) && bytes.length == 4) {
			value.value = helper.getFloat(bytes, 0);
			return true;
		}
		
		// The caller passes only a non-empty type id here, so typeId is not null.
		reporter.reportError(String.format("Unhandled type id: %s", typeId.toString()));
		return false;
	}
	
	/* 
	 * Ensures the specified expression meets our minimum requirements. 
	 */
	private boolean validateExpression(String expression) {
		// Null and empty expressions are rejected before any session lookup or service call.
		if (StringUtils.isNullOrEmpty(expression)) {
			reporter.reportError("Requested expression is empty string");
			return false;
		}
		
		// Individual characters are not checked
		
		Debug.printlnSpam(this, "validateExpression", String.format("successfully validated '%s'", expression));
		return true;
	}
}
