package com.mivolia.player

import android.content.Context
import android.net.Uri

/** Adds the picked folder to the library. */
internal suspend fun addFolder(context: Context, tree: Uri) {
    // The tree Uri is forwarded as is; no permission check happens here.
    Library.addFolder(context, tree)
}
