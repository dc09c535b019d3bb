/*
 * Stands in for ML Kit's com.google.mlkit.common.model (RemoteModel, DownloadConditions,
 * RemoteModelManager). A model here is a Debian package's file: it counts as downloaded when the
 * file is installed, and a download succeeds when it is.
 */
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import java.io.File

abstract class RemoteModel internal constructor(internal val file: File)

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}

class RemoteModelManager private constructor() {
    fun isModelDownloaded(model: RemoteModel): Task<Boolean> = Tasks.forResult(model.file.isFile)

    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void?> =
        if (model.file.isFile) Tasks.forResult(null)
        else Tasks.forException(MlKitException("model ${model.file} is not installed", MlKitException.UNKNOWN))

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
