/*
 * Finds named placeholders in a command and substitutes supplied values. A placeholder with no
 * supplied value falls back to its inline default.
 */
package com.alnorix.terminal.data

/** Finds and fills snippet placeholders such as {{host}} or {{port:22}}. */
object SnippetVariables {
  data class Variable(val name: String, val defaultValue: String)

  private val pattern = Regex("""\{\{\s*([A-Za-z_][A-Za-z0-9_\-]*)\s*(?::([^}]*))?}}""")

  /**
   * Repeated names keep only the first default. A placeholder without a default gets an empty
   * string.
   */
  fun find(command: String): List<Variable> =
    pattern.findAll(command).map { Variable(it.groupValues[1], it.groupValues[2].trim()) }.distinctBy { it.name }.toList()

  /**
   * Example: with values {host=a}, "ssh {{host}} -p {{port:22}}" becomes "ssh a -p 22".
   */
  fun fill(command: String, values: Map<String, String>): String =
    pattern.replace(command) { match -> values[match.groupValues[1]] ?: match.groupValues[2].trim() }
}
