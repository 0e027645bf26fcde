package com.alnorix.terminal

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-app navigation state.
 */
class Navigator {
    private val _section = MutableStateFlow(Section.HOSTS)
    val section: StateFlow<Section> = _section.asStateFlow()

    /// Which host the SFTP section should open onto; null for none.
    private val _sftpHostId = MutableStateFlow<String?>(null)
    val sftpHostId: StateFlow<String?> = _sftpHostId.asStateFlow()

    /// Which Vault tab to open on.
    private val _vaultTab = MutableStateFlow(0)
    val vaultTab: StateFlow<Int> = _vaultTab.asStateFlow()

    fun navigate(section: Section) {
        _section.value = section
    }

    fun openSftp(hostId: String?) {
        // The host is set before the section changes, so observers of section already see the new
        // host.
        _sftpHostId.value = hostId
        navigate(Section.SFTP)
    }

    fun openVault(tab: Int) {
        // The index is stored unchecked; callers must pass a valid Vault tab.
        _vaultTab.value = tab
        navigate(Section.VAULT)
    }
}
