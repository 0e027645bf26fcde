package com.alnorix.terminal.terminal

import com.alnorix.terminal.Log
import com.alnorix.terminal.data.AppSettings
import com.alnorix.terminal.data.LocalShellKind
import com.pty4j.Command
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.io.IOException
import java.util.TreeMap

/**
 * Finds and launches the local shells: Windows PowerShell, PowerShell 7, Command Prompt, WSL
 * and Git Bash. Only state is where we keep our startup files.
 */
class LocalShells(private val appDir: File) {

    init {
        // Unless pty4j.tmpdir is already set, pty4j unpacks its native files under
        // %LOCALAPPDATA%\NoCapTerminal\native (or appDir\native without LOCALAPPDATA).
        if (System.getProperty(PTY4J_TMPDIR).isNullOrBlank()) {
            val localAppData = env("LOCALAPPDATA")
            val stableDir = if (localAppData != null) File(localAppData, "NoCapTerminal") else appDir
            runCatching {
                // Failing to create the directory or set the property is ignored and leaves
                // pty4j.tmpdir unset.
                val nativeDir = File(stableDir, "native").also { it.mkdirs() }
                System.setProperty(PTY4J_TMPDIR, nativeDir.absolutePath)
            }
        }
    }

    val home: File
        get() = File(System.getProperty("user.home"))

    /** Startup file read by Windows PowerShell and PowerShell 7 after their own profiles. */
    val powershellRc: File
        get() = File(appDir, PS_RC)

    /** Command Prompt run via /K: the prompt is set by `PROMPT` instead, this only sets chcp. */
    val cmdRc: File
        get() = File(appDir, CMD_RC)

    /** bash reads this instead of ~/.bashrc when started as `bash --rcfile`, so it must source
        the user's own ~/.bashrc itself or PATH, aliases and functions would disappear. */
    val bashRc: File
        get() = File(appDir, BASH_RC)

    fun executable(kind: LocalShellKind): File? = when (kind) {
        LocalShellKind.POWERSHELL -> firstExisting(system32("WindowsPowerShell\\v1.0\\powershell.exe"))
            ?: onPath("powershell.exe")
        LocalShellKind.PWSH -> firstExisting(
            env("ProgramFiles")?.let { "$it\\PowerShell\\7\\pwsh.exe" },
            env("ProgramFiles")?.let { "$it\\PowerShell\\7-preview\\pwsh.exe" },
            env("LOCALAPPDATA")?.let { "$it\\Microsoft\\PowerShell\\pwsh.exe" },
        ) ?: onPath("pwsh.exe")
        // ComSpec first, then cmd.exe in System32.
        LocalShellKind.CMD -> firstExisting(env("ComSpec"), system32("cmd.exe"))
        // wsl.exe only counts when at least one distribution is registered.
        LocalShellKind.WSL -> firstExisting(system32("wsl.exe"))?.takeIf { hasWslDistribution() }
        LocalShellKind.GIT_BASH -> firstExisting(
            env("ProgramFiles")?.let { "$it\\Git\\bin\\bash.exe" },
            env("ProgramW6432")?.let { "$it\\Git\\bin\\bash.exe" },
            env("ProgramFiles(x86)")?.let { "$it\\Git\\bin\\bash.exe" },
            env("LOCALAPPDATA")?.let { "$it\\Programs\\Git\\bin\\bash.exe" },
        ) ?: onPath("git.exe")?.parentFile?.parentFile?.let { File(it, "bin\\bash.exe") }
            ?.takeIf(File::isFile)
    }

    /** Shells that can actually start, in menu order. */
    fun available(): List<LocalShellKind> = MENU_ORDER.filter { executable(it) != null }

    /**
     * Never returns a kind that was checked and found missing, except POWERSHELL in the last
     * branch, which is returned without a further check.
     */
    fun resolve(wanted: LocalShellKind): LocalShellKind = when {
        executable(wanted) != null -> wanted
        // A missing PowerShell 7 falls back to Windows PowerShell; other shells fall back to
        // Windows PowerShell when it exists, else to cmd.
        wanted != LocalShellKind.PWSH && executable(LocalShellKind.POWERSHELL) == null ->
            LocalShellKind.CMD
        else -> LocalShellKind.POWERSHELL
    }

    fun createBackend(kind: LocalShellKind, settings: AppSettings): LocalShellBackend {
        val exe = executable(kind) ?: throw IOException("${kind.label} is not installed")
        // The launch commands reference these files, so they are created before the shell starts.
        installStartupFiles()
        return LocalShellBackend(kind.label, command(kind, exe), environment(kind, settings), home)
    }

