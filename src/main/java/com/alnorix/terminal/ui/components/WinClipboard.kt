/*
 * JNA bindings for Win32 clipboard calls; SetClipboardData needs the clipboard opened first, and
 * it must be closed afterwards.
 */
package com.alnorix.terminal.ui.components

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.WString

/** 原生 Win32 剪贴板函数的 JNA 绑定. */
interface WinClipboard : Library {
    fun OpenClipboard(owner: Pointer?): Boolean
    fun CloseClipboard(): Boolean
    fun RegisterClipboardFormatW(name: WString): Int
    fun SetClipboardData(format: Int, handle: Pointer?): Pointer?
}
