package com.renmerel.phoneclone

import android.content.Context

object QuietCheck {
    fun run(ctx: Context, store: LinkStore): Unit = TODO("quiet-phone alerts: issue 8")
}
