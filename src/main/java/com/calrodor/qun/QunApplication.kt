/*
 * Records uncaught exceptions as text reports in app storage and uploads any saved reports in the
 * background on the next launch. onCreate initialises the stores, installs a crash handler that
 * writes each report to a file under "crashes", then starts a thread that posts every pending file
 * as JSON. That thread rebuilds each JSON field by parsing the report text with the extract
 * helpers, so the line labels written by buildCrashReport must stay in step with the patterns
 * those helpers match. A file is deleted only after the server answers 200 or 201, so failed
 * uploads are retried on later launches.
 */
package com.calrodor.qun

import android.app.Application
import android.os.Build
import android.util.Log
import com.calrodor.qun.data.store.DistrictStore
import com.calrodor.qun.data.store.SettingsStore
import com.calrodor.qun.data.store.TokenStore
import java.io.File
import java.io.FileWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class QunApplication : Application() {
    companion object {
        /**
         * Set once in onCreate; because it is lateinit, getInstance throws
         * UninitializedPropertyAccessException if called before then.
         */
        private lateinit var instance: QunApplication

        @JvmStatic
        fun getInstance(): QunApplication = instance

        /**
         * A getter, so the system property is read on every access and, when set, replaces the
         * built-in default endpoint.
         */
        private val CRASH_REPORT_URL: String
            get() = System.getProperty("qun.crash.url", "https://crash-reports.example/api/crash/report")
    }

    override fun onCreate() {
        super.onCreate()
        // The stores are initialised before the crash handler is installed, so an exception thrown
        // inside their init is not saved by this handler.
        instance = this
        TokenStore.init(this)
        DistrictStore.init(this)
        SettingsStore.init(this)
        setupCrashHandler()
        // Runs after the handler is installed, so reports left by the previous process are
        // uploaded while new ones can still be recorded.
        checkAndReportCrashes()
    }

    private fun setupCrashHandler() {
        // Captured before replacement so the new handler can pass each crash on afterwards.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val crashReport = buildCrashReport(throwable)
                saveCrashToFile(crashReport)
                Log.e("CRASH", crashReport)
            } catch (e: Exception) {
                Log.e("CRASH", "Failed to save crash report: ${e.message}")
            }

            // Delegating after the report is written keeps the platform's normal crash handling;
            // when no previous handler existed, only the report is saved.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun buildCrashReport(exception: Throwable): String {
        val sb = StringBuilder()
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)
        val timestamp = sdf.format(Date())

        sb.appendLine("=" .repeat(60))
        sb.appendLine("CRASH REPORT")
        sb.appendLine("=" .repeat(60))
        sb.appendLine("时间: $timestamp")
        sb.appendLine("设备: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
        sb.appendLine("系统: Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")

        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode is used for the numeric code, which needs API level 28 or higher.
            sb.appendLine("App版本: ${packageInfo.versionName} (${packageInfo.longVersionCode})")
        } catch (e: Exception) {
            sb.appendLine("App版本: Unknown")
        }

        sb.appendLine()
        val runtime = Runtime.getRuntime()
        // Dividing by 1048576 (1024 × 1024) converts bytes to whole megabytes, truncating; for
        // example 268435456 bytes gives 256.
        val usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
        val maxMemory = runtime.maxMemory() / 1048576L
        sb.appendLine("内存信息:")
        sb.appendLine("  已用内存: ${usedMemory}MB")
        sb.appendLine("  最大可用内存: ${maxMemory}MB")

        sb.appendLine()
        sb.appendLine("-" .repeat(60))
        sb.appendLine("EXCEPTION: ${exception.javaClass.name}")
        sb.appendLine("MESSAGE: ${exception.message}")
        sb.appendLine("-" .repeat(60))
        sb.appendLine("STACK TRACE:")

        exception.stackTrace.forEach { stackTraceElement ->
            sb.appendLine("  at $stackTraceElement")
        }

        // Walks the cause chain, numbering each level from 1, so nested exceptions keep their own
        // stack traces in the report.
        var cause = exception.cause
        var causeLevel = 1
        while (cause != null) {
            sb.appendLine()
            sb.appendLine("CAUSE ${causeLevel}: ${cause.javaClass.name}: ${cause.message}")
            cause.stackTrace.forEach { stackTraceElement ->
                sb.appendLine("  at $stackTraceElement")
            }
            cause = cause.cause
            causeLevel++
        }

        sb.appendLine("=" .repeat(60))
        return sb.toString()
    }

    private fun saveCrashToFile(crashReport: String) {
        try {
            val crashDir = File(filesDir, "crashes")
            if (!crashDir.exists()) {
                crashDir.mkdirs()
            }

            val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)
            val timestamp = sdf.format(Date())
            // The name has one-second resolution and matches the crash_*.log filter used by
            // checkAndReportCrashes.
            val crashFile = File(crashDir, "crash_$timestamp.log")

            FileWriter(crashFile).use { writer ->
                writer.write(crashReport)
            }

            Log.d("CRASH", "Crash log saved to: ${crashFile.absolutePath}")
        } catch (e: Exception) {
            Log.e("CRASH", "Failed to save crash file: ${e.message}")
        }
    }

    private fun checkAndReportCrashes() {
        // Network and file work run off the main thread; every exception is caught, so a failure
        // here only logs.
        thread(name = "CrashReporter") {
            try {
                val crashDir = File(filesDir, "crashes")
                if (!crashDir.exists() || !crashDir.isDirectory) {
                    return@thread
                }

                // listFiles returns null if the directory cannot be read, which ends the thread
                // without uploading.
                val crashFiles = crashDir.listFiles { file ->
                    file.name.startsWith("crash_") && file.name.endsWith(".log")
                } ?: return@thread

                if (crashFiles.isEmpty()) {
                    return@thread
                }

                Log.d("CRASH", "Found ${crashFiles.size} unreported crash(es), uploading...")

                // Uploads go oldest first by modification time, and a file is removed only after
                // its own upload succeeds.
                crashFiles.sortedBy { it.lastModified() }.forEach { crashFile ->
                    val success = uploadCrashFile(crashFile)
                    if (success) {
                        val deleted = crashFile.delete()
                        if (deleted) {
                            Log.d("CRASH", "Uploaded and deleted: ${crashFile.name}")
                        } else {
                            Log.w("CRASH", "Upload OK but failed to delete: ${crashFile.name}")
                        }
                    } else {
                        Log.w("CRASH", "Upload failed, keeping file: ${crashFile.name}")
                    }
                }
            } catch (e: Exception) {
                Log.e("CRASH", "Error in checkAndReportCrashes: ${e.message}")
            }
        }
    }

    private fun uploadCrashFile(crashFile: File): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            val content = crashFile.readText()
            
            // Each value is parsed back from the saved text rather than taken from the live
            // exception, with a fallback when its line is missing.
            val deviceInfo = extractField(content, "设备") ?: Build.MODEL
            // Takes only the first token after the label, so a line such as "1.2.0 (12)" yields
            // "1.2.0" and drops the code.
            val appVersion = extractVersion(content) ?: "Unknown"
            val crashTime = extractField(content, "时间") ?: Date().toString()
            val exceptionName = extractField(content, "EXCEPTION") ?: "Unknown"
            // An empty string is sent when the report has no stack trace marker.
            val stackTrace = extractStackTrace(content) ?: ""
            val memoryInfo = parseMemoryInfo(content)

            val jsonBody = JSONObject().apply {
                put("deviceInfo", deviceInfo)
                put("appVersion", appVersion)
                put("crashTime", crashTime)
                put("exception", exceptionName)
                put("stackTrace", stackTrace)
                put("memory", memoryInfo)
            }.toString()

            val url = URL(CRASH_REPORT_URL)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

            connection.outputStream.use { os ->
                os.write(jsonBody.toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode
            // Only 200 and 201 count as success; any other code, including other 2xx codes, keeps
            // the file for a later retry.
            val success = responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED
            if (success) {
                Log.d("CRASH", "Successfully uploaded crash report for: $deviceInfo")
            } else {
                Log.w("CRASH", "Server returned $responseCode for crash upload")
            }

            success
        } catch (e: Exception) {
            Log.e("CRASH", "Failed to upload crash report: ${e.message}")
            false
        } finally {
            // Runs on success, failure and exception alike, releasing the connection opened above.
            connection?.disconnect()
        }
    }

    private fun extractField(content: String, prefix: String): String? {
        // The prefix is inserted into the pattern as it stands, and find returns only the first
        // match; because . does not match a line break, the value stops at the end of that line.
        val regex = Regex("""${prefix}:\s*(.+)""")
        return regex.find(content)?.groupValues?.get(1)?.trim()
    }

    private fun extractVersion(content: String): String? {
        val regex = Regex("""App版本:\s*(\S+)""")
        return regex.find(content)?.groupValues?.get(1)?.trim()
    }

    private fun extractStackTrace(content: String): String? {
        val startMarker = "STACK TRACE:"
        val startIdx = content.indexOf(startMarker)
        if (startIdx == -1) return null

        // Skips the marker, its line break and one indent space
        val start = startIdx + 14
        // The closing "=" rule follows the last stack line. If this marker is not found,
        // everything after the start is returned untrimmed.
        val endMarker = "\n="
        val endIdx = content.indexOf(endMarker, start)
        return if (endIdx != -1) {
            content.substring(start, endIdx).trim()
        } else {
            content.substring(start)
        }
    }

    private fun parseMemoryInfo(content: String): JSONObject {
        // Reads the two memory lines written by buildCrashReport; a missing line or a value too
        // large for Int becomes 0, so the memory object always has both keys.
        val usedMatch = Regex("""已用内存:\s*(\d+)MB""").find(content)
        val maxMatch = Regex("""最大可用内存:\s*(\d+)MB""").find(content)
        val used = usedMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val max = maxMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
        return JSONObject().apply {
            put("usedMB", used)
            put("maxMB", max)
        }
    }
}
