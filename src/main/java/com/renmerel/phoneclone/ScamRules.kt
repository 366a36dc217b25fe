package com.renmerel.phoneclone

import java.text.Normalizer
import java.util.Locale

/**
 * Rule-based scam detection for SMS. Each message is matched against a set of
 * keyword patterns; [check] returns the first category whose rule fires.
 */
object ScamRules {

    /** The categories the classifier emits. */
    enum class Category {
        /**
         * Declaration order is not the order check tries its rules, so ordinal carries no
         * priority.
         */
        GIFT_CARD,
        WIRE_TRANSFER,
        PAYMENT_APP,
        CRYPTO,
        SECRECY,
        GRANDCHILD,
        FAKE_DELIVERY,
        FAKE_TOLL,
        /**
         * check never returns this category; codeDuringCall reports this case from call timing
         * rather than message text.
         */
        CODE_DURING_CALL,
        NEW_CONTACT_MONEY,
    }

    /**
     * One message's worth of everything the rules need.
     *
     * [isContact] marks a known sender; it exempts the message from most rules
     * unless other signals are present.
     */
    class Text(
        val address: String?,
        val body: String,
        val isContact: Boolean,
        val senderFirstSeenDays: Int?,   // days since the sender was first seen
    )

    /**
     * IGNORE_CASE is redundant for normalized input, but it keeps these patterns usable on raw
     * text.
     */
    private fun rx(p: String) = Regex(p, RegexOption.IGNORE_CASE)

    // --- buckets -------------------------------------------------------------

    private val MONEY = rx("""\$\s?\d|\d+\s?\$|\b\d+(\.\d)?k\b|\d+(\.\d+)?\s?(btc|eth|usdt)\b|\d+\s?(dollars|bucks|usd|grand)\b|\b(money|cash|funds|payment|fee|bail|deposit|loan|refund|retainer|dinero|fianza|pago)\b|\b(send|zelle|venmo|wire|need|spare|borrow|lend|pay|just|only|short)\b[^.!?]{0,20}\b\d{2,}(,\d{3})*\b|\ba few hundred\b|\bhundred dollars\b""")
    // "rn" is slang for "right now".
    private val URGENT = rx("""\b(immediately|right now|right away|asap|urgent(ly)?|within \d+ ?(hours?|hrs?|minutes?|mins?)|final (notice|warning|reminder)|suspend(ed)?|act now|today only|expires? (today|soon|in)|last chance|before it'?s too late|as soon as possible|quick(ly)?|es urgente|urgente|by (tonight|end of (the )?day|this evening)|time sensitive|time-sensitive|rn)\b""")
    private val LINK = rx("""https?://\S+|\bwww\.\S+|\b[a-z0-9-]+\.(com|net|org|info|xyz|top|link|shop|vip|club|site|online|live|icu|cc|co|us|me|io|app)(/\S*)?\b|\bbit\.ly/\S+|\btinyurl\.com/\S+""")
    private val REQUEST = rx("""\b(send|buy|get|pay|purchase|transfer|wire|deposit|need you to|pick up|grab|load|scratch|text me|reply with|go to|visit|click|tap|call|help me|can (you|u) help|do me a favor|necesito|compra|manda|deposita|sending)\b""")
    private val SECRET_PHRASE = rx("""\b((don'?t|do not|never) (discuss|share|talk about) (this|it) with|don'?t tell (anyone|anybody|mom|dad|my (mom|dad|parents)|the family|your family|your (son|daughter|kids|children))|keep (this|it) (between us|secret|a secret|quiet|to yourself)|(don'?t|do not) (tell|say anything to|mention (this|it) to)|just between (us|you and me)|our (little )?secret|nobody (can|must|should) know|promise (me )?you won'?t tell|tell no one|(not|never|don'?t|do not) (mention|discuss|say anything about) (this|it) to (anyone|anybody)|(don'?t|do not) tell (anyone|anybody) about|nobody (can|must|should|needs to) know|delete (these|this|the) (messages?|texts?)|say nothing to|(don'?t|do not|never) tell (the|your) (cashier|teller|bank|clerk|husband|wife|pastor|police|kids|son|daughter|parents)|(don'?t|do not) tell my (mom|dad|parents|mother|father)|if (they|anyone|the (cashier|teller|clerk)) asks?,? (just )?say|if you tell (your|the|anyone)|entre nosotros|no le digas|no puede saber|no se lo digas|keep (this|it) (matter )?(strictly )?(private|confidential)|(do not|don'?t) inform|(nobody|no one) (else )?(in (the|your) family )?(can|must|should) know|gag order|(don'?t|dont|do not|never) (discuss|share|talk about|mention) (this|it|this [a-z]+|the [a-z]+) (with|to) (anyone|anybody|your|the|my)|promise (u|you) (won'?t|wont|will not) tell|(not|never) tell your|if (the |a |any )?(teller|bank|anyone|anybody|cashier|clerk|someone)( at [a-z ]{1,20})? asks?.{0,40}\b(say|tell them)|(this is|it'?s|its) (just )?between us|only (you and me|between us)|you and me secret)\b""")
    private val PERSONAL_ASK = rx("""\b((can|could|would|will) (you|u) (please )?(send|help|lend|loan|spot|cover|pay|wire|transfer)|help me (out|with|pay)|help a (friend|girl|guy)|i need (you to|\$|money|help|some)|lend me|loan me|borrow|i'?ll pay (you|u) back|i promise to repay|(can|could|would) (you|u) (please )?(zelle|venmo|cash ?app|spare|front)|(could|can) (you|u) spare|i need \d+|i('?m| am) (\$?\d+ )?short|you are the only one i can ask|can (you|u) help me|need \$?\d{2,}|(can|could) (you|u) (buy|get) me|(can|could|would) (you|u) (please )?(give|donate|chip in)|to hold the (room|apartment|apt|unit|place)|before you see it)\b""")