    internal fun command(kind: LocalShellKind, exe: File): Command = when (kind) {
        LocalShellKind.POWERSHELL, LocalShellKind.PWSH -> Command.CommandList(
            listOf(
                exe.path, "-NoLogo", "-NoExit", "-ExecutionPolicy", "Bypass",
                "-Command", ". '${powershellRc.path.replace("'", "''")}'",
            ),
        )
        // cmd gets its command line as one quoted string.
        LocalShellKind.CMD -> Command.RawCommandString("\"${exe.path}\" /K \"${cmdRc.path}\"")
        // Bash starts in the Linux home and sources the rcfile through its /mnt path.
        LocalShellKind.WSL -> Command.CommandList(
            listOf(exe.path, "--cd", "~", "-e", "bash", "--rcfile", wslPath(bashRc), "-i"),
        )
        // Git Bash gets the rcfile path with forward slashes.
        LocalShellKind.GIT_BASH -> Command.CommandList(
            listOf(exe.path, "--rcfile", bashRc.path.replace('\\', '/'), "-i"),
        )
    }

    internal fun environment(kind: LocalShellKind, settings: AppSettings): Map<String, String> {
        // Windows treats variable names case-insensitively, so Path and PATH must land on one key;
        // removing PROMPT here also catches any casing of it.
        val environment = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        environment.putAll(System.getenv())
        // An inherited PROMPT or NOCAP_ variable would override the settings below.
        environment.keys.removeAll { it.equals("PROMPT", true) || it.startsWith("NOCAP_", true) }
        environment["COLORTERM"] = "truecolor"
        // Tells programs which terminal this is.
        environment["TERM_PROGRAM"] = "NoCapTerminal"

        // The prompt lives in the startup files, this only carries the user's chosen text:
        // editing those files directly keeps working, and changing Settings takes effect in a
        // new tab without overwriting anything.
        settings.promptText.takeIf(String::isNotEmpty)?.let { environment[ENV_PROMPT] = it }
        // Always set to "1" or "0", while NOCAP_PROMPT is left unset for empty text so the startup
        // files fall back to their own default text.
        environment[ENV_PROMPT_DIR] = if (settings.promptShowDirectory) "1" else "0"
        when (kind) {
            LocalShellKind.CMD -> environment["PROMPT"] = cmdPrompt(settings)
            // WSLENV passes the prompt variables on into WSL.
            LocalShellKind.WSL -> environment["WSLENV"] =
                (environment["WSLENV"].orEmpty().split(':').filter(String::isNotBlank) +
                    listOf("$ENV_PROMPT/u", "$ENV_PROMPT_DIR/u")).distinct().joinToString(":")
            LocalShellKind.GIT_BASH -> {
                environment["TERM"] = "xterm-256color"
                // Keeps a LANG the user already has, in any casing.
                environment.putIfAbsent("LANG", "en_US.UTF-8")
            }
            else -> Unit
        }
        return environment
    }

    fun installStartupFiles() {
        appDir.mkdirs()
        // Written with a byte-order mark so Windows PowerShell reads the UTF-8 as UTF-8.
        write(powershellRc, POWERSHELL_RC, bom = true)
        // The text constant uses \n only; the .cmd file gets CRLF line endings.
        write(cmdRc, CMD_RC_TEXT.replace("\n", "\r\n"), bom = false)
        write(bashRc, BASH_RC_TEXT, bom = false)
    }

