package com.mivolia.player

import android.content.Context
import android.net.Uri

/** Adds the picked files to the library. */
internal suspend fun addFiles(context: Context, uris: List<Uri>) {
    // Uris pass through unfiltered; empty or duplicate lists reach Library.addFiles as given.
    Library.addFiles(context, uris)
}
