/*
 * Checks PinStore, which keeps the app-lock PIN as a salted hash in a single file in the data
 * folder. The test sets, checks, resets and clears the PIN, and reads the stored file each time.
 */
package com.alnorix.terminal.ui.settings

import com.alnorix.terminal.data.AppDirs
import java.io.File
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PinStoreTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun keepsOnlyASaltedHashOfThePin() {
        val dirs = AppDirs(dir)
        val store = PinStore(dirs)
        assertFalse(store.isSet())
        assertFalse(store.check("1234".toCharArray()))

        store.set("1234".toCharArray())
        // The data folder must hold exactly one file, and that file must not contain the PIN
        // digits.
        val first = dirs.data.listFiles()!!.single().readText()
        assertFalse(first.contains("1234"))
        // A new PinStore on the same folder accepts the PIN, so the check works from the file
        // alone.
        assertTrue(PinStore(dirs).check("1234".toCharArray()))
        assertFalse(store.check("12345".toCharArray()))

        store.set("1234".toCharArray())
        // Setting the same PIN again writes different contents, showing that a new salt is used
        // each time.
        assertNotEquals(first, dirs.data.listFiles()!!.single().readText())

        store.clear()
        assertFalse(store.isSet())
        assertFalse(store.check("1234".toCharArray()))
    }
}
