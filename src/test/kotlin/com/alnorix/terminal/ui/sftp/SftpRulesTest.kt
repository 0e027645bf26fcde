/*
 * Pins the pure SFTP helper rules to fixed inputs: permission strings turned into octal, name
 * checks for the server and for the local disk, size labels, and how SftpUiState.visibleFiles
 * filters and orders a listing. The listing tests share one set of RemoteFile entries and compare
 * only the names that visibleFiles yields, so each case changes just the state flags it copies in.
 */
package com.alnorix.terminal.ui.sftp

import com.alnorix.terminal.ssh.RemoteFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SftpRulesTest {
    @Test
    fun `permissionsToOctal reads rwx groups, counts lowercase s and t as execute, and falls back to 644`() {
        // Each rwx triple after the type character sums r=4, w=2 and x=1, so rwx=7, r-x=5 and
        // ---=0.
        assertEquals("750", permissionsToOctal("-rwxr-x---"))
        // Lowercase s and t count as execute: rws=7, r-x=5, r-t=5.
        assertEquals("755", permissionsToOctal("-rwsr-xr-t"))
        // Uppercase S and T count as no execute: r-S=4, r-x=5, --T=0.
        assertEquals("450", permissionsToOctal("-r-Sr-x--T"))
        // A string of the wrong shape, here only three characters, gives 644.
        assertEquals("644", permissionsToOctal("rwx"))
    }

    @Test
    fun `validateName refuses blank, slashes and dot names`() {
        assertEquals("Required", validateName("  "))
        assertEquals("Names cannot contain /", validateName("a/b"))
        // Surrounding spaces are trimmed before the check, so " .. " is refused as a dot name,
        // while a name that only starts with a dot passes.
        assertEquals("Not a valid name", validateName(" .. "))
        assertNull(validateName(".profile"))
    }

    @Test
    fun `safeLocalName replaces forbidden characters, trims dots and guards device names`() {
        // Each forbidden character becomes one underscore, and the extension is kept.
        assertEquals("a_b_c_.txt", safeLocalName("a:b*c?.txt"))
        assertEquals("tab_x", safeLocalName("tab\tx"))
        // Trailing dots and spaces are stripped; a name made only of dots collapses to "_".
        assertEquals("name", safeLocalName("name. ."))
        assertEquals("_", safeLocalName("..."))
        // Reserved device names get a leading underscore even with an extension and in any case,
        // but COM10 is not one of them.
        assertEquals("_con.txt", safeLocalName("con.txt"))
        assertEquals("_LPT1", safeLocalName("LPT1"))
        assertEquals("COM10", safeLocalName("COM10"))
    }

    @Test
    fun `formatSize steps through the units with one decimal`() {
        assertEquals("1023 B", formatSize(1023))
        assertEquals("1.5 KB", formatSize(1536))
        assertEquals("1.0 MB", formatSize(1L shl 20))
        // 2^51 bytes is 2048 × 2^40, so TB is the last unit and the count simply keeps growing.
        assertEquals("2048.0 TB", formatSize(1L shl 51))
    }

    /**
     * The path is "/" plus the name, and the permission string follows the dir flag.
     */
    private fun entry(name: String, dir: Boolean = false, size: Long = 0, at: Long = 0) =
        RemoteFile(name, "/$name", dir, false, size, at, if (dir) "drwxr-xr-x" else "-rw-r--r--")

    private val listing = listOf(
        entry("b.txt", size = 10, at = 3), entry(".env", size = 5, at = 9), entry("A.log", size = 30, at = 1),
        entry("zdir", dir = true, at = 1), entry("Pictures", dir = true, at = 5),
    )

    private fun SftpUiState.names() = visibleFiles.map { it.name }

    @Test
    fun `visibleFiles hides dot files, keeps folders first and sorts by the chosen order`() {
        val state = SftpUiState(files = listing)
        // By default .env is hidden, folders come first, and names sort ignoring case, so A.log
        // comes before b.txt.
        assertEquals(listOf("Pictures", "zdir", "A.log", "b.txt"), state.names())
        // SIZE puts files in descending size, 30, 10 and 5, and the folders still lead.
        assertEquals(listOf("zdir", "Pictures", "A.log", "b.txt", ".env"), state.copy(showHidden = true, sort = SftpSort.SIZE).names())
        // DATE is newest first: Pictures (5) before zdir (1), then .env (9), b.txt (3) and A.log
        // (1).
        assertEquals(listOf("Pictures", "zdir", ".env", "b.txt", "A.log"), state.copy(showHidden = true, sort = SftpSort.DATE).names())
    }

    @Test
    fun `visibleFiles filters by name ignoring case and leaves out only a folder named Pictures when asked`() {
        val state = SftpUiState(files = listing + entry("Pictures.txt"))
        // The filter is trimmed and matched ignoring case, so " a.L " keeps only A.log.
        assertEquals(listOf("A.log"), state.copy(filter = " a.L ").names())
        // Only the folder is dropped; the file Pictures.txt stays and sorts by name after b.txt.
        assertEquals(listOf("zdir", "A.log", "b.txt", "Pictures.txt"), state.copy(hidePicturesFolder = true).names())
    }
}