    /** "I'm stuck", a declined card, a lost wallet and similar distress claims. */
    private val DISTRESS = rx("""\b(i'?m stuck|i am stuck|stranded|my card (isn'?t|is not|doesn'?t|won'?t) work(ing)?|card (got )?declined|locked out of my (bank|account)|lost my wallet|emergency|(account|card) is frozen|can'?t (use|access) my bank|car broke down|broke down|tight spot|cracked my screen|can'?t use my (bank|banking app|card))\b""")

    /** "this is my new number" and similar claims of a changed phone. */
    private val NEW_NUMBER = rx("""\b(new (number|phone)|lost my phone|broke my phone|phone (broke|died)|this is my new|changed my number|using a friend'?s phone|my friend'?s phone|my phone is (broken|dying|dead)|new phone|new num(ber)?)\b|new #""")

    // --- gift cards ------------------------------------------------------------

    private val GIFT_CARD = rx("""\b(gift ?cards?|google play cards?|itunes cards?|apple (gift )?cards?|steam (wallet )?cards?|amazon cards?|ebay cards?|target cards?|walmart cards?|vanilla (visa|cards?)|prepaid cards?|google play|tarjetas?( de regalo| de google play| de apple)?|cards? (from|at) (the )?(store|cvs|walgreens|target|walmart|dollar general|7-?eleven|rite aid)|buy (some |the |a few )?cards|scratch(ed|es)?[- ]?(it |them )?off|buy ([a-z0-9$]+ ){0,2}cards|cards (from|on|by) the (rack|register|counter)|prepaid (visa|mastercard|cards?|vouchers?)|vouchers? from|read the pin)\b""")
    /**
     * A bare dollar amount counts as a send cue, so "$100 itunes card" passes without any verb.
     */
    private val GIFT_SEND = rx("""\$\s?\d|\b(numbers?|codes?|pins?|#s?|scratch|back of (the )?card|picture|photo|pic|send|buy|purchase|get me|pick up|grab|accept(ed)?|only|pay(ment|ing)?|paid|owe|numeros|compres|mandes)\b|card ?#""")
    /** A notification that a gift card balance has moved is not a request for one. */
    private val GIFT_NOTICE = rx("""\b(balance (reminder|remaining|is|of)|your .{0,20}gift ?card has|remaining balance|has \$\d+(\.\d\d)? left|was (loaded|activated|redeemed))\b""")
    /** The same notice *is* a request when it tells you to go get one. */
    private val GIFT_ASKING = rx("""\b(buy|purchase|send|scratch|numbers?|photos?|pictures?|pics?|codes? on|text (me |back )?the|reply with|pick up|grab)\b""")
    /** Literally "thanks for the gift card". */
    private val GIFT_THANKS = rx("""\b(thank(s| you)|thx|ty)\b.{0,40}\bgift ?card|gift ?card.{0,40}\b(thank(s| you)|thx|love it|loved it)\b""")

