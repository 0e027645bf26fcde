/*
 * Builds new identifiers as random UUIDs in standard string form.
 */
package com.alnorix.terminal.data

import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()
