/*
 * An Exception subclass that carries only a caller-supplied message.
 */
package com.alnorix.terminal.ssh

class InvalidKeyException(message: String) : Exception(message)