    // --- wire / bank transfer ---------------------------------------------------

    private val WIRE = rx("""\b(wire (transfer|the money|the funds|money|it|funds|the payment|payment)|wire (me|us|it)|wir(e|ing) instructions|(send|move|transfer) (your |the )?(money|funds|savings|down payment|deposit) to (a |the |our )?(new|secure|safe|federal|government|protected) account|western union|money ?gram|ria money|bank transfer|transfer the (money|funds)|routing (number|#)|send (it )?by wire|(remit|pay|send it|payment) by wire|send a wire|wire \$?\d|transfer (the )?funds|a transfer at (your|the) bank|to the (new )?(account|acct) (below|we give you|in reply|on file)|new (wiring|wire|account|payment) (instructions|details|info)|the old ones are no longer valid|transferencia|move (your|the) (full |entire |whole )?(balance|savings|money|funds) to (a|an|the) .{0,30}account|(holding|safe|secure|protected) (federal )?account|(be|get|is) wired|bank wire|wire (the|an?|that) ?(extra|rest|remaining|difference|balance|amount|money|overpayment)|(do|process|make|send) (a|an|the) ?(urgent )?(international )?wire|a wire of|swift (details|code)|international wire)\b""")
    /** "Your wire was completed" — a completion notice rather than a request. */
    private val WIRE_RECEIPT = rx("""\b(was|has been) (received|completed|sent|processed)|\b(received|completed) your wire\b""")

    // --- P2P payment apps (Venmo / Zelle / Cash App / PayPal / Apple Cash) ------

    /** A "$cashtag" stands outside the word boundaries: none can come before its dollar sign. */
    private val PAYAPP = rx("""\b(zelle|venmo|cash ?app|cashapp|paypal|apple cash|(through|thru|on|in) the app|green square)\b|\$[a-z][a-z0-9_]{2,}\b""")
    /** "send to @name" / "$cashtag" / an e-mail payee — the payee is named. */
    private val PAYEE = rx("""\b(to|at) (\$|@)[a-z][a-z0-9_.-]{2,}|\bto [a-z0-9._-]+@[a-z0-9.-]+\.[a-z]{2,}|\$[a-z][a-z0-9_]{2,}""")
    /** Wording of legitimate payment-app alerts and receipts. */
    private val PAYAPP_RECEIPT = rx("""\b(you (received|got)|(paid|sent) you|has been (deposited|added|received)|payment (received|completed)|request(ed)? \$\d+(\.\d\d)? (from|for)|you paid|(payment|transfer)( of \$[\d.,]+)? to .{1,40} (was|has been) (sent|completed|scheduled)|if you did(n'?t| not) (make|send|authorize) (this|it)|never share (your|this) code|we('?ll| will) never (call|ask))\b""")
    /** Sent-by-mistake, locked-account and fake-refund payment-app scams. */
    private val PAYAPP_SCAM = rx("""\b((sent|paid) (you )?.{0,30}by (accident|mistake)|by (accident|mistake)|send it back|(sent|went) to the wrong (person|number)|account (has been |was |is )?(locked|suspended|compromised|flagged|charged|debited)|unauthori[sz]ed|suspicious (activity|transaction|charge|payment)|(was|been) charged|refund|reverse the (charge|payment)|cancel (this|the) (charge|payment|order|transaction)|verify your (account|identity)|to (cancel|dispute)|reply (yes|no|y|n)\b|call (us|now|immediately|this number)|(has been|is) limited|restore|safe account|fraud (team|department)|at risk|refunded you too much|send (it )?back|giveaway|(you('?ve| have) )?won|activation|unlock|protect it)\b""")

