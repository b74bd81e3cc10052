/*
 * Checks crash capture and upload. An uncaught exception on a thread must leave a crash_*.log
 * under filesDir/crashes. Calling the application's onCreate again plays the next start, which
 * sends pending reports to the backend and deletes their files. A report the backend refuses must
 * stay on disk and add nothing to backend.crashReports.
 */
package com.calrodor.qun

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J27: a crash leaves a report; the next start uploads it and deletes the file, or keeps it when refused. */
class CrashReportTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<QunApplication>()
    private val crashDir get() = File(app.filesDir, "crashes")

    @Test fun crashIsSavedThenUploadedAtNextStartAndDeleted() {
        // The exception reaches the uncaught handler, and the file must exist once join returns,
        // since it is listed straight after.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val saved = crashDir.listFiles()!!.single { it.name.startsWith("crash_") && it.name.endsWith(".log") }
        val text = saved.readText()
        assertTrue(text.contains("EXCEPTION: java.lang.IllegalStateException"))
        assertTrue(text.contains("MESSAGE: boom"))
        val before = backend.crashReports.size
        app.onCreate()
        // Both must hold: the report arrived and its file is gone.
        waitUntil { backend.crashReports.size > before && !saved.exists() }
        val report = backend.crashReports.last()
        assertEquals("java.lang.IllegalStateException", report["exception"].asString)
        assertEquals("1.0", report["appVersion"].asString)
        assertTrue(report["deviceInfo"].asString.contains(android.os.Build.MODEL))
        assertTrue(report["stackTrace"].asString.contains("CrashReportTest"))
        // The log's ===== separator lines must not be part of the stackTrace sent.
        assertFalse(report["stackTrace"].asString.contains("====="))
        assertTrue(report.getAsJsonObject("memory")["maxMB"].asInt > 0)
    }

    @Test fun refusedUploadKeepsTheFile() {
        crashDir.mkdirs()
        val big = File(crashDir, "crash_20240101_000000.log")
        // 8000 repeated frames make a large file, which the backend here refuses.
        big.writeText("时间: 2024-01-01 00:00:00.000\nEXCEPTION: java.lang.OutOfMemoryError\nSTACK TRACE:\n" +
            "  at x.Y.z(Y.kt:1)\n".repeat(8000) + "\n\n=")
        val before = backend.crashReports.size
        app.onCreate()
        // Waits a fixed time, because a refused upload leaves no change to wait on.
        Thread.sleep(1500)
        assertTrue(big.exists())
        assertEquals(before, backend.crashReports.size)
    }
}
