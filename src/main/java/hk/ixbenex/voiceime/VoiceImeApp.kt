/*
 * Sets up the app process. It gives WorkManager a custom configuration and, at startup, sets up
 * the crash log before VoiceDiagnostics.
 */
package hk.ixbenex.voiceime

import android.app.Application
import androidx.work.Configuration
import hk.ixbenex.voiceime.voice.VoiceDiagnostics

class VoiceImeApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setJobSchedulerJobIdRange(10000, 20000)
            .build()

    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
        CrashLog.flushPending(this)
        VoiceDiagnostics.initialize(this)
    }
}