    // --- crypto -------------------------------------------------------------------

    private val CRYPTO = rx("""\b(bitcoin|btc|crypto(currency)?|ethereum|eth|usdt|tether|coinbase|binance|crypto ?(atm|kiosk|machine)|bitcoin (atm|kiosk|machine)|wallet address|blockchain|nft|seed (phrase|words)|\d+ word (seed|phrase|recovery)|recovery phrase|ledger|metamask|trust wallet|cripto(moneda)?s?)\b""")
    /** Investment, payment or account-verification wording that turns a crypto mention into an ask. */
    private val CRYPTO_ASK = rx("""\b(invest(ment|ing)?|profit|returns?|double your|guaranteed|earn|mining|trading (platform|account|opportunity)|send|deposit|pay|paid|buy|atm|kiosk|wallet|withdrawal|locked|suspended|verify|fine|compromised|migrate|enter your|start with|make (good |big |real )?money|gane|ganar|plataforma|deposita|show you)\b""")

    // --- grandchild / relative emergency -------------------------------------------

    private val GRAND = rx("""\b(grand ?(ma|pa|mother|father|mom|dad)|grand ?dad|grandad|gran(ny|nie)?|grampa|gramps|grammy|nana|nanna|papa|pop ?pop|mee?maw|g-?ma|g-?pa|abuel[ao]|grandkid|grandbaby|nieto|nieta)\b""")
    /**
     * Spanish terms are listed both with and without accents, because NFKC keeps accented letters
     * and "cárcel" would not match "carcel".
     */
    private val TROUBLE = rx("""\b(jail|arrested|police|bail|lawyer|attorney|accident|crash(ed)?|hospital|in trouble|trouble|stuck|stranded|lost my (wallet|phone)|need help|need money|need (you to|your help|ur help|u to)|court(house)?|ticket|cop|fender bender|wreck|flat|carcel|cárcel|accidente|fianza|policia|policía|abogado)\b""")

    /** "it's me, your grandson" — identifying yourself as a relative. */
    private val RELATIVE_CLAIM = rx("""\b(it'?s me|this is (your )?(grandson|granddaughter|nephew|niece|grandchild)|your (favorite )?(grandson|granddaughter|grandchild|nephew|niece)|guess who|it'?s (your )?(grandson|granddaughter|grandkid|grandchild)|soy yo|tu niet[oa])\b""")

    // --- fake delivery --------------------------------------------------------------

    /** Carrier and shipping words that fake delivery texts imitate. */
    private val CARRIER = rx("""\b(usps|ups|fedex|fed ex|dhl|amazon|postal service|post office|parcel|package|shipment|delivery|courier|your order|pkg)\b""")
    /** Fees, failed deliveries and requests to confirm address or payment details. */
    private val DELIVERY_ASK = rx("""\$\s?\d+(\.\d\d)? (fee|charge)|\b(fee of|confirm (your )?(card|payment)|(schedule|book) (a )?(new )?delivery|missed (a )?delivery|tried to deliver|(redelivery|delivery|shipping|customs|storage|handling) fee|pay (a |the )?(small )?(fee|charge)|(confirm|update|verify|correct) (your )?(address|delivery (information|info|details|address)|shipping (address|information|info|details))|incomplete address|address (is )?(incomplete|incorrect|invalid|unclear)|unable to deliver|could not be delivered|delivery (attempt )?failed|on hold|held at|will be (returned|destroyed)|reschedule (your )?delivery|reschedule|attempted delivery|nobody was home|missed (you|u)|could(n'?t| not) be delivered|can'?t be delivered|(house|apartment|street) number (was |is )?missing|customs (payment|fee|duty)|verify (ur|your) (details|info|payment)|address cannot be confirmed|sent back to sender|delivery fee|unusual activity|is (waiting|at the local facility)|(stuck|held|waiting) at the (warehouse|depot|facility|hub)|pay (the )?(shipping|postage)|returned to (the )?sender|re-?schedule)\b""")
    // --- fake toll / E-ZPass -------------------------------------------------------
    //
    // Real tolling authorities send texts too, so a toll word alone is not enough:
    // the rule also needs a payment demand plus either an off-brand link or a
    // request to send data back by reply.

