package com.renmerel.phoneclone

import android.content.Context
import android.util.Base64
import android.util.Log
import org.json.JSONObject

/**
 * Mailbox polling for the links this device is helping on: republishes our prekey and fetches the
 * phone's at most hourly, reads and acks the owner's mail, and records how far the phone has read.
 */
object HelperSync {
  fun run(ctx: Context) {
    val store = LinkStore.get(ctx)
    // Drop the help offer once it has expired.
    store.get("helpOffer")?.let { offer ->
      val exp = runCatching { JSONObject(offer).optLong("exp") }.getOrNull() ?: 0L
      if (exp < System.currentTimeMillis()) store.remove("helpOffer")
    }
    val helping = store.helping()
    // With no links being helped, no prekey is created and the outbox is not flushed.
    if (helping.isEmpty()) return
    val devId = Keys.devId()
    val helperDev = LinkCrypto.hex(devId)
    val helperIdPub = Keys.identityPub()
    val prekey = store.currentPrekey() ?: store.newPrekey()
    // Each link is isolated: a failure on one skips only that link's remaining steps.
    for (link in helping) runCatching {
      // Republish our prekey and fetch the phone's at most once an hour.
      if (System.currentTimeMillis() - (store.get("helping:${link.linkId}:pre")?.toLongOrNull() ?: 0L) > 3_600_000L) {
        RelayClient.putPrekey(link.relay, link.linkId, link.tok, helperDev, store.prekeyPublic(prekey))
        val pre = RelayClient.getPrekey(link.relay, link.linkId, link.tok, link.phoneDev)
        if (pre.code == 401 || pre.code == 410) { HelperHandler.fromOwner(ctx, store, link, JSONObject().put("t", "removed")); return@runCatching }
        pre.json?.takeIf { pre.ok }?.let { p ->
          val id = p.optLong("id")
          val pub = runCatching { LinkCrypto.unhex(p.getString("pub")) }.getOrNull()
          val sig = runCatching { LinkCrypto.unhex(p.getString("sig")) }.getOrNull()
          // The phone's prekey is only taken if its id is newer than the stored one and its
          // signature checks against the phone's identity key.
          if (pub != null && sig != null && id > link.phonePrekeyId &&
            LinkCrypto.verify(link.phoneIdPub, LinkCrypto.prekeySigData(LinkCrypto.unhex(link.phoneDev), id, pub), sig))
            store.setHelpingPrekey(link.linkId, id, pub)
        }
        // Stamped even when the fetch failed without 401/410, so a retry waits an hour.
        store.put("helping:${link.linkId}:pre", System.currentTimeMillis().toString())
      }
      var after = link.mailAfter; var counter = link.counterIn
      val mail = RelayClient.mail(link.relay, link.linkId, link.tok, after)
      if (mail.code == 401 || mail.code == 410) { HelperHandler.fromOwner(ctx, store, link, JSONObject().put("t", "removed")); return@runCatching }
      val j = mail.json ?: return@runCatching
      val items = j.getJSONArray("items")
      for (i in 0 until items.length()) {
        val item = items.getJSONObject(i)
        // An item that fails to decode or to be handled is passed over like unopened mail, so the
        // items around it are still handled once and saved.
        runCatching {
          val env = Base64.decode(item.getString("b64"), Base64.DEFAULT)
          val linkBytes = LinkCrypto.unhex(link.linkId)
          val r = LinkCrypto.open(env, 1.toByte(), linkBytes, devId, helperIdPub,
            mapOf(link.phoneDev to link.phoneIdPub), { d -> runCatching { store.prekeyPrivate(d) }.getOrNull() }) { counter }
          if (r.opened == null) Log.i("PhoneClone", "helper mail not opened: ${r.reason}")
          r.opened?.let { o ->
            if (o.format == 0) {
              counter = o.counter
              runCatching { JSONObject(o.text) }.getOrNull()?.let { m ->
                HelperHandler.fromOwner(ctx, store, link, m)
              }
            }
          }
        }
        // The cursor advances past every item, opened or not, so unreadable mail is not fetched
        // again.
        after = item.getLong("seq")
      }
      // Ack and persist only when something arrived; the counter is saved with the cursor.
      if (items.length() > 0) {
        RelayClient.ack(link.relay, link.linkId, link.tok, after)
        store.setHelpingMail(link.linkId, after, counter)
      }
      // Record how far the phone has read on this link.
      RelayClient.call(link.relay, "GET", "/v2/link/${link.linkId}/status", link.tok).json
        ?.optJSONObject("seen")?.optString(link.phoneDev, null)?.let { store.put("helping:${link.linkId}:seen", it) }
    }
    Outbox.flush(store)
  }
}

/** The periodic run of [HelperSync] while this device helps someone. */
class HelperSyncJob : android.app.job.JobService() {
  override fun onStartJob(p: android.app.job.JobParameters): Boolean {
    Thread { runCatching { HelperSync.run(this) }; jobFinished(p, false) }.start()
    return true
  }
  override fun onStopJob(p: android.app.job.JobParameters) = true

  companion object {
    private const val JOB = 7
    fun schedule(ctx: Context) {
      val js = ctx.getSystemService(android.app.job.JobScheduler::class.java)
      if (js.getPendingJob(JOB) != null) return
      js.schedule(android.app.job.JobInfo.Builder(JOB, android.content.ComponentName(ctx, HelperSyncJob::class.java))
        .setPeriodic(15 * 60_000L).setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY).build())
    }
  }
}
