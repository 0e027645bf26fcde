/*
 * Holds the SFTP screen's state as one immutable value, and visibleFiles rebuilds the shown
 * listing from it on each read by filtering files and then sorting them.
 */
package com.alnorix.terminal.ui.sftp

import com.alnorix.terminal.ssh.RemoteFile

data class SftpUiState(
    val hostName: String = "",
    val connecting: Boolean = true,
    val error: String? = null,
    val path: String = "",
    val files: List<RemoteFile> = emptyList(),
    val loading: Boolean = false,
    val transfer: Transfer? = null,
    val showHidden: Boolean = false,
    val sort: SftpSort = SftpSort.NAME,
    val filter: String = "",
    // While set, a folder named Pictures is left out of the listing.
    val hidePicturesFolder: Boolean = false,
    val editing: EditedFile? = null,
) {
    /** Listing after the hidden filter + text filter + Pictures flag + sort. Directories always group above files. */
    val visibleFiles: List<RemoteFile>
            get() {
                // Both the query and each name are lowercased, so " Log" matches "app.LOG"; a
                // blank filter keeps every entry.
                val query = filter.trim().lowercase()
                val shown = files
                    .filter { showHidden || !it.name.startsWith(".") }
                    .filter { query.isEmpty() || it.name.lowercase().contains(query) }
                    .filter { !hidePicturesFolder || !(it.isDirectory && it.name == "Pictures") }
                // SIZE and DATE put the largest and newest entries first, while NAME sorts
                // ascending and ignores case.
                val ordered = when (sort) {
                    SftpSort.NAME -> compareBy<RemoteFile> { it.name.lowercase() }
                    SftpSort.SIZE -> compareByDescending<RemoteFile> { it.size }
                    SftpSort.DATE -> compareByDescending<RemoteFile> { it.modifiedAt }
                }
                // false sorts before true, so the !isDirectory key puts folders first, and ordered
                // only ranks entries within each group.
                return shown.sortedWith(compareBy<RemoteFile> { !it.isDirectory }.then(ordered))
            }
}
