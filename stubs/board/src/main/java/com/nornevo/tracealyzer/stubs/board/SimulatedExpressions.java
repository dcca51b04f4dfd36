/*
 * Part of the simulated board stand-in: evaluates expressions on a simulated board from its
 * target description. It knows a symbol's value, sizeof(symbol), sizeof(*pointer) and
 * sizeof(type), and a symbol's type, address and size.
 */
package com.nornevo.tracealyzer.stubs.board;

import com.nornevo.tracealyzer.stubs.board.TargetDescription.Kind;
import com.nornevo.tracealyzer.stubs.board.TargetDescription.Symbol;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.cdt.utils.Addr64;

/**
 * Answers expression requests from the target description, not from a debugger. It understands
 * only a bare symbol name and sizeof of a name, of a pointer type or of a dereferenced pointer,
 * where a GDB-backed service evaluates any C expression. Any IllegalArgumentException a request
 * raises becomes an error status on its monitor.
 */
public final class SimulatedExpressions implements IExpressions {

	private static final Pattern SIZEOF = Pattern.compile("sizeof\\s*\\((.*)\\)", Pattern.DOTALL);
	private static final Pattern NAME = Pattern.compile("[A-Za-z_]\\w*");

	private final SimulatedBoard board;

	SimulatedExpressions(SimulatedBoard board) {
		this.board = board;
	}

	private record ExpressionContext(String getSessionId, String getExpression) implements IExpressionDMContext {
		@Override
		public <T> T getAdapter(Class<T> adapter) {
			return null;
		}
	}

	private record Data(BasicType getBasicType, String getTypeName) implements IExpressionDMData {
		@Override
		public String getTypeId() {
			return null;
		}
	}

	private record Address(IAddress getAddress, int getSize) implements IExpressionDMAddress {
	}

	@Override
	public IExpressionDMContext createExpression(IDMContext context, String expression) {
		return new ExpressionContext(context == null ? board.getSession().getId() : context.getSessionId(), expression);
	}

	@Override
	public FormattedValueDMContext getFormattedValueContext(IDMContext context, String formatId) {
		return new FormattedValueDMContext(context, formatId);
	}

	@Override
	public void getFormattedExpressionValue(FormattedValueDMContext context, DataRequestMonitor<FormattedValueDMData> rm) {
		complete(rm, () -> {
			// Only DECIMAL_FORMAT is served. Other formats, such as the hexadecimal one a
			// debugger-backed service gives, end in an error status.
			if (!DECIMAL_FORMAT.equals(context.getFormatID())) {
				throw new IllegalArgumentException("Unsupported format: " + context.getFormatID());
			}
			rm.setData(new FormattedValueDMData(Long.toUnsignedString(evaluate(expressionOf(context.getParent())))));
		});
	}

	@Override
	public void getExpressionData(IExpressionDMContext context, DataRequestMonitor<IExpressionDMData> rm) {
		complete(rm, () -> {
			Symbol symbol = symbol(expressionOf(context));
			rm.setData(new Data(IExpressionDMData.BasicType.valueOf(symbol.kind().name()), symbol.typeName()));
		});
	}

	@Override
	public void getExpressionAddressData(IExpressionDMContext context, DataRequestMonitor<IExpressionDMAddress> rm) {
		complete(rm, () -> {
			Symbol symbol = symbol(expressionOf(context));
			IAddress address = board.getTarget().getPointerSize() == 8 ? new Addr64(BigInteger.valueOf(symbol.address()))
					: new Addr32(symbol.address());
			rm.setData(new Address(address, symbol.size()));
		});
	}

	/** Runs the request, turns its IllegalArgumentException into an error status, then completes rm. */
	private static void complete(RequestMonitor rm, Runnable request) {
		try {
			request.run();
		} catch (IllegalArgumentException ex) {
			rm.setStatus(SimulatedBoard.error(ex.getMessage()));
		}
		rm.done();
	}

	private String expressionOf(IDMContext context) {
		if (!(context instanceof ExpressionContext expression)
				|| !expression.getSessionId().equals(board.getSession().getId())) {
			throw new IllegalArgumentException("Not an expression of the simulated board: " + context);
		}
		return expression.getExpression() == null ? "" : expression.getExpression().trim();
	}

	private long evaluate(String expression) {
		Matcher sizeof = SIZEOF.matcher(expression);
		if (sizeof.matches()) {
			return sizeOf(sizeof.group(1).replaceAll("\\s+", ""));
		}
		Symbol symbol = symbol(expression);
		if (symbol.kind() == Kind.composite) {
			throw new IllegalArgumentException("A composite has no scalar value: " + expression);
		}
		Long value = board.getTarget().readValue(symbol);
		if (value == null) {
			throw new IllegalArgumentException("Cannot read memory of " + expression);
		}
		return value;
	}

	/** The operand has no whitespace: "*pointer", "symbol" or "type". */
	private long sizeOf(String operand) {
		TargetDescription target = board.getTarget();
		if (operand.startsWith("*")) {
			Symbol pointer = symbol(operand.substring(1));
			int size = pointer.kind() == Kind.pointer && pointer.pointee() != null ? target.sizeOfType(pointer.pointee()) : -1;
			if (size < 0) {
				throw new IllegalArgumentException("Unknown type behind " + operand);
			}
			return size;
		}
		Symbol symbol = target.getSymbol(operand);
		int size = symbol != null ? symbol.size() : target.sizeOfType(operand);
		if (size < 0 || !NAME.matcher(operand.replaceAll("\\*+$", "")).matches()) {
			throw new IllegalArgumentException("No symbol or type: " + operand);
		}
		return size;
	}

	private Symbol symbol(String name) {
		if (!NAME.matcher(name).matches()) {
			throw new IllegalArgumentException("Malformed expression: '" + name + "'");
		}
		Symbol symbol = board.getTarget().getSymbol(name);
		if (symbol == null) {
			throw new IllegalArgumentException("No symbol: " + name);
		}
		return symbol;
	}
}
