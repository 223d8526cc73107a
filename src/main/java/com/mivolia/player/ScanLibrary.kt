package com.mivolia.player

import android.content.Context

/** Runs a library scan. */
internal suspend fun scanLibrary(context: Context) {
    // Suspends, so callable only from a coroutine or another suspend function.
    Library.scan(context)
}
