/*
 * Reads an ELF binary's header to report its byte order. Results come back through Ref
 * out-parameters, and the boolean return says whether isLittleEndian was set. On failure, error
 * may hold a message.
 */
package com.nornevo.tracealyzer.target;

import com.nornevo.tracealyzer.util.Ref;
import com.nornevo.tracealyzer.util.StringUtils;

import java.io.File;

import org.eclipse.cdt.utils.elf.Elf;

public final class ElfReader
{
    private ElfReader()
    {
    }

    /**
     * Is the target or binary little endian.
     */
    public static boolean tryGetIsLittleEndian(String path, Ref<Boolean> isLittleEndian, Ref<String> error)
    {
        try
        {
            // A null or empty path returns false without touching error.
            if (StringUtils.isNullOrEmpty(path))
            {
                return false;
            }

            File file = new File(path);
            if (!file.exists() || !file.isFile() || !file.canRead())
            {
                error.value = "File is not valid";
                return false;
            }

            Elf elf = null;

            try
            {
                elf = new Elf(path);

                Elf.ELFhdr header = elf.getELFhdr();

                // The EI_DATA identification byte decides the result: ELFDATA2LSB gives true, and
                // any other value, big endian included, gives false.
                isLittleEndian.value = (header.e_ident[Elf.ELFhdr.EI_DATA] == Elf.ELFhdr.ELFDATA2LSB);
            }
            finally
            {
                // Failures while disposing are swallowed, so they cannot replace an already
                // computed result or an earlier exception.
                try
                {
                    if (elf != null)
                    {
                        elf.dispose();
                    }
                }
                catch (Exception ex)
                {
                }
            }

            return true;
        }
        catch (Exception ex)
        {
            // Any exception while opening or parsing the file lands here, with its message passed
            // back through error.
            error.value = ex.getMessage();
            return false;
        }
    }
}
