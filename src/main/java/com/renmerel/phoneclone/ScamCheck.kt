package com.renmerel.phoneclone

import android.content.Context

object ScamCheck {
    fun scan(ctx: Context, store: LinkStore): Unit = TODO("scam warnings: issue 8")
}
