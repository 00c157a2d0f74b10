/*
 * Keeps a bounded, timestamped diagnostics log shared across the process: log() appends a line and
 * trims the oldest ones, getFullLog() renders the lines, and clear() empties them. Both log() and
 * clear() notify the single onChanged listener.
 */
package com.dorroto.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Central in-memory log buffer for connection diagnostics.
 * Capped at [MAX_ENTRIES] lines to avoid unbounded memory growth.
 */
object ConnectionLogStore {
    private const val MAX_ENTRIES = 150
    private val entries = CopyOnWriteArrayList<String>()
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    /** Registered listener called whenever an entry is appended or the log is cleared. */
    @Volatile var onChanged: (() -> Unit)? = null

    fun log(tag: String, message: String) {
        val time = synchronized(fmt) { fmt.format(Date()) }
        entries.add("[$time] [$tag] $message")
        // Trim to last MAX_ENTRIES
        while (entries.size > MAX_ENTRIES) entries.removeAt(0)
        // Runs on whichever thread called log, after trimming, so the listener already sees at
        // most 150 lines; for example, adding the 151st entry drops the first one before the
        // listener fires.
        onChanged?.invoke()
    }

    /** Returns the full log text, newest last. */
    fun getFullLog(): String = if (entries.isEmpty())
        "No logs yet. Tap 'Test Connection' or 'Connect' to see details."
    else
        entries.joinToString("\n")

    fun clear() {
        entries.clear()
        onChanged?.invoke()
    }
}
