/*
 * Thrown when a backup password is wrong or the file is not a backup.
 */
package com.alnorix.terminal.data

class WrongPasswordException : Exception("Wrong password, or not a No Cap Terminal backup")
