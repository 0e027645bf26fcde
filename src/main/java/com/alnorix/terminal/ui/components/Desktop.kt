package com.alnorix.terminal.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.sun.jna.Native
import com.sun.jna.WString
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.swing.JFileChooser
import org.jetbrains.skia.Image

/** The application logo, decoded once from the bundled icon. */
val AppIcon: ImageBitmap by lazy {
    // Throws a NullPointerException on first use if icon.png is not bundled; later reads reuse the
    // decoded bitmap.
    val bytes =
        object {}.javaClass.getResourceAsStream("/icon.png")!!.use { it.readBytes() }
    Image.makeFromEncoded(bytes).toComposeImageBitmap()
}

/** Put text on the system clipboard. */
fun copyToClipboard(text: String) {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}

/**
 * Daemon thread that scrubs a sensitive clipboard entry once it has sat there for the timeout, so a
 * secret does not linger where any other application could read it.
 */
private val clipboardTimer: ScheduledExecutorService by lazy {
    // Daemon so a pending clear never keeps the JVM alive; if the app exits first, the value is
    // not scrubbed.
    Executors.newSingleThreadScheduledExecutor { runnable: Runnable ->
        Thread(runnable, "clipboard-clear").apply { isDaemon = true }
    }
}

/**
 * Asks Windows to keep the current clipboard contents out of Clipboard History, cloud clipboard
 * sync and clipboard monitors. Any other process can still read the value until the clear timer
 * has run.
 *
 * Does nothing outside Windows.
 */
private fun excludeFromClipboardHistory() {
    if (!System.getProperty("os.name").startsWith("Windows")) return
    val user = Native.load("user32", WinClipboard::class.java)
    val kernel = Native.load("kernel32", WinMemory::class.java)

    var opened = false
    // Another process may hold the clipboard open; try ten times with 20ms pauses, about 200ms at
    // most.
    repeat(10) {
        if (!opened) opened = user.OpenClipboard(null)
        if (!opened) Thread.sleep(20)
    }
    if (!opened) return
    try {
        for (name in
            listOf(
                "ExcludeClipboardContentFromMonitorProcessing",
                "CanIncludeInClipboardHistory",
                "CanUploadToCloudClipboard",
            )) {
            val format = user.RegisterClipboardFormatW(WString(name))
            // GMEM_MOVEABLE | GMEM_ZEROINIT
            val handle = kernel.GlobalAlloc(0x0042, 4)
            if (handle != null) user.SetClipboardData(format, handle)
        }
    } finally {
        // Closed even when registration or allocation throws, so other processes are not locked
        // out.
        user.CloseClipboard()
    }
}

/**
 * Put a sensitive value on the clipboard, keep it out of Windows clipboard history, and scrub it
 * again shortly after.
 */
fun copySecretToClipboard(text: String) {
    // Copy first: a later copy replaces every clipboard format, which would drop the markers.
    copyToClipboard(text)
    // Marking failures are ignored so the copy and the scheduled clear still happen.
    runCatching { excludeFromClipboardHistory() }
    // Only clear this value, not whatever has been copied in the meantime.
    clipboardTimer.schedule(
        { runCatching { if (clipboardText() == text) copyToClipboard("") } },
        30,
        TimeUnit.SECONDS,
    )
}

/** The string currently on the clipboard, if there is one. */
fun clipboardText(): String? =
    runCatching {
            // Reading throws when the clipboard is busy or holds no text; both become null.
            Toolkit.getDefaultToolkit()
                .systemClipboard
                .getData(DataFlavor.stringFlavor) as? String
        }
        .getOrNull()

/** The frame Swing dialogs should hang off so they stay modal to this app. */
private fun ownerFrame(): Frame? {
    var window = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    // Walk owners up from the focused window, which may be a dialog, to its Frame; with no focused
    // window, use the first visible frame.
    while (window != null && window !is Frame) window = window.owner
    return (window as? Frame)
        ?: Frame.getFrames().firstOrNull { it.isVisible }
}

/** Native "open file" dialog. Returns the chosen file, or null if cancelled. */
fun chooseFileToOpen(
    title: String,
    extensions: List<String> = emptyList(),
    directory: File? = null,
): File? {
    val dialog = FileDialog(ownerFrame(), title, FileDialog.LOAD)
    directory?.let { dialog.directory = it.absolutePath }
    if (extensions.isNotEmpty()) {
        // For ["txt", "csv"] this sets the pattern "*.txt;*.csv".
        dialog.file = extensions.joinToString(";") { "*.$it" }
    }
    dialog.isVisible = true
    // isVisible blocks until the dialog closes; a null file means it was cancelled.
    val name = dialog.file ?: return null
    return File(dialog.directory, name)
}

/** Native "save file" dialog. Returns the chosen file, or null if cancelled. */
fun chooseFileToSave(title: String, defaultName: String, directory: File? = null): File? {
    val dialog = FileDialog(ownerFrame(), title, FileDialog.SAVE)
    directory?.let { dialog.directory = it.absolutePath }
    dialog.file = defaultName
    dialog.isVisible = true
    val name = dialog.file ?: return null
    return File(dialog.directory, name)
}

/** Swing directory chooser, returns the chosen directory or null if cancelled. */
fun chooseDirectory(title: String, directory: File? = null): File? {
    val chooser = JFileChooser(directory)
    chooser.dialogTitle = title
    chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    return if (chooser.showOpenDialog(ownerFrame()) == JFileChooser.APPROVE_OPTION) {
        chooser.selectedFile
    } else {
        null
    }
}

/** Runnable content is handed to Windows' own "open with" picker rather than executed. */
private val RUNNABLE_EXTENSIONS =
    setOf(
        "exe",
        "bat",
        "cmd",
        "com",
        "ps1",
        "psm1",
        "vbs",
        "vbe",
        "js",
        "jse",
        "wsf",
        "wsh",
        "hta",
        "lnk",
        "scr",
        "msi",
        "msc",
        "reg",
        "url",
        "jar",
        "cpl",
        "pif",
    )

/** Hand a file to the operating system's installed handler. */
fun openWithSystem(file: File) {
    // Lowercased so "SETUP.EXE" matches; a name without an extension gives "" and goes to the
    // default handler.
    val extension = file.extension.lowercase()
    if (extension in RUNNABLE_EXTENSIONS) {
        // Let the user pick a handler instead of running the file.
        ProcessBuilder("rundll32.exe", "shell32.dll,OpenAs_RunDLL", file.absolutePath).start()
    } else {
        Desktop.getDesktop().open(file)
    }
}

/**
 * Reveal a file in Windows Explorer, falling back to opening its folder.
 *
 * Uses `explorer.exe /select,<path>`.
 */
fun showInExplorer(file: File) {
    // onFailure covers only a failed launch, not explorer reporting an error; the fallback opens
    // the parent folder, or the file itself when it has none.
    runCatching { ProcessBuilder("explorer.exe", "/select,", file.absolutePath).start() }
        .onFailure { Desktop.getDesktop().open(file.parentFile ?: file) }
}
