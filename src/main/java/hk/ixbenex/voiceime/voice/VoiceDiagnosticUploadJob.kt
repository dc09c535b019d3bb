/*
 * Uploads one prepared batch of voice diagnostics on a background thread, but only while the
 * diagnostic upload policy is Auto. onStartJob submits the work and returns true, so the job stays
 * open until jobFinished is posted back on the main thread. A volatile generation counter is
 * bumped by each start, stop and destroy. A run that has been overtaken therefore neither
 * acknowledges its batch nor finishes the job. The companion schedules or cancels the single job
 * under JOB_ID.
 */
package hk.ixbenex.voiceime.voice

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import hk.ixbenex.voiceime.ime.DiagnosticUploadPolicy
import hk.ixbenex.voiceime.net.ApiResult
import hk.ixbenex.voiceime.net.VoiceImeApi
import hk.ixbenex.voiceime.net.apiBaseUrl
import hk.ixbenex.voiceime.net.okHttpTransport
import hk.ixbenex.voiceime.pref.EncryptedTokenStore
import hk.ixbenex.voiceime.pref.ImePrefs
import java.util.concurrent.Executors
import java.util.concurrent.Future

class VoiceDiagnosticUploadJob : JobService() {
    /**
     * With a single thread, upload runs never overlap, and onDestroy shuts the thread down.
     */
    private val network = Executors.newSingleThreadExecutor()

    // Bumped to invalidate in-flight work when the job is restarted, stopped or destroyed.
    @Volatile private var generation = 0
    private var work: Future<*>? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // This captured value is compared later to tell whether the run is still the current one.
        val requested = ++generation
        work = network.submit(Runnable {
            var retry = false
            try {
                if (ImePrefs(this).diagnosticUploadPolicy() == DiagnosticUploadPolicy.Auto) {
                    val batch = VoiceDiagnostics.prepare(this)
                    // With no batch prepared, a retry is requested only if hasPending still
                    // reports waiting data.
                    if (batch == null) {
                        retry = VoiceDiagnostics.hasPending(this)
                    } else {
                        val token = EncryptedTokenStore(this).get()
                        val result = when {
                            // When mayUpload refuses, the result is treated as a cancellation,
                            // which does not request a retry.
                            !VoiceDiagnostics.mayUpload(this, batch) -> ApiResult.Err("cancelled")
                            token != null -> VoiceImeApi(apiBaseUrl(), transport = okHttpTransport(8_000))
                                .uploadVoiceDiagnostics(token, batch)
                            else -> ApiResult.Err("unauthorized")
                        }
                        // The batch is acknowledged only on Ok and only while this run is still
                        // current.
                        if (requested == generation && result is ApiResult.Ok)
                            VoiceDiagnostics.acknowledge(this, batch.id)
                        // Err("unauthorized") or a failed upload gives retry true, while Ok or a
                        // result equal to Err("cancelled") gives false.
                        retry = result !is ApiResult.Ok && result != ApiResult.Err("cancelled")
                    }
                }
            } catch (_: Exception) {
                retry = true
            }
            // Generation is checked again on the main thread, because a stop or destroy may bump
            // it between the post and the run.
            if (requested == generation) Handler(Looper.getMainLooper()).post {
                if (requested == generation) {
                    jobFinished(params, retry)
                    if (!retry) VoiceDiagnostics.kick(this)
                }
            }
        })
        return true
    }

    /**
     * cancel(true) interrupts the worker, and returning true asks for a reschedule only while the
     * policy is still Auto.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        generation++
        work?.cancel(true)
        return ImePrefs(this).diagnosticUploadPolicy() == DiagnosticUploadPolicy.Auto
    }

    override fun onDestroy() {
        generation++
        network.shutdownNow()
        super.onDestroy()
    }

    companion object {
        const val JOB_ID = 8065

        fun schedule(context: Context, delayMs: Long) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            // An already pending job is left alone, so repeated calls don't reset its delay. The
            // job needs any network and backs off exponentially from 60 seconds.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            scheduler.schedule(JobInfo.Builder(JOB_ID,
                ComponentName(context, VoiceDiagnosticUploadJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(delayMs)
                .setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build())
        }

        fun cancel(context: Context) {
            context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
        }
    }
}
