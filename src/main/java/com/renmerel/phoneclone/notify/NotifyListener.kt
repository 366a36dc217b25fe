/*
 * Bridges the system notification stream into NotifyRules and NotifyHub. When the system connects
 * the service, it publishes itself in the shared volatile field live, which the static helpers use
 * to query active notifications. It clears that field on disconnect or destroy only if the field
 * still points at this instance. Each post is parsed by read into a Read and handed to
 * NotifyHub.posted, and a failed parse drops the post. Removals are reduced to a key, a post time
 * and a coarse cause string for NotifyHub.removed.
 */
package com.renmerel.phoneclone.notify

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.json.JSONException
import org.json.JSONObject
import java.security.NoSuchAlgorithmException

/**
 * Notification listener: reads each posted notification into NotifyRules.Facts
 * and forwards posts and removals to NotifyHub.
 */
class NotifyListener : NotificationListenerService() {

    /** Parsed fields for one posted notification — what NotifyRules judges. */
    class Read(val facts: NotifyRules.Facts, val app: String, val reply: Boolean, val call: JSONObject? = null)

    /**
     * State shared between the service instance and outside callers; the helpers here also run
     * with no bound instance and then give null, false or an empty list.
     */
    companion object {
        /** Live instance while the service is bound, else null. */
        @Volatile var live: NotifyListener? = null

        fun component(ctx: Context) = ComponentName(ctx, NotifyListener::class.java)

        /**
         * Any failure, in the manager lookup or in the check itself, is read as access not
         * granted.
         */
        fun accessOn(ctx: Context): Boolean = runCatching {
            ctx.getSystemService(NotificationManager::class.java)
                .isNotificationListenerAccessGranted(component(ctx))
        }.getOrDefault(false)

        /** The reply-capable action on a notification: top-level or wearable-bridged. */
        fun replyAction(n: Notification): Notification.Action? {
            // Top-level actions are added first, so a direct reply action wins over a
            // wearable-bridged one with the same capability.
            val actions = mutableListOf<Notification.Action>()
            n.actions?.let { actions.addAll(it) }
            // Wrapped so that a failure reading the wearable extender still leaves the top-level
            // actions.
            runCatching { actions.addAll(Notification.WearableExtender(n).actions) }
            return actions.firstOrNull { a ->
                a.remoteInputs?.any { it.allowFreeFormInput } == true
            }
        }

        @Throws(JSONException::class)
        fun read(ctx: Context, sbn: StatusBarNotification, ranking: RankingMap?): Read {
            val n = sbn.notification
            val extras = n.extras ?: Bundle()
            val r = Ranking()
            // getRanking fills r in place and returns false when the key is absent or no map was
            // given; r is only trusted when this is true.
            val hasRanking = ranking?.getRanking(sbn.key, r) == true

            // Counts as media if the template name contains MediaStyle or a media session token is
            // attached.
            val isMedia = "MediaStyle" in (extras.getString(Notification.EXTRA_TEMPLATE) ?: "") ||
                extras.containsKey(Notification.EXTRA_MEDIA_SESSION)
            // A progress bar counts when it has a positive maximum or is indeterminate; a max of 0
            // with determinate progress does not count.
            val hasProgress = extras.getInt(Notification.EXTRA_PROGRESS_MAX, 0) > 0 ||
                extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE, false)

            val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
            val convTitle = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()

            // Body: the latest messages entry, else the big text, else the text.
            val msgs = runCatching {
                // A failure reading the messages array gives null, which falls through to the big
                // text and then the text.
                extras.getParcelableArray(Notification.EXTRA_MESSAGES, Parcelable::class.java)
            }.getOrNull()
            // An entry that is not a Bundle also falls through, since the cast yields null.
            val latest = msgs?.lastOrNull() as? Bundle
            var body: String? = latest?.getCharSequence("text")?.toString()
            // Group chats: prefix the sender's name.
            if (body != null && extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false)) {
                // The Person's name is preferred over the plain sender text. Sender A with text hi
                // gives "A: hi", while a blank sender leaves the body as it is.
                val sender = latest?.getParcelable("sender_person", Person::class.java)?.name
                    ?.toString() ?: latest?.getCharSequence("sender")?.toString()
                if (!sender.isNullOrBlank()) body = "$sender: $body"
            }
            // Only reached when no messages entry had text, so a message-style body skips the big
            // text.
            if (body == null) body = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
            if (body == null) body = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

            // The first action that takes free-form text input, on any action.
            val replyAction = replyAction(n)

            // Without a ranking, assume default importance.
            val importance = if (hasRanking) r.importance else NotificationManager.IMPORTANCE_DEFAULT

