/*
 * Part of the simulated board stand-in: gives memory blocks of a simulated board, read from its
 * target description.
 */
package com.nornevo.tracealyzer.stubs.board;

import java.math.BigInteger;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * Serves memory blocks from the bytes of the target description's regions rather than from a
 * running target. A read succeeds only when one region holds every requested byte. Blocks can't be
 * written, moved to another base address or tracked for changes.
 */
public final class SimulatedMemoryRetrieval implements IMemoryBlockRetrievalExtension {

	private final TargetDescription target;

	SimulatedMemoryRetrieval(TargetDescription target) {
		this.target = target;
	}

	/** The expression is an address, in hexadecimal with 0x or in decimal, or a symbol name. */
	@Override
	public IMemoryBlockExtension getExtendedMemoryBlock(String expression, Object context) throws DebugException {
		String text = expression == null ? "" : expression.trim();
		long address;
		if (text.matches("(?i)0x\\p{XDigit}+|\\d+")) {
			address = TargetDescription.parseAddress(text);
		} else if (target.getSymbol(text) != null) {
			address = target.getSymbol(text).address();
		} else {
			throw failure("No address or symbol: '" + text + "'");
		}
		// The block starts at the address and spans its first byte, which must be readable.
		Block block = new Block(text, address, 1);
		block.getBytes();
		return block;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return new Block(Long.toString(startAddress), startAddress, length);
	}

	private static DebugException failure(String message) {
		return new DebugException(SimulatedBoard.error(message));
	}

	/** Memory of the target from a base address on; writing and change tracking are not supported. */
	private final class Block implements IMemoryBlockExtension {
		private final String expression;
		private final long address;
		private final long length;

		Block(String expression, long address, long length) {
			this.expression = expression;
			this.address = address;
			this.length = length;
		}

		@Override
		public MemoryByte[] getBytesFromAddress(BigInteger from, long units) throws DebugException {
			byte[] bytes = units < 0 || units > Integer.MAX_VALUE ? null : target.read(from.longValue(), (int) units);
			if (bytes == null) {
				throw failure(String.format("No memory at 0x%x, %d bytes", from, units));
			}
			byte flags = (byte) (MemoryByte.READABLE | MemoryByte.ENDIANESS_KNOWN
					| (target.isLittleEndian() ? 0 : MemoryByte.BIG_ENDIAN));
			MemoryByte[] memory = new MemoryByte[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				memory[i] = new MemoryByte(bytes[i], flags);
			}
			return memory;
		}

		@Override
		public MemoryByte[] getBytesFromOffset(BigInteger offset, long units) throws DebugException {
			return getBytesFromAddress(getBigBaseAddress().add(offset), units);
		}

		@Override
		public byte[] getBytes() throws DebugException {
			MemoryByte[] memory = getBytesFromAddress(getBigBaseAddress(), length);
			byte[] bytes = new byte[memory.length];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = memory[i].getValue();
			}
			return bytes;
		}

		@Override
		public String getExpression() {
			return expression;
		}

		@Override
		public BigInteger getBigBaseAddress() {
			return BigInteger.valueOf(address);
		}

		@Override
		public long getStartAddress() {
			return address;
		}

		@Override
		public long getLength() {
			return length;
		}

		@Override
		public BigInteger getBigLength() {
			return BigInteger.valueOf(length);
		}

		@Override
		public int getAddressSize() {
			return target.getPointerSize();
		}

		@Override
		public int getAddressableSize() {
			return 1;
		}

		@Override
		public IMemoryBlockRetrieval getMemoryBlockRetrieval() {
			return SimulatedMemoryRetrieval.this;
		}

		@Override
		public String getModelIdentifier() {
			return SimulatedBoard.OWNER_ID;
		}

		/** No limits known: null. */
		@Override
		public BigInteger getMemoryBlockStartAddress() {
			return null;
		}

		@Override
		public BigInteger getMemoryBlockEndAddress() {
			return null;
		}

		@Override
		public boolean supportBaseAddressModification() {
			return false;
		}

		@Override
		public boolean supportsChangeManagement() {
			return false;
		}

		@Override
		public boolean supportsValueModification() {
			return false;
		}

		@Override
		public void setBaseAddress(BigInteger address) throws DebugException {
			throw failure("not supported");
		}

		/**
		 * Every write fails with a DebugException, since the board's memory comes only from the
		 * description.
		 */
		@Override
		public void setValue(BigInteger offset, byte[] bytes) throws DebugException {
			throw failure("not supported");
		}

		@Override
		public void setValue(long offset, byte[] bytes) throws DebugException {
			throw failure("not supported");
		}

		@Override
		public void connect(Object client) {
		}

		@Override
		public void disconnect(Object client) {
		}

		@Override
		public Object[] getConnections() {
			return new Object[0];
		}

		@Override
		public void dispose() {
		}

		@Override
		public IDebugTarget getDebugTarget() {
			// No debug target or launch stands behind a block, so this and getLaunch give null.
			return null;
		}

		@Override
		public ILaunch getLaunch() {
			return null;
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			return null;
		}
	}
}
