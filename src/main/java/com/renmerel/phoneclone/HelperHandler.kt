package com.renmerel.phoneclone

import android.content.Context
import org.json.JSONObject

object HelperHandler {
    fun fromHelper(ctx: Context, store: LinkStore, helper: LinkStore.Helper, json: JSONObject): Unit = TODO("helpers: issue 9")
    fun fromOwner(ctx: Context, store: LinkStore, link: LinkStore.Helping, json: JSONObject): Unit = TODO("helpers: issue 9")
}