            // alerting and importanceMin come from the same importance. With no ranking that is
            // DEFAULT, so alerting is true, importanceMin is false and suspended is false.
            val facts = NotifyRules.Facts(
                key = sbn.key,
                pkg = sbn.packageName,
                otherUser = sbn.user != Process.myUserHandle(),
                ongoing = n.flags and Notification.FLAG_ONGOING_EVENT != 0,
                foregroundService = n.flags and Notification.FLAG_FOREGROUND_SERVICE != 0,
                groupSummary = n.flags and Notification.FLAG_GROUP_SUMMARY != 0,
                localOnly = n.flags and Notification.FLAG_LOCAL_ONLY != 0,
                media = isMedia,
                progress = hasProgress,
                category = n.category,
                visibilitySecret = n.visibility == Notification.VISIBILITY_SECRET,
                suspended = hasRanking && r.isSuspended,
                importanceMin = importance == NotificationManager.IMPORTANCE_MIN,
                title = title,
                text = body,
                convTitle = convTitle,
                shortcutId = n.shortcutId,
                replyKey = replyAction?.remoteInputs?.firstOrNull { it.allowFreeFormInput }?.resultKey,
                clearable = sbn.isClearable,
                alerting = importance >= NotificationManager.IMPORTANCE_DEFAULT,
                post = sbn.postTime,
                whenMs = n.`when`,
            )
            // If the label lookup fails, the last package segment is used, so a.b.chat yields
            // chat.
            val app = runCatching {
                ctx.packageManager.getApplicationLabel(
                    ctx.packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
            }.getOrElse { sbn.packageName.substringAfterLast('.') }
            // The reply flag uses the same action that replyAction found. Call details are built
            // only for CATEGORY_CALL, and callInfo may still return null.
            return Read(facts, app, replyAction != null, if (n.category == Notification.CATEGORY_CALL) callInfo(n) else null)
        }

        /** The call's type and which call controls are present. */
        @Throws(JSONException::class)
        fun callInfo(n: Notification): JSONObject? {
            val extras = n.extras ?: return null
            val type = extras.getInt(Notification.EXTRA_CALL_TYPE, Notification.CallStyle.CALL_TYPE_UNKNOWN)
            // The CallStyle types run consecutively from incoming to screening, so
            // CALL_TYPE_UNKNOWN, which is also the default for a missing type, returns null.
            if (type !in Notification.CallStyle.CALL_TYPE_INCOMING..Notification.CallStyle.CALL_TYPE_SCREENING) return null
            // Each control flag only records whether a PendingIntent is present; callIntent
            // fetches the actual intent.
            return JSONObject()
                .put("type", when (type) { Notification.CallStyle.CALL_TYPE_INCOMING -> "incoming"
                                           Notification.CallStyle.CALL_TYPE_ONGOING -> "ongoing"
                                           else -> "screening" })
                .put("answer", hasIntent(extras, Notification.EXTRA_ANSWER_INTENT))
                .put("decline", hasIntent(extras, Notification.EXTRA_DECLINE_INTENT))
                .put("hangUp", hasIntent(extras, Notification.EXTRA_HANG_UP_INTENT))
                .put("video", extras.getBoolean(Notification.EXTRA_CALL_IS_VIDEO, false))
        }

        /**
         * Tries the typed getter first, then the untyped getter with a cast; a value of another
         * type or a thrown error counts as absent.
         */
        private fun hasIntent(extras: Bundle, key: String): Boolean =
            runCatching { extras.getParcelable(key, PendingIntent::class.java) }.getOrNull() != null
                || runCatching { extras.get(key) as? PendingIntent }.getOrNull() != null

        /** The answer / decline / hang-up PendingIntent from the call's extras. */
        fun callIntent(n: Notification, what: String): PendingIntent? {
            // Any value other than answer or decline selects the hang-up intent.
            val key = when (what) { "answer" -> Notification.EXTRA_ANSWER_INTENT
                                    "decline" -> Notification.EXTRA_DECLINE_INTENT
                                    else -> Notification.EXTRA_HANG_UP_INTENT }
            val extras = n.extras ?: return null
            return runCatching { extras.getParcelable(key, PendingIntent::class.java) }.getOrNull()
                ?: runCatching { extras.get(key) as? PendingIntent }.getOrNull()
        }

        /** Find an active notification of this user by its nid. */
        @Throws(NoSuchAlgorithmException::class)
        fun findByNid(nid: String): StatusBarNotification? {
            // With no bound service, nothing can be found.
            val listener = live ?: return null
            // nid is computed for each active notification until one matches; notifications of
            // other users are excluded even when their nid matches.
            return runCatching { listener.activeNotifications }.getOrNull()
                ?.firstOrNull { NotifyRules.nid(it.key) == nid && it.user == Process.myUserHandle() }
        }

        /** Our live notifications (full list), or empty when unbound. */
        fun active(): List<StatusBarNotification> =
            runCatching { live?.activeNotifications?.toList() }.getOrNull() ?: emptyList()
    }

    override fun onListenerConnected() {
        // Published before NotifyHub is told, so code that NotifyHub triggers can already reach
        // this instance through live.
        live = this
        NotifyHub.connected(applicationContext)
    }

    override fun onListenerDisconnected() {
        // The identity check stops an older instance that is disconnecting from clearing a newer
        // instance that has already connected.
        if (live === this) live = null
    }

    override fun onDestroy() {
        if (live === this) live = null
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?, ranking: RankingMap?) {
        if (sbn == null) return
        // Any read failure, including JSON errors from callInfo, drops this post instead of
        // throwing out of the callback.
        val r = runCatching { read(applicationContext, sbn, ranking) }.getOrNull() ?: return
        NotifyHub.posted(applicationContext, r)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, ranking: RankingMap?, reason: Int) {
        if (sbn == null) return
        // Map the removal reason to a coarse cause.
        val why = when (reason) {
            // Clicks and user dismissals, whether of one notification or all, are reported as
            // user.
            REASON_CLICK, REASON_CANCEL, REASON_CANCEL_ALL -> "user"
            REASON_APP_CANCEL, REASON_APP_CANCEL_ALL -> "app"
            // Cancellations made by a notification listener, this service included, are reported
            // as dismiss.
            REASON_LISTENER_CANCEL -> "dismiss"
            else -> "other"
        }
        // Only the key, post time and cause are passed on; the removed notification's content is
        // not read.
        NotifyHub.removed(applicationContext, sbn.key, sbn.postTime, why)
    }
}
