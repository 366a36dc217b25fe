package com.renmerel.phoneclone

import android.content.Context
import android.net.Uri

/** The tables copied to computers, read by id so a cursor can follow them. */
object Tables {
    /** [pageColumns] start with the id; MMS dates are seconds, SMS and calls milliseconds. */
    class Spec(val name: String, val uri: Uri, val pageColumns: Array<String>)

    class Request(val spec: Spec, val columns: Array<String>, val after: Long, val limitPage: Int = 200)

    val SMS = Spec("sms", Uri.parse("content://sms"),
        arrayOf("_id", "thread_id", "address", "date", "type", "read", "body"))
    val MMS = Spec("mms", Uri.parse("content://mms"),
        arrayOf("_id", "thread_id", "date", "msg_box", "read", "sub"))
    val CALLS = Spec("calls", Uri.parse("content://call_log/calls"),
        arrayOf("_id", "number", "date", "duration", "type", "new"))
    val PUSHED = listOf(SMS, MMS, CALLS)

    fun spec(name: String): Spec? = PUSHED.firstOrNull { it.name == name }

    /** Rows with an id above [Request.after], ascending, at most [Request.limitPage]. */
    fun read(ctx: Context, r: Request): List<Array<String?>> {
        val out = ArrayList<Array<String?>>()
        ctx.contentResolver.query(r.spec.uri, r.columns, "_id > ?", arrayOf(r.after.toString()), "_id ASC")?.use { c ->
            while (c.moveToNext() && out.size < r.limitPage)
                out.add(Array(r.columns.size) { c.getString(it) })
        }
        return out
    }

    fun maxId(ctx: Context, spec: Spec): Long =
        ctx.contentResolver.query(spec.uri, arrayOf("_id"), null, null, "_id DESC")?.use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        } ?: 0L
}