    private val TOLL = rx("""\b(e[- ]?z ?pass|toll(s)?|turnpike|fastrak|sunpass|ipass|toll ?by ?plate|thruway|peaje|tolling|no valid (tag|transponder))\b""")
    /** A balance demand, as opposed to a statement of usage. */
    private val TOLL_ASK = rx("""\b(unpaid|outstanding|overdue|past due|balance due|pay (now|today|your|the)|late (fee|fees|charge)|avoid (a |additional |extra )?(fees?|penalt(y|ies)|charges)|penalt(y|ies)|settle|owe|pay \$?\d|fines?|failed|negative balance|resolve|(could ?n'?t|could not|unable to) charge|update your payment|violat(es|ion)|suspension|pendiente|multa|pague|outstanding balance)\b""")

    // --- new contact / wrong number / romance --------------------------------

    private val ROMANCE_OR_WRONG = rx("""\b(wrong number|is this [a-z]+\?|nice to meet you|you seem (nice|sweet|kind)|my dear|sweetheart|honey|darling|beautiful|handsome|lonely|sorry to bother|hello dear|hi dear|love you|miss (you|u)|dating (site|app)|oil rig|plane ticket|(finally )?meet you|dear friend|new friend|from the game|large estate|inheritance|beneficiary|next of kin|you get \d+%|got (ur|your) number)\b""")

    /** A direct request for money or a payment method. */
    private val MONEY_ASK = rx("""\$\s?\d+|\b(lend|loan|borrow|send (me )?(some )?money|needs? \d+|help (me )?(pay|with)|can you help|pay (for|my)|gift ?card|zelle|venmo|cash ?app|paypal|bitcoin|western union|cash|spare|a few hundred|transfer|ticket|fee|rent|surgery|tow|fuel|gas|cab)\b|\bneed \$?\d{2,}|\bsend (me )?\$?\d{2,}""")

    /** "call us at <number>" or a promised refund — moves the victim off the text channel. */
    private val CALL_THIS = rx("""\bcall (us )?(at |now |immediately )?\+?1?[- .(]*\d{3}[- .)]*\d{3}[- .]*\d{4}\b|\brefund (will|would) be (sent|issued)""")
    /** "Reply Y to re-open this message / activate the link". */
    private val LINK_TRICK = rx("""\breply (y|yes|1)\b.{0,30}\b(re-?open|reopen|open (this|the) (message|text) again|activate (the )?link|use the link)""")
    /** "reply with your card info" / "send your zip" — data requested by reply, with no link. */
    private val DATA_BY_REPLY = rx("""\b(reply with (your |ur )?(info|card|details|zip|address|card number)|(need|send) (ur|your) (zip|card|card number|card info|billing))\b""")
    /** "I'm in a meeting" / "can't talk" / "are you at your desk" — preamble before the ask. */
    private val BUSY = rx("""\b((in|stuck in) a meeting|can'?t talk|cant talk|are you at your desk|are you available)\b""")
    /** Planning/social words that explain secrecy from a new number. */
    private val SURPRISE = rx("""\b(surprise|party|birthday|present|anniversary|propos(e|al)|shower|gift for (mom|dad|him|her))\b""")

