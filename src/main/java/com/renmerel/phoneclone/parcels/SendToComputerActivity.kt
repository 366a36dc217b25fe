/*
 * Turns a share intent into a parcel send. It reads either one stream URI or a list of them and
 * keeps only content-scheme URIs. It then either toasts why nothing was sent or passes the URIs to
 * ParcelService and toasts the count.
 */
package com.renmerel.phoneclone.parcels

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.renmerel.phoneclone.LinkStore
import com.renmerel.phoneclone.R

// The "Send to computer" share target: collect the shared content URIs (at most 50),
// then hand them to the ParcelService if an own computer is linked.
class SendToComputerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uris = ArrayList<Uri>()
        when (intent?.action) {
            Intent.ACTION_SEND -> intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                ?.let(uris::add)
            Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(
                Intent.EXTRA_STREAM,
            )?.let(uris::addAll)
        }
        // The scheme filter runs before the cap. For example, 60 shared URIs that include 5 file
        // URIs leave 55 content URIs, and take(50) keeps the first 50 of those.
        val clean = uris.filter { it.scheme == ContentResolver.SCHEME_CONTENT }.take(50)
        when {
            clean.isEmpty() -> toast(R.string.parcel_send_failed_nothing)
            // This branch is reached only when at least one URI survived, so the empty-share
            // message takes priority over the no-computer message.
            LinkStore.get(this).computers().none { it.whose == "own" } ->
                toast(R.string.parcel_no_computer)
            else -> {
                ParcelService.send(this, ArrayList(clean))
                Toast.makeText(this, getString(R.string.parcel_sending_toast, clean.size), Toast.LENGTH_SHORT)
                    .show()
            }
        }
        // Runs on every branch, so the activity always closes after this single pass, whether or
        // not anything was sent.
        finish()
    }

    private fun toast(resId: Int) =
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show()
}
