/*
 * Part of the simulated board stand-in: the description of a simulated target (byte order,
 * pointer width, memory regions and symbols), parsed from a plain text file such as
 * sample/target.txt, whose header comment explains the format.
 */
package com.nornevo.tracealyzer.stubs.board;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TargetDescription {

	/** Where the bundle and the class path keep the sample description. */
	public static final String SAMPLE_RESOURCE = "/sample/target.txt";

	public enum Kind {
		basic, pointer, composite
	}

	/** A variable of the target; a pointer's pointee names the type it points to, else null. */
	public record Symbol(String name, long address, int size, Kind kind, String typeName, String pointee) {
	}

	private record Region(long start, byte[] bytes) {
		boolean contains(long address, long length) {
			return address >= start && length >= 0 && address + length <= start + bytes.length;
		}
	}

	private ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
	private int pointerSize = 4;
	private final List<Region> regions = new ArrayList<Region>();
	private final Map<String, Symbol> symbols = new LinkedHashMap<String, Symbol>();

	private TargetDescription() {
	}

	/** Parses a description; the stream is read to its end but not closed. */
	public static TargetDescription parse(InputStream in) throws IOException {
		TargetDescription target = new TargetDescription();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		ByteArrayOutputStream contents = null;
		long regionStart = 0;
		int lineNumber = 0;
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			lineNumber++;
			int comment = line.indexOf('#');
			String[] words = (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			try {
				switch (words[0]) {
				case "byteorder" -> target.byteOrder = switch (words[1]) {
					case "little" -> ByteOrder.LITTLE_ENDIAN;
					case "big" -> ByteOrder.BIG_ENDIAN;
					default -> throw new IllegalArgumentException("unknown byte order " + words[1]);
				};
				case "pointersize" -> target.pointerSize = Integer.parseInt(words[1]);
				case "memory" -> {
					target.addRegion(regionStart, contents);
					regionStart = parseAddress(words[1]);
					contents = new ByteArrayOutputStream();
				}
				case "symbol" -> {
					Symbol symbol = new Symbol(words[1], parseAddress(words[2]), Integer.parseInt(words[3]),
							Kind.valueOf(words[4]), words[5], words.length > 6 ? words[6] : null);
					target.symbols.put(symbol.name(), symbol);
				}
				default -> {
					if (contents == null) {
						throw new IllegalArgumentException("bytes outside a memory region");
					}
					for (String word : words) {
						if (word.length() != 2) {
							throw new IllegalArgumentException("not a hex byte: " + word);
						}
						contents.write(Integer.parseInt(word, 16));
					}
				}
				}
			} catch (RuntimeException ex) {
				throw new IOException(String.format("line %d: %s", lineNumber, ex.getMessage()), ex);
			}
		}
		target.addRegion(regionStart, contents);
		return target;
	}

	/** The description shipped as sample/target.txt, from the class path. */
	public static TargetDescription loadSample() throws IOException {
		try (InputStream in = TargetDescription.class.getResourceAsStream(SAMPLE_RESOURCE)) {
			if (in == null) {
				throw new IOException(SAMPLE_RESOURCE + " is not on the class path");
			}
			return parse(in);
		}
	}

	private void addRegion(long start, ByteArrayOutputStream contents) {
		if (contents != null) {
			regions.add(new Region(start, contents.toByteArray()));
		}
	}

	/** Parses "0x..." as hexadecimal, anything else as decimal. */
	public static long parseAddress(String text) {
		String t = text.trim().toLowerCase();
		return t.startsWith("0x") ? Long.parseUnsignedLong(t.substring(2), 16) : Long.parseUnsignedLong(t);
	}

	public ByteOrder getByteOrder() {
		return byteOrder;
	}

	public boolean isLittleEndian() {
		return byteOrder == ByteOrder.LITTLE_ENDIAN;
	}

	public int getPointerSize() {
		return pointerSize;
	}

	/** Null when there is no such symbol. */
	public Symbol getSymbol(String name) {
		return symbols.get(name);
	}

	/** The size of a symbol of that type; pointer types ("T*") have the pointer size; -1 if unknown. */
	public int sizeOfType(String typeName) {
		if (typeName.endsWith("*")) {
			return pointerSize;
		}
		for (Symbol symbol : symbols.values()) {
			if (symbol.typeName().equals(typeName)) {
				return symbol.size();
			}
		}
		return -1;
	}

	/** A copy of the bytes at [address, address + length), or null unless one region holds them all. */
	public byte[] read(long address, int length) {
		for (Region region : regions) {
			if (region.contains(address, length)) {
				int from = (int) (address - region.start());
				return Arrays.copyOfRange(region.bytes(), from, from + length);
			}
		}
		return null;
	}

	/** The symbol's value, unsigned, read with its size in the target's byte order; null if unreadable. */
	public Long readValue(Symbol symbol) {
		byte[] bytes = symbol.size() > 8 ? null : read(symbol.address(), symbol.size());
		if (bytes == null) {
			return null;
		}
		long value = 0;
		for (int i = 0; i < bytes.length; i++) {
			int index = isLittleEndian() ? bytes.length - 1 - i : i;
			value = (value << 8) | (bytes[index] & 0xff);
		}
		return value;
	}
}
