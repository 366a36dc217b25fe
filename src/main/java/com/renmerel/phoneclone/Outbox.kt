package com.renmerel.phoneclone

/**
 * Seals each queued item for its recipient and posts it to the relay, in order. A computer or
 * helper of our link gets kind 1 on our link; the phone of a link we help on gets kind 2 on that link.
 */
object Outbox {
    private class Route(val relay: String, val link: String, val tok: String, val kind: Byte,
                        val idPub: ByteArray, val prekeyId: Long, val prekeyPub: ByteArray?)

    /** Returns how many items are still queued. */
    @Synchronized fun flush(store: LinkStore): Long {
        val routes = HashMap<String, Route>()
        val relay = store.relay; val link = store.linkIdHex; val tok = store.token
        if (relay != null && link != null && tok != null) {
            for (c in store.computers()) routes[c.dev] = Route(relay, link, tok, 1, c.idPub, c.prekeyId, c.prekeyPub)
            for (h in store.helpers()) routes[h.dev] = Route(relay, link, tok, 1, h.idPub, h.prekeyId, h.prekeyPub)
        }
        for (l in store.helping()) routes[l.phoneDev] = Route(l.relay, l.linkId, l.tok, 2, l.phoneIdPub, l.phonePrekeyId, l.phonePrekeyPub)
        // A recipient whose item could not go keeps the rest of its items back, so its order holds.
        val stuck = HashSet<String>()
        for (q in store.queued()) {
            if (q.dev in stuck) continue
            val r = routes[q.dev]
            // Mail for a device that is no longer ours has nowhere to go.
            if (r == null) { store.sent(q); continue }
            val pub = r.prekeyPub
            if (pub == null) { stuck += q.dev; continue }
            val env = LinkCrypto.seal(r.kind, LinkCrypto.unhex(r.link), LinkCrypto.unhex(q.dev), r.idPub, r.prekeyId,
                pub, store.nextCounter(), q.item.format, q.item.plain)
            if (RelayClient.post(r.relay, r.link, r.tok, q.dev, env).ok) store.sent(q) else stuck += q.dev
        }
        return store.outboxCount()
    }
}
