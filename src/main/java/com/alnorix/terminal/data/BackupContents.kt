package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

/**
 * Everything a backup carries. [secrets] holds plaintext secrets by "kind/id/field" name;
 * [settings] is null when the backup has none.
 */
@Serializable
data class BackupContents(
    val hosts: List<Host>,
    val identities: List<Identity>,
    val keys: List<SshKey>,
    val snippets: List<Snippet>,
    val knownHosts: List<KnownHost>,
    val settings: AppSettings?,
    val secrets: Map<String, String>,
)
