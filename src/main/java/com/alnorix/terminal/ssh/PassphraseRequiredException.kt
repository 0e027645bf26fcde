package com.alnorix.terminal.ssh

/** Thrown when a key is protected by a passphrase. */
class PassphraseRequiredException : Exception("This key is protected by a passphrase")
