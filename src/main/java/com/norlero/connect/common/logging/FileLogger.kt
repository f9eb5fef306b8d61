/*
 * Formats each log line as time, priority letter, tag (or - when the tag is null) and message, and
 * appends it to connect.log in the app's files directory. init must run before instance() or Tree
 * are used, because logger is a lateinit set only there.
 */
package com.norlero.connect.common.logging

import android.content.Context
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps every log line in a file for DiagnosticReport. Past MAX_SIZE the file keeps its newer half.
 */
class FileLogger private constructor(private val file: File) {

    companion object {
        private const val MAX_SIZE = 512 * 1024
        private lateinit var logger: FileLogger

        fun init(context: Context): FileLogger {
            logger = FileLogger(File(context.filesDir, "connect.log"))
            return logger
        }

        fun instance() = logger
    }

    /**
     * SimpleDateFormat is not thread-safe, and it is used only inside the synchronized write.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun write(priority: Int, tag: String?, message: String) {
        file.appendText("${dateFormat.format(Date())} ${"??VDIWEA"[priority]}/${tag ?: "-"}: $message\n")
        if (file.length() > MAX_SIZE) file.writeText(file.readText().takeLast(MAX_SIZE / 2))
    }

    @Synchronized
    fun getLog(): String = if (file.exists()) file.readText() else ""

    inner class Tree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = write(priority, tag, message)
    }
}
