package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

/**
 * The on-disk wrapper JsonListStore writes around its list, with a format version.
 */
@Serializable
internal data class Envelope<T>(val version: Int, val items: List<T>)
