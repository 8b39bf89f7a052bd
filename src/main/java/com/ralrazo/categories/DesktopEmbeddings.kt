package com.ralrazo.categories

import com.ralrazo.securestorage.AppDataFolder
import java.io.File

/** The desktop's embedding model and the store its rows are kept in, in the app's data folder. */
object DesktopEmbeddings {
    /** The model every embedding on the desktop is made with. */
    val model: EmbeddingModel = HashedNgramEmbeddingModel()

    /** The embedded rows of tags, events and catalogue entries. */
    val store: EmbeddingStore by lazy { FileEmbeddingStore(File(AppDataFolder.root(), "embeddings.json")) }
}
