/*
 * Checks that tryGetIsLittleEndian reports the byte order from a real firmware file, and that it
 * returns false with an error text for a corrupt header and for a missing file. The results are
 * written into the Refs that are passed in.
 */
package com.nornevo.tracealyzer.target;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevo.tracealyzer.util.Ref;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElfReaderTest {

	@Test
	void byteOrderComesFromTheElfHeader(@TempDir Path folder) throws Exception {
		Ref<Boolean> littleEndian = new Ref<Boolean>();
		Ref<String> error = new Ref<String>();
		// The path is relative to the working directory of the test run.
		assertTrue(ElfReader.tryGetIsLittleEndian(Paths.get("../stubs/board/sample/firmware/firmware.elf").toString(), littleEndian, error));
		assertEquals(Boolean.TRUE, littleEndian.value);

		// ELF magic, then an unknown class: the header cannot be read.
		byte[] header = Arrays.copyOf(new byte[] { 0x7F, 'E', 'L', 'F', 3 }, 64);
		Path corrupt = Files.write(folder.resolve("corrupt.elf"), header);
		assertFalse(ElfReader.tryGetIsLittleEndian(corrupt.toString(), littleEndian, error));
		assertEquals("Unknown ELF class 3", error.value);

		// The error Ref is overwritten by each failing call.
		assertFalse(ElfReader.tryGetIsLittleEndian(folder.resolve("missing.elf").toString(), littleEndian, error));
		assertEquals("File is not valid", error.value);
	}
}
