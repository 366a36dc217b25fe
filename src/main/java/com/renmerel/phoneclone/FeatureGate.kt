package com.renmerel.phoneclone

/**
 * The per-computer features. A feature is ON, OFF (the computer may ask for it), or KEPT_OFF (the
 * user keeps it off and the computer can't turn it on). Calls need notifications.
 */
object FeatureGate {
    enum class State { ON, OFF, KEPT_OFF }
    class Refusal(val code: String, val msg: String, val detail: String)
    class Plan(val refusal: Refusal?, val setOn: Boolean?, val setCalls: Boolean?)

    val FEATURES = listOf("notifs", "calls", "photos")
    /** Held while a feature's state is read and changed. */
    val lock = Any()

    fun onKey(f: String, dev: String) = (if (f == "notifs") "notifOn:" else "${f}On:") + dev
    fun keptKey(f: String, dev: String) = "keptOff:$f:$dev"

    fun state(store: LinkStore, dev: String, f: String): State = when {
        store.get(keptKey(f, dev)) != null -> State.KEPT_OFF
        store.get(onKey(f, dev)) == "1" -> State.ON
        else -> State.OFF
    }

    fun isOn(store: LinkStore, dev: String, f: String): Boolean =
        state(store, dev, f) == State.ON && (f != "calls" || state(store, dev, "notifs") == State.ON)

    /** Whether the user keeps it off; calls are blocked with notifications too. */
    fun blocked(store: LinkStore, dev: String, f: String): Boolean =
        state(store, dev, f) == State.KEPT_OFF || (f == "calls" && state(store, dev, "notifs") == State.KEPT_OFF)

    /** Calls were kept off because notifications were. */
    fun callsOffWithNotifs(store: LinkStore, dev: String): Boolean = store.get(keptKey("calls", dev)) == "notifs"

    /** What a computer's request for notifications [on] and [calls] may change; null leaves one as it is. */
    fun planNotifs(store: LinkStore, dev: String, on: Boolean?, calls: Boolean?, show: Boolean): Plan {
        fun no(code: String, msg: String) = Plan(Refusal(code, msg, ""), null, null)
        if (on == true && blocked(store, dev, "notifs")) return no("E_KEPT_OFF", "the phone's owner keeps notifications off for this computer")
        if (calls == true && blocked(store, dev, "calls")) return no("E_KEPT_OFF", "the phone's owner keeps calls off for this computer")
        // Nothing is turned on that the user could not be told of.
        if ((on == true || calls == true) && !show) return no("E_NOTICES_OFF", "the phone can't show its notices, so nothing is turned on")
        val notifsAfter = on ?: (state(store, dev, "notifs") == State.ON)
        if (calls == true && !notifsAfter) return no("E_CALLS_NEED_NOTIFS", "calls need notifications on")
        // Calls follow notifications off.
        return Plan(null, on, if (on == false) false else calls)
    }
}
