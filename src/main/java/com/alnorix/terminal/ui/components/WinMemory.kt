package com.alnorix.terminal.ui.components

import com.sun.jna.Library
import com.sun.jna.Pointer

/** 原生 Win32 全局内存分配的 JNA 绑定. */
interface WinMemory : Library {
    /**
     * Returns null when allocation fails; flags select fixed or movable memory.
     */
    fun GlobalAlloc(flags: Int, bytes: Long): Pointer?
}
