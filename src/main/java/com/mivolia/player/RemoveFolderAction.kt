package com.mivolia.player

import android.content.Context

/** Removes a library folder by its key. */
suspend fun removeFolderAction(context: Context, key: String) {
    // Must run in a coroutine and returns once Library.removeFolder returns.
    Library.removeFolder(context, key)
}