    private fun write(file: File, text: String, bom: Boolean) {
        // Existing files are left untouched, so user edits survive every launch; a deleted file is
        // written again with the default text on the next backend creation.
        if (file.exists()) return
        try {
            val bytes = if (bom) byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) else ByteArray(0)
            file.writeBytes(bytes + text.encodeToByteArray())
        } catch (e: Exception) {
            Log.w(TAG, "Cannot write $file", e)
        }
    }

    private fun hasWslDistribution(): Boolean = runCatching {
        // A missing key, an empty Lxss key or any registry error all count as no distribution.
        Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, LXSS_KEY) &&
            Advapi32Util.registryGetKeys(WinReg.HKEY_CURRENT_USER, LXSS_KEY).isNotEmpty()
    }.getOrDefault(false)

    /**
     * Blank values count as unset, so a blank ProgramFiles never yields a path like
     * \PowerShell\7\pwsh.exe.
     */
    private fun env(name: String): String? = System.getenv(name)?.takeIf(String::isNotBlank)
    /**
     * Falls back to C:\Windows when SystemRoot is unset or blank.
     */
    private fun system32(path: String) = "${env("SystemRoot") ?: "C:\\Windows"}\\System32\\$path"

    /**
     * Nulls from unset variables are skipped; the first existing regular file wins, so argument
     * order is the search priority.
     */
    private fun firstExisting(vararg paths: String?): File? =
        paths.filterNotNull().map(::File).firstOrNull(File::isFile)

    private fun onPath(name: String): File? = env("PATH")
        ?.split(File.pathSeparatorChar)
        ?.filter(String::isNotBlank)
        ?.map { File(it.trim('"'), name) }
        ?.firstOrNull(File::isFile)

    companion object {
        private const val TAG = "LocalShells"
        const val PS_RC = "nocaprc.ps1"
        const val CMD_RC = "nocaprc.cmd"
        const val BASH_RC = "nocaprc.bash"
        const val ENV_PROMPT = "NOCAP_PROMPT"
        const val ENV_PROMPT_DIR = "NOCAP_PROMPT_DIR"
        private const val LXSS_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Lxss"
        const val PTY4J_TMPDIR = "pty4j.tmpdir"
        private val MENU_ORDER = listOf(
            LocalShellKind.PWSH, LocalShellKind.POWERSHELL,
            LocalShellKind.CMD, LocalShellKind.WSL, LocalShellKind.GIT_BASH,
        )

        // Default startup files, written once and never overwritten.
        internal val POWERSHELL_RC = """# No Cap Terminal: PowerShell startup file, run by every PowerShell tab after your profile.
# Edit freely: this file is never overwritten. Delete it to get the default back.

# UTF-8 output, so ¢@π and other non-ASCII text survive pipes and native programs.
[Console]::OutputEncoding = [System.Text.UTF8Encoding]::new(${'$'}false)
${'$'}OutputEncoding = [Console]::OutputEncoding

# The prompt comes from Settings > Local shell (NOCAP_PROMPT, NOCAP_PROMPT_DIR).
function global:prompt {
    ${'$'}esc = [char]27
    ${'$'}text = if (${'$'}env:NOCAP_PROMPT) { ${'$'}env:NOCAP_PROMPT } else { '' + [char]0xA2 + '@' + [char]0x3C0 + ':' }
    if (${'$'}env:NOCAP_PROMPT_DIR -eq '1') {
        ${'$'}dir = ${'$'}executionContext.SessionState.Path.CurrentLocation.Path
        if (${'$'}HOME -and ${'$'}dir.StartsWith(${'$'}HOME, [StringComparison]::OrdinalIgnoreCase)) { ${'$'}dir = '~' + ${'$'}dir.Substring(${'$'}HOME.Length) }
        "${'$'}esc[1;32m${'$'}text${'$'}esc[1;34m${'$'}dir${'$'}esc[0m${'$'} "
    } else {
        "${'$'}esc[1;32m${'$'}text${'$'}esc[0m "
    }
}
"""

        internal val CMD_RC_TEXT = """@rem No Cap Terminal: Command Prompt startup file, run by every cmd tab.
@rem Edit freely: this file is never overwritten. The prompt itself comes from Settings (PROMPT).
@chcp 65001 >nul
"""

        internal val BASH_RC_TEXT = """# No Cap Terminal: bash startup file for Git Bash and WSL tabs, read instead of ~/.bashrc
# (which it reads first). Edit freely: this file is never overwritten.

[ -r /etc/bash.bashrc ] && . /etc/bash.bashrc
[ -r ~/.bashrc ] && . ~/.bashrc

# The prompt comes from Settings > Local shell. \[ \] bracket invisible sequences for readline.
if [ "${'$'}{NOCAP_PROMPT_DIR:-0}" = 1 ]; then
  PS1='\[\e[1;32m\]'"${'$'}{NOCAP_PROMPT:-¢@π:}"'\[\e[1;34m\]\w\[\e[0m\]\${'$'} '
else
  PS1='\[\e[1;32m\]'"${'$'}{NOCAP_PROMPT:-¢@π:}"'\[\e[0m\] '
fi
"""

        fun label(kind: LocalShellKind): String = when (kind) {
            LocalShellKind.POWERSHELL -> "Windows PowerShell"
            LocalShellKind.PWSH -> "PowerShell 7"
            LocalShellKind.CMD -> "Command Prompt"
            LocalShellKind.WSL -> "WSL"
            LocalShellKind.GIT_BASH -> "Git Bash"
        }

        /** Short label used for tab titles, independent of the menu wording. */
        fun tabTitle(kind: LocalShellKind): String = when (kind) {
            LocalShellKind.POWERSHELL, LocalShellKind.PWSH -> "PowerShell"
            LocalShellKind.CMD -> "cmd"
            LocalShellKind.WSL -> "WSL"
            LocalShellKind.GIT_BASH -> "Git Bash"
        }

        fun cmdPrompt(settings: AppSettings): String {
            // cmd PROMPT codes: $E is ESC, $P the current directory, $$ a literal $.
            val text = settings.promptText.ifEmpty { "¢@π:" }.replace("\$", "\$\$")
            // With the directory shown: "$E[1;32m¢@π:$E[1;34m$P$E[0m$$ " renders green text, the
            // blue directory, then a literal $.
            return if (settings.promptShowDirectory) "\$E[1;32m$text\$E[1;34m\$P\$E[0m\$\$ "
            else "\$E[1;32m$text\$E[0m "
        }

        /** C:\Users\me\.bashrc becomes /mnt/c/Users/me/.bashrc; other paths only get forward slashes. */
        fun wslPath(file: File): String {
            val path = file.absolutePath
            // Only a drive-letter path like C:\... is mapped to /mnt; a UNC path such as
            // \\srv\share just becomes //srv/share.
            if (path.length >= 2 && path[1] == ':') {
                val drive = path[0].lowercaseChar()
                return "/mnt/$drive" + path.substring(2).replace('\\', '/')
            }
            return path.replace('\\', '/')
        }
    }
}