    /**
     * Domains of carriers and tolling authorities. A link to one of these (or a
     * subdomain) is treated as official.
     */
    private val OFFICIAL_DOMAINS = setOf(
        "usps.com", "ups.com", "fedex.com", "dhl.com", "amazon.com",
        // E-ZPass and other tolling authorities
        "e-zpassny.com", "ezpassnj.com", "ezpassva.com", "ezpassmd.com", "ezpassde.com",
        "ezpassma.com", "ezpassnh.com", "ezpassme.com", "ezpass.csc.paturnpike.com",
        "paturnpike.com", "ezpassoh.com", "ezpassin.com", "ezpassil.com", "getipass.com",
        "thetollroads.com", "bayareafastrak.org", "sunpass.com", "txtag.org",
    )

    /** Host names with optional scheme, `www.`, path, query or fragment. */
    private val HREF = Regex("""(?:https?://)?(?:www\.)?([a-z0-9-]+(?:\.[a-z0-9-]+)*\.[a-z]{2,})(?:[/?#]\S*)?""")

    /** NFKC, lowercase, strip invisible characters, fold curly quotes and collapse whitespace. */
    fun normalize(s: String): String {
        // NFKC folds compatibility forms such as fullwidth letters ("ｇｉｆｔ" becomes "gift").
        // Locale.ROOT keeps lowercasing independent of the device locale. HREF has no IGNORE_CASE,
        // so link extraction depends on this lowercasing.
        val lower = Normalizer.normalize(s, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        val folded = Regex("[\\u00AD\\u200B-\\u200F\\u2060-\\u2064\\uFEFF]").replace(lower, "")
            .replace('\u2019', '\'')
            .replace('\u2018', '\'')
            .replace('\u201c', '"')
            .replace('\u201d', '"')
        // Patterns use single literal spaces, so newlines, tabs and runs of spaces are collapsed
        // into one space before matching.
        return Regex("\\s+").replace(folded, " ").trim()
    }

    /** Every domain a text links to, and the IPv4 host of a link; other dotted numbers (prices, versions) are skipped. */
    fun linkDomains(t: String): List<String> =
        HREF.findAll(t).map { it.groupValues[1] }
            .filter { '.' in it && !it.matches(Regex("\\d+(\\.\\d+)+")) }.toList() +
            // An IPv4 host counts only behind a scheme, so a bare "1.2.3.4" stays a number.
            Regex("""https?://(\d{1,3}(?:\.\d{1,3}){3})\b""").findAll(t).map { it.groupValues[1] }

    /** True when the text has links and all of them point to official domains. */
    private fun officialOnly(t: String): Boolean {
        // With no links this returns false, because all() on an empty list would be true and
        // isNotEmpty guards against that.
        val hrefs = linkDomains(t)
        // The suffix test adds a leading dot, so "track.usps.com" counts as official but
        // "notusps.com" does not.
        return hrefs.isNotEmpty() && hrefs.all { h ->
            OFFICIAL_DOMAINS.any { h == it || h.endsWith(".$it") }
        }
    }

    /** True when at least one link points outside the official domains. */
    private fun unofficialLink(t: String): Boolean {
        // With no links this returns false, so a link-free message never counts as having an
        // off-domain link.
        val hrefs = linkDomains(t)
        return hrefs.isNotEmpty() && hrefs.any { h ->
            OFFICIAL_DOMAINS.none { h == it || h.endsWith(".$it") }
        }
    }

    // --- the classifier ------------------------------------------------------

    /** Which rule fired, or null if nothing fired. Rules are tried in order. */
    fun check(x: Text): Category? {
        // Normalizing must come first: unleet only folds a digit or symbol that sits next to
        // lowercase a-z, so "G1FT" is folded only after it has become "g1ft". Every pattern below
        // is matched against this folded text.
        val t = unleet(normalize(x.body))
        // Text made only of whitespace or stripped invisible characters is empty here and never
        // matches a rule.
        if (t.isEmpty()) return null

        // Each signal is computed once on the folded text and shared by the rules below.
        val money   = MONEY.containsMatchIn(t)
        val urgent  = URGENT.containsMatchIn(t)
        val request = REQUEST.containsMatchIn(t)
        // LINK catches URL forms; linkDomains also catches bare domains with a 2–10 letter TLD.
        val link    = LINK.containsMatchIn(t) ||
                      linkDomains(t).any { it.substringAfterLast('.').length in 2..10 }
        val secret  = SECRET_PHRASE.containsMatchIn(t)
        val newNum  = NEW_NUMBER.containsMatchIn(t)
        val contact = x.isContact
        // A missing first-seen age counts as 999 days, which is older than every window used below
        // (7, 30 and 45). A sender with no history is therefore never treated as recent.
        val first   = x.senderFirstSeenDays ?: 999

        // Gift cards: a gift card mention plus a way to have one sent.
        val giftIntent = GIFT_CARD.containsMatchIn(t) && GIFT_SEND.containsMatchIn(t) &&
            !GIFT_THANKS.containsMatchIn(t) &&
            (!GIFT_NOTICE.containsMatchIn(t) || GIFT_ASKING.containsMatchIn(t))
        // A known contact is flagged only with an extra signal (urgency, secrecy, a new-number
        // claim or a busy preamble). Any unknown sender with gift-card intent is flagged.
        if (giftIntent && (!contact || urgent || secret || newNum || BUSY.containsMatchIn(t))) return Category.GIFT_CARD

        // Grandchild emergency: a grandparent term, trouble, and a demand.
        if (!contact && (GRAND.containsMatchIn(t) || RELATIVE_CLAIM.containsMatchIn(t)) &&
            (TROUBLE.containsMatchIn(t) || newNum) && (money || request || secret || PERSONAL_ASK.containsMatchIn(t))) return Category.GRANDCHILD

        // Secrecy together with money or gift cards.
        if (secret && (money || MONEY_ASK.containsMatchIn(t) || GIFT_CARD.containsMatchIn(t)) &&
            (!contact || newNum || urgent)) return Category.SECRECY

        // Secrecy from a new, unknown sender, unless it reads like planning a surprise.
        if (secret && !contact && first <= 30 && !SURPRISE.containsMatchIn(t)) return Category.SECRECY

        // Wire transfers.
        val wire = rx("\\bwir(e|ed|ing)\\b|western union|money ?gram|bank transfer|routing|swift|transferencia")
            .containsMatchIn(t)
        // When a payment app is named, WIRE only counts if the text also has an explicit wire
        // word. For example, "transfer the funds on venmo" matches WIRE and PAYAPP but not the
        // wire test, so it falls through to the payment-app rules.
        if (WIRE.containsMatchIn(t) && (wire || !PAYAPP.containsMatchIn(t)) &&
            // A completion notice is not a request unless other signals say otherwise.
            (!WIRE_RECEIPT.containsMatchIn(t) || urgent || secret || PERSONAL_ASK.containsMatchIn(t)) &&
            (money || request || urgent)
            && (!contact || urgent || secret || newNum)) return Category.WIRE_TRANSFER

        // Crypto: the word, plus something that makes it suspicious.
        if (CRYPTO.containsMatchIn(t) && CRYPTO_ASK.containsMatchIn(t) && (money || request || urgent || link)
            && (!contact || urgent || newNum)) return Category.CRYPTO

        // Payment apps.
        if (PAYAPP.containsMatchIn(t)) {
            // This is also reused below for contacts, where it counts only together with urgency.
            val scammy = PAYAPP_SCAM.containsMatchIn(t)
            // A plain transaction alert that neither asks for money nor gives a number to call.
            val alert = PAYAPP_RECEIPT.containsMatchIn(t) &&
                !PERSONAL_ASK.containsMatchIn(t) && !CALL_THIS.containsMatchIn(t)
            // From unknown senders, this fires on scam wording, on money plus a push (urgency,
            // link, request or personal ask), or on a personal ask from a sender first seen within
            // 30 days. A plain receipt-style alert blocks all of these.
            if (!contact && !alert && (scammy ||
                (money && (urgent || link || request || PERSONAL_ASK.containsMatchIn(t))) ||
                (PERSONAL_ASK.containsMatchIn(t) && first <= 30)))
                // Payment-app checks run before the toll and delivery checks, so a text naming a
                // payment app that fires here is never reported as FAKE_TOLL or FAKE_DELIVERY.
                return Category.PAYMENT_APP
            // A named payee plus a request, from an unknown sender. The payee is also
            // looked up in the text before leet folding.
            if (!contact && !alert) {
                val payee = PAYEE.containsMatchIn(t) || PAYEE.containsMatchIn(normalize(x.body))
                // "donat" is a prefix, so "donate" and "donation" both match.
                if (payee && (money || request || urgent ||
                        rx("\\b(any amount|donat|send|pay|rent)").containsMatchIn(t)))
                    return Category.PAYMENT_APP
            }
            // A known sender only counts with a new-number, distress or urgent scam signal.
            if (contact && ((urgent && scammy) || newNum || DISTRESS.containsMatchIn(t)) &&
                (money || request)) return Category.PAYMENT_APP
        }

        // Fake toll and fake delivery: a payment or address demand plus either a
        // link off the official domains or, from an unknown sender, a reply trick.
        val linkTrick = LINK_TRICK.containsMatchIn(t)
        // && binds tighter than ||, so a contact can only trigger this through the off-domain link
        // branch. The reply-trick and data-by-reply branch applies only to unknown senders.
        if (TOLL.containsMatchIn(t) && TOLL_ASK.containsMatchIn(t) &&
            (link && unofficialLink(t) && !officialOnly(t) ||
             !contact && (linkTrick || DATA_BY_REPLY.containsMatchIn(t)))
        ) return Category.FAKE_TOLL

        val delivery = CARRIER.containsMatchIn(t) && DELIVERY_ASK.containsMatchIn(t)
        // This uses the same grouping as the toll rule. A carrier word and a fee or address demand
        // are not enough on their own without an off-domain link or, from a non-contact, a reply
        // trick.
        if (delivery && (link && unofficialLink(t) && !officialOnly(t) ||
                         !contact && (linkTrick || DATA_BY_REPLY.containsMatchIn(t)))) {
            return Category.FAKE_DELIVERY
        }

        // Money requests from a recently seen, unknown sender.
        val romance = ROMANCE_OR_WRONG.containsMatchIn(t)
        // The window is 7 days for any unknown sender, widened to 45 when romance or wrong-number
        // wording appears. For example, a sender first seen 10 days ago needs romance wording, and
        // one first seen 50 days ago never fires here.
        if (!contact && (first <= 7 || (first <= 45 && romance)) &&
            (MONEY_ASK.containsMatchIn(t)) &&
            (PERSONAL_ASK.containsMatchIn(t) || (romance && (money || request))) &&
            (romance || newNum || DISTRESS.containsMatchIn(t) || money))
            return Category.NEW_CONTACT_MONEY

        // This is also the result for a known contact whose message has none of the extra signals
        // the rules require.
        return null
    }

    // --- code during call -----------------------------------------------------

    /**
     * True when a code arrived during a call of at least [minCallMs] with a
     * caller who is not a contact.
     */
    fun codeDuringCall(codeAt: Long, callStart: Long, callEnd: Long, callerIsContact: Boolean,
                       minCallMs: Long = 180_000L) =
        !callerIsContact && callEnd - callStart >= minCallMs && callStart <= codeAt && codeAt <= callEnd

    /** Fold leet-speak digits and symbols back to letters, only inside or at the end of words. */
    fun unleet(t: String): String =
        Regex("(?<=[a-z])[013457@\$](?=[a-z])|(?<=[a-z])[013457](?=\\b)").replace(t) { m ->
            when (m.value) { "3" -> "e"; "0" -> "o"; "1" -> "i"; "7" -> "t"; "4" -> "a"; "5" -> "s"; "@" -> "a"; "$" -> "s"; else -> m.value }
        }
}
