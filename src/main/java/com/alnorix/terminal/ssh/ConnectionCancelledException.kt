/*
 * IOException subclass with the fixed message "Connection cancelled".
 */
package com.alnorix.terminal.ssh

class ConnectionCancelledException : java.io.IOException("Connection cancelled")
