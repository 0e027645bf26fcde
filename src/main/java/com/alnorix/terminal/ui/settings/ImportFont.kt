package com.alnorix.terminal.ui.settings

import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.terminal.TerminalFonts
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies the picked font file into the fonts directory off the main thread. */
suspend fun importFontFile(
    container: AppContainer,
    file: File,
): Result<Unit> =
    withContext(Dispatchers.IO) {
        // Failures come back as a failed Result rather than throwing, and the caller decides how
        // to report them.
        runCatching { TerminalFonts.importCustomFont(container.dirs, file) }
    }
