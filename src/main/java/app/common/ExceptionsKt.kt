/*
 * Small Throwable helpers: attach a suppressed exception while skipping self-suppression, and
 * render a full stack trace as text.
 */
package app.common

import java.io.PrintWriter
import java.io.StringWriter

fun addSuppressed(e: Throwable, exception: Throwable) {
    if (e !== exception) {
        e.addSuppressed(exception)
    }
}

public fun Throwable.stackTraceToString(): String {
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    this.printStackTrace(pw)
    pw.flush()
    return sw.toString()
}
