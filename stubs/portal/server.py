#!/usr/bin/python3
"""Stand-in for the community portal that the app talks to (its server can't be had here).

It listens on 127.0.0.1, keeps its own state in memory, seeded from seed.json beside it, and answers the
calls the app makes with XML in the shapes the app parses, computed from that state. Images and pages are
plain placeholders. Usage: server.py [--port N] [--seed FILE]; it prints "portal ready on PORT" once it listens.
"""
import argparse, base64, hashlib, html, io, json, mimetypes, os, re, secrets, struct, sys, threading, time, urllib.request, zlib
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
from xml.sax.saxutils import escape, quoteattr

import qrcode


def attrs(values):
    return "".join(" %s=%s" % (k, quoteattr(str(v))) for k, v in values.items())


def png(name):
    """A small solid square whose colour follows the name, so that different images look different."""
    rgb = zlib.crc32(name.lower().encode()).to_bytes(4, "big")[1:]
    raw = b"".join(b"\x00" + rgb * 16 for _ in range(16))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Portal:
    def __init__(self, seed):
        self.seed = seed
        self.lock = threading.Lock()
        self.sessions = {}          # sessionID -> resident
        self.devices = {}           # (userID, deviceUUID) -> deviceID, the device's UUID at the portal, deviceToken
        self.units = {u["unitID"]: dict(u) for u in seed["units"]}
        self.tokens = {}            # token host: userName -> newest token
        self.beacon_log = []        # (userID, minor, proximity) of each beacon action sent
        self.salto_keys = {}        # UserID -> the SALTO key issued
        self.key_holders = {r["UserID"] for r in seed["residents"] if r.get("VLLSEOSEndpointID", "0") != "0"}  # Mobile Keys issued
        self.sent_mails = []        # mails "sent": (to, subject, body)
        self.passwords = dict(seed["passwords"])
        self.cars = [dict(c) for c in seed["valetCars"]]
        self.last_request = max(int(c["requestID"]) for c in self.cars)
        self.notification_choices = {k: [dict(n) for n in v] for k, v in seed["notificationChoices"].items()}
        self.last_notification = max([int(n["notificationID"]) for v in seed["notificationChoices"].values() for n in v] or [0])
        self.confirmations = set()  # (buildingEventID, userID)
        self.ads = [dict(c, notes=list(c["notes"])) for c in seed["classifieds"]]
        self.pet_list = [dict(p) for p in seed["pets"]]
        self.replies = []           # replies to violation senders
        self.inboxes, self.files = {}, {}   # messaging: inboxes by userID, attachment files by folder
        for uid, messages in seed["messaging"].items():
            for m in messages:
                folder = str(len(self.files) + 1)
                self.files[folder] = m.get("files", {})
                self.inboxes.setdefault(uid, []).append(dict(m, messageID=folder + "~" + folder,
                                                             attachments="^".join(m.get("files", {}))))
        self.directory = {k: dict(v) for k, v in seed["directory"].items()}
        self.favorites = dict(seed["directoryFavorites"])
        self.phones = {k: dict(v) for k, v in seed["phones"].items()}
        self.qr_sent = []           # (visitorID, email, mobile) of each QR resent
        self.requests, self.request_messages, self.request_photos, self.waivers = [], [], [], set()
        self.invitations = {}       # Mobile Keys invitation code -> resident
        self.batteries = {}         # door -> battery status
        self.key_entries = []       # key log entries
        self.transfers = {}         # UserID -> key transfer code

    def resident_by_code(self, code):
        return next((r for r in self.seed["residents"] if r["code"] == code), None)

    def resident(self, q):
        with self.lock:
            r = self.sessions.get(q.get("sessionID", ""))
        if r is None:
            r = next((r for r in self.seed["residents"] if r["UserID"] == q.get("userID")), None)
        return r

    # -- system/ ------------------------------------------------------------------------------
    def authenticate(self, q):
        r = self.resident_by_code(q.get("code", ""))
        if r is None:
            lang = q.get("language", "1033")
            text = self.seed["refusal"].get(lang, self.seed["refusal"]["1033"])
            return "<allowedAccess%s/>" % attrs({"success": "0", "description": text})
        sid = secrets.token_hex(8)
        with self.lock:
            self.sessions[sid] = r
        return "<allowedAccess%s/>" % attrs({"success": "1", "userID": r["UserID"], "sessionID": sid})

    def session(self, q):
        with self.lock:
            r = self.sessions.get(q.get("sessionID", ""))
        if r is None:
            return '<session success="0"/>'
        c = self.seed["community"]
        unit = self.units[r["unitID"]]
        values = dict(c["settings"])
        values.update({k: c[k] for k in ("PROJECT_ID", "PROJECT_NAME", "projectIndex", "cssPage")})
        values.update({k: v for k, v in r.items() if isinstance(v, str) and k not in ("code", "language")})
        values.update({"PREF_USER_IDIOMA": r["language"], "SessionId": q["sessionID"], "unit": unit["unit"],
                       "unitStatus": unit["unitStatus"], "batteryLevel": unit["batteryLevel"],
                       "TotMsj": str(r["notifications"].get("messaging", 0))})
        rows = "".join("<setting%s>%s</setting>" % (attrs({"name": k}), escape(v)) for k, v in values.items())
        return '<session success="1">%s</session>' % rows

    def resources(self, q):
        texts = self.seed["resources"].get(q.get("language", "1033")) or self.seed["resources"]["1033"]
        return "<resources>%s</resources>" % "".join(
            "<resource%s>%s</resource>" % (attrs({"id": k}), escape(v)) for k, v in texts.items())

    def log_out(self, q):
        with self.lock:
            gone = self.sessions.pop(q.get("sessionID", ""), None)
        return "<logOut%s/>" % attrs({"success": "1" if gone else "0"})

    def main_menu(self, q, base):
        """Type 3 targets are absolute addresses: the seed's relative ones are pages of this portal."""
        items = []
        for m in self.seed["menu"]:
            target = m["target"]
            if m["type"] == "3" and "://" not in target:
                target = base + target
            items.append("<item%s><caption>%s</caption><target%s>%s</target><icon>%s</icon>%s</item>" % (
                attrs({k: m[k] for k in ("guestMenu", "ordinal", "dashboardButton")}),
                escape(m["caption"]), attrs({"type": m["type"]}), escape(target), escape(m["icon"]),
                "".join("<%s>%s</%s>" % (k, escape(v), k) for k, v in m.items() if k.startswith("c2c"))))
        return "<menu>%s</menu>" % "".join(items)

    def captions(self, q):
        blocks = "".join("<language>%s</language>" % "".join(
            "<%s>%s</%s>" % (k, escape(v), k) for k, v in texts.items()) for texts in self.seed["captions"].values())
        return "<root>%s</root>" % blocks

    def notifications(self, q):
        r = self.resident(q)
        counts = r["notifications"] if r else {}
        return "<notifications>%s</notifications>" % "".join(
            "<item%s/>" % attrs({"target": k, "count": v}) for k, v in counts.items())

    def web_config(self, q):
        key = q.get("key", "")
        value = self.seed["webConfig"].get(key)
        if value is None or not key.isidentifier():
            return "<webConfig/>"
        return "<webConfig><%s>%s</%s></webConfig>" % (key, escape(value), key)

    def message_board(self, q):
        return "<messages>%s</messages>" % "".join("<item%s/>" % attrs(m) for m in self.seed["messageBoard"])

    def set_mobile_device(self, q):
        key = (q.get("userID", ""), q.get("deviceUUID", ""))
        with self.lock:
            device = self.devices.setdefault(key, {"deviceID": str(len(self.devices) + 1), "deviceUUID": secrets.token_hex(16)})
            device["deviceToken"] = q.get("deviceToken", "")
        return "<setMobileDevice%s/>" % attrs({"success": "1", "deviceID": device["deviceID"]})

    # -- thermostat -----------------------------------------------------------------------------
    def nest_data(self, q):
        u = self.units.get(q.get("unitID", ""))
        if u is None:
            return None
        return json.dumps({"unitTemperature": str(u["temperature"]), "unitMinTemperature": str(u["minTemperature"]),
                           "unitMaxTemperature": str(u["maxTemperature"]), "temperatureScale": u["scale"],
                           "outsideTemperature": u["outsideTemperature"], "outsideHumidity": u["outsideHumidity"]})

    def set_temperature(self, q):
        u = self.units.get(q.get("unitID", ""))
        try:
            t = int(q.get("temperature", ""))
        except ValueError:
            t = None
        ok = u is not None and t is not None and u["minTemperature"] <= t <= u["maxTemperature"]
        if ok:
            with self.lock:
                u["temperature"] = t
        return "<setUnitTemperature%s/>" % attrs({"success": "1" if ok else "0"})

    def page(self, path):
        p = self.seed["pages"].get(path) or {"title": os.path.basename(path), "body": ""}
        script = ("<script>function navTo(t,p,title,icon,b){document.getElementById('c').innerText=title;}"
                  "function backFromApp(){}</script>")
        return "<html><head><title>%s</title>%s</head><body><h1>%s</h1><p id='c'>%s</p></body></html>" % (
            html.escape(p["title"]), script, html.escape(p["title"]), html.escape(p["body"]))

    # -- messaging ---------------------------------------------------------------------------------
    def mailbox(self, q):
        """The inbox of the resident of the session (or of userID): its messages."""
        r = self.resident(q)
        return self.inboxes.setdefault(r["UserID"] if r else q.get("userID", ""), [])

    def messages(self, q):
        box = sorted(self.mailbox(q), key=lambda m: m["date"], reverse=True)
        return "<messages>%s</messages>" % "".join("<message%s/>" % attrs(
            {k: m.get(k, "") for k in ("messageID", "from", "fromID", "date", "subject", "read")}) for m in box)

    def message(self, q):
        """One message, marked as read; htmlBody keeps its tags written as |^ and ^|."""
        m = next((m for m in self.mailbox(q) if m["messageID"] == q.get("messageID")), None)
        if m is None:
            return '<message success="0"/>'
        m["read"] = "1"
        return "<message%s><body>%s</body></message>" % (attrs(dict(
            {k: m.get(k, "") for k in ("messageID", "from", "fromID", "date", "subject", "attachments")},
            success="1", htmlBody=m.get("htmlBody", "").replace("<", "|^").replace(">", "^|"))), escape(m["body"]))

    def set_message(self, q):
        """Delivers the message to the inbox of "to", from the resident "sentBy" (else the office)."""
        sender = next((r["NameUserID"] for r in self.seed["residents"] if r["UserID"] == q.get("sentBy")),
                      self.seed["community"]["PROJECT_NAME"])
        if not q.get("to"):
            return '<setMessage success="0"><description>The message has no recipient.</description></setMessage>'
        with self.lock:
            folder = str(len(self.files) + 1)
            self.files[folder] = {}
            self.inboxes.setdefault(q["to"], []).append({
                "messageID": folder + "~" + folder, "from": sender, "fromID": q.get("sentBy", ""),
                "date": time.strftime("%Y%m%d%H%M"), "subject": q.get("subject", ""), "body": q.get("body", ""),
                "htmlBody": q.get("htmlBody", ""), "attachments": "", "read": "0"})
        return '<setMessage success="1"><description>Your message was sent.</description></setMessage>'

    def delete_message(self, q):
        box = self.mailbox(q)
        with self.lock:
            gone = [m for m in box if m["messageID"] == q.get("messageID")]
            for m in gone:
                box.remove(m)
        return "<deleteMessage%s/>" % attrs({"success": "1" if gone else "0"})

    def delete_all_messages(self, q):
        box = self.mailbox(q)
        with self.lock:
            del box[:]
        return '<deleteAllMessages success="1"/>'

    def attachment(self, path):
        """modules/infocenter/messaging/attachments/<folder>/<file>: the file, a PDF of its text."""
        self.mailbox({})
        folder, _, name = path.split("/", 4)[-1].partition("/")
        text = self.files.get(folder, {}).get(name)
        return None if text is None else self.pdf(text)

    @staticmethod
    def pdf(text):
        """A one-page PDF that shows the text, a line for each line."""
        lines = "".join("(%s) Tj T* " % re.sub(r"([()\\])", r"\\\1", t) for t in text.split("\n"))
        stream = "BT /F1 12 Tf 14 TL 72 720 Td %sET" % lines
        objs = ["<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>", "<</Length %d>>stream\n%s\nendstream" % (len(stream), stream)]
        out, offsets = "%PDF-1.4\n", []
        for i, o in enumerate(objs, 1):
            offsets.append(len(out))
            out += "%d 0 obj%s endobj\n" % (i, o)
        xref = "xref\n0 %d\n0000000000 65535 f \n%s" % (len(objs) + 1, "".join("%010d 00000 n \n" % o for o in offsets))
        return (out + xref + "trailer<</Size %d/Root 1 0 R>>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, len(out))).encode("latin-1", "replace")

    def viewer(self, q):
        """Stand-in for the web PDF viewer: a page with the text of the PDF at url (an http address: a web viewer
        reads no phone's files)."""
        try:
            if not q.get("url", "").startswith(("http://", "https://")):
                raise ValueError(q.get("url", ""))
            with urllib.request.urlopen(q.get("url", ""), timeout=5) as f:
                data = f.read().decode("latin-1")
        except (OSError, ValueError):
            return "<html><body><p>The document could not be opened.</p></body></html>"
        lines = [re.sub(r"\\(.)", r"\1", t) for t in re.findall(r"\(((?:[^()\\]|\\.)*)\) Tj", data)]
        return "<html><head><title>%s</title></head><body><h1>%s</h1>%s</body></html>" % (
            html.escape(os.path.basename(q.get("url", ""))), html.escape(os.path.basename(q.get("url", ""))),
            "".join("<p>%s</p>" % html.escape(t) for t in lines))

    # -- push, beacons and notifications -----------------------------------------------------------
    def firebase_token(self, q):
        """The token host: keeps the newest token of each user name, as the app posts it (JSON or form)."""
        try:
            sent = json.loads(q["_body"]) if q["_body"].lstrip().startswith("{") else q
        except ValueError:
            return None
        with self.lock:
            self.tokens[sent.get("userName", "")] = sent.get("newToken", "")
        return json.dumps({"success": True, "userName": sent.get("userName", "")})

    def push_notification(self, q):
        """The notification host: the count of an account's notifications and the newest one's text."""
        try:
            sent = json.loads(q["_body"])
        except ValueError:
            return None
        kept = self.seed["pushNotifications"].get(sent.get("accountId"), [])
        return json.dumps({"count": len(kept), "message": kept[-1] if kept else ""})

    def beacons(self, q):
        rows = []
        for b in self.seed["beacons"]:
            steps = "".join("<%s%s>%s</%s>" % (k, attrs({"type": v["type"], "wait": v["wait"]}), escape(v["data"]), k)
                            for k, v in b["actions"].items())
            rows.append("<beacon%s><area>%s</area>%s</beacon>" % (
                attrs({k: b[k] for k in ("beaconID", "major", "minor", "period")}), escape(b["area"]), steps))
        return "<beacons>%s</beacons>" % "".join(rows)

    PROXIMITIES = {"1": "farInbound", "2": "farOutbound", "3": "nearInbound", "4": "nearOutbound", "5": "immediate"}

    def beacon_action(self, q):
        """The action of a beacon for a proximity step: its type (1 image, 2 text, 3 address), logged per user."""
        b = next((b for b in self.seed["beacons"] if b["minor"] == q.get("minor")), None)
        step = b and b["actions"].get(self.PROXIMITIES.get(q.get("proximity"), ""))
        if not step or step["type"] == "0":
            return '<BEACONACTION success="0"/>'
        with self.lock:
            self.beacon_log.append((q.get("userID", ""), b["minor"], q.get("proximity")))
        return "<BEACONACTION%s/>" % attrs({"success": "1", "action": step["type"]})

    # -- salto ----------------------------------------------------------------------------------
    def salto_key(self, q):
        """Issues the resident a SALTO key, or hands back the one issued before, and keeps it.

        The key is a TLV list in hex (one-byte tag, one-byte length): tags 1-3 name unit, resident and
        key; tag 0x20 wraps a permission byte and one inner TLV: the key's secret (tag 9, no
        permissions), the first 16 bytes of SHA-256(site secret ":" key id), which the site's locks
        derive alike, and the audit record (tag 7, readable and writable)."""
        r = self.resident(q)
        if r is None or r.get("provider") != "SALTO":
            return "<saltoKey%s/>" % attrs({"success": "0", "description": "No SALTO key for this resident"})
        with self.lock:
            key = self.salto_keys.get(r["UserID"])
            if key is None:
                key_id = "S%s-%d" % (r["UserID"], len(self.salto_keys) + 1)
                secret = hashlib.sha256(("%s:%s" % (self.seed["saltoSite"]["secret"], key_id)).encode()).digest()[:16]
                tlv = lambda t, v: bytes([t, len(v)]) + v
                data = (tlv(1, r["unitID"].encode()) + tlv(2, r["UserID"].encode()) + tlv(3, key_id.encode())
                        + tlv(0x20, b"\x00" + tlv(9, secret)) + tlv(0x20, b"\x03" + tlv(7, b"")))
                key = self.salto_keys[r["UserID"]] = {"keyID": key_id, "keyData": data.hex().upper()}
                r["mysmobileKeyID"], r["mysmobileKeyData"] = key["keyID"], key["keyData"]
        return "<saltoKey%s/>" % attrs(dict(success="1", **key))

    # -- residents directory ---------------------------------------------------------------------
    def residents_directory(self, q):
        rows = sorted(self.directory.items(), key=lambda row: int(row[1]["directoryID"]))
        return '<directory success="1">%s</directory>' % "".join(
            '<item%s><devices devices="0" deviceAPI=""/></item>' % attrs(dict(
                {k: v for k, v in row.items() if v != ""}, userID=uid)) for uid, row in rows)

    def directory_favorites(self, q):
        uid = q.get("userID", "")
        with self.lock:
            if "favorites" in q:
                self.favorites[uid] = q["favorites"]
            return "<favorites%s/>" % attrs({"success": "1", "favorites": self.favorites.get(uid, "")})

    def phone_numbers(self, q):
        numbers = self.phones.get(q.get("userID", ""), {})
        return '<phones success="1">%s</phones>' % "".join(
            "<item%s/>" % attrs(dict({"id": i}, **({"phone": numbers[i]} if numbers.get(i) else {})))
            for i in ("1", "2", "3", "4"))

    def set_directory(self, q):
        """Shares the resident's name with these choices; calls are kept as the id of the chosen phone."""
        rows, uid = self.directory, q.get("userID", "")
        r = next((r for r in self.seed["residents"] if r["UserID"] == uid), None)
        if r is None:
            return '<setResidentsDirectory success="0"/>'
        number = q.get("phoneNumber", "") if q.get("receiveCalls") == "1" else ""
        calls = next((i for i, n in self.phones.get(uid, {}).items() if n and n == number), "0")
        with self.lock:
            row = rows.setdefault(uid, {"directoryID": str(max([int(v["directoryID"]) for v in rows.values()] + [0]) + 1)})
            row.update({"fullName": r["NameUserID"], "residence": self.units[r["unitID"]]["unit"], "calls": calls,
                        "phone": number if calls != "0" else "", "msg": q.get("receiveMsg", "0"),
                        "shareResidence": q.get("shareResidence", "0"), "shareEmail": q.get("ShareEmail", "0"),
                        "shareTelephone": q.get("shareTelephone", "0"), "shareCellPhone": q.get("shareCellphone", "0")})
        return '<setResidentsDirectory success="1"/>'

    def delete_directory(self, q):
        rows = self.directory
        with self.lock:
            gone = rows.pop(q.get("userID", ""), None)
        return "<deleteResidentsDirectory%s/>" % attrs({"success": "1" if gone else "0"})

    # -- documents ---------------------------------------------------------------------------------
    def documents(self, q):
        """Categories (subCategoryOf "0" at the top) and documents, each with its category's name."""
        d = self.seed["documents"]
        names = {c["categoryID"]: c["category"] for c in d["categories"]}
        return "<documents>%s%s</documents>" % (
            "".join("<category%s/>" % attrs(c) for c in d["categories"]),
            "".join("<document%s/>" % attrs(dict(doc, category=names.get(doc["categoryID"], ""))) for doc in d["documents"]))

    def document_file(self, path):
        """graphics/<project id>/<docID><ext>: a plain placeholder, a PDF page with the document's name."""
        name = os.path.basename(path)
        doc = next((x for x in self.seed["documents"]["documents"] if os.path.splitext(name)[0] == x["docID"]
                    and name.lower().endswith(os.path.splitext(x["fileName"])[1].lower())), None)
        if doc is None or path.split("/")[1] != self.seed["community"]["PROJECT_ID"]:
            return None
        return self.pdf(doc["documentName"])

    def connect_document(self, authorization, path):
        """Connect's api/Documents/<file name>: the document's file, for a resident with a Connect token."""
        token = authorization.replace("Bearer ", "", 1)
        doc = next((x for x in self.seed["documents"]["documents"] if x["fileName"] == os.path.basename(path)), None)
        ok = token and any(r.get("connectUserToken") == token for r in self.seed["residents"])
        return self.pdf(doc["documentName"]) if doc and ok else None

    # -- account, my information and password -----------------------------------------------------
    def account(self, unit_id, base):
        """A unit's account: payments (negative amounts) settle the oldest charges first; what is left
        of each charge is aged into the 30/60/90/120-day buckets by its date."""
        a = self.seed["accounts"][unit_id]
        entries = a["entries"]
        paid = -sum(float(e["amount"]) for e in entries if float(e["amount"]) < 0)
        aged = {30: 0.0, 60: 0.0, 90: 0.0, 120: 0.0}
        for e in sorted(entries, key=lambda e: e["date"]):
            amount = float(e["amount"])
            if amount <= 0:
                continue
            left, paid = max(amount - paid, 0.0), max(paid - amount, 0.0)
            age = (date.today() - datetime.strptime(e["date"], "%Y%m%d").date()).days
            for days in (120, 90, 60, 30):
                if age >= days:
                    aged[days] += left
                    break
        money = lambda v: "%.2f" % v if v else ""
        info = {"currentBalance": "%.2f" % sum(float(e["amount"]) for e in entries)}
        info.update({"balance%d" % d: money(v) for d, v in aged.items()})
        rows = "".join("<entry><date>%s</date><amount>%s</amount><description>%s</description></entry>" % (
            e["date"], e["amount"], escape(e["description"])) for e in entries)
        texts = "".join("<%s>%s</%s>" % (k, escape(a[k]), k) for k in (
            "unitTitle", "accountName", "billingAddress", "billingCity", "billingSate", "billingZip"))
        return '<unitAccount%s><unit>%s</unit>%s<accountInfo%s/><payment%s/><URL>%s</URL>%s</unitAccount>' % (
            attrs({"unitID": unit_id, "legal": a["legal"]}), escape(self.units[unit_id]["unit"]), texts,
            attrs(info), attrs({"allowPay": a["allowPay"]}), escape(base + "assoc/payment.aspx?unitID=" + unit_id), rows)

    def account_information(self, q, base):
        r = self.resident(q)
        own = [r["unitID"]] if r and r["unitID"] in self.seed["accounts"] else []
        return "<accounts>%s</accounts>" % "".join(self.account(u, base) for u in own)

    def set_user_information(self, q):
        r = self.resident(q)
        if r is not None:
            with self.lock:
                for field, key in (("myEmail", "email"), ("myMobile", "mobile"), ("my_Phone", "phone"),
                                   ("mailingAddress", "mailingAddress"), ("language", "language")):
                    if key in q:
                        r[field] = q[key]
        text = "Your information was saved." if r else "The resident was not found."
        return "<setUserInformation%s><description>%s</description></setUserInformation>" % (
            attrs({"success": "1" if r else "0"}), text)

    def user_notifications(self, q):
        r = self.resident(q)
        rows = self.notification_choices.get(r["UserID"], []) if r else []
        return "<notifications>%s</notifications>" % "".join("<notification%s/>" % attrs(dict(
            n, status="1", voiceAddress1=r["myMobile"], voiceAddress2=r["my_Phone"], smsAddress=r["myMobile"],
            emailAddress=r["myEmail"])) for n in rows)

    def set_user_notification(self, q):
        r = self.resident(q)
        if r is None or q.get("notificationType", "") not in ("1", "2", "3", "4"):
            return '<setUserNotification success="0"/>'
        with self.lock:
            rows = self.notification_choices.setdefault(r["UserID"], [])
            row = next((n for n in rows if n["notificationType"] == q["notificationType"]), None)
            if row is None:
                self.last_notification += 1
                row = {"notificationID": str(self.last_notification), "notificationType": q["notificationType"]}
                rows.append(row)
            row.update({k: q.get(k, "0") for k in ("voice", "sms", "email")})
        return "<setUserNotification%s/>" % attrs({"success": "1", "notificationID": row["notificationID"]})

    def change_password(self, q):
        r = self.resident(q)
        with self.lock:
            ok = r is not None and self.passwords.get(r["UserID"]) == q.get("oldPassword") and q.get("newPassword")
            if ok:
                self.passwords[r["UserID"]] = q["newPassword"]
        text = "Your password was changed." if ok else "The current password is not correct."
        return "<changePassword%s><description>%s</description></changePassword>" % (
            attrs({"success": "1" if ok else "0"}), text)

    # -- valet ----------------------------------------------------------------------------------------
    def my_cars(self, q):
        cars = [c for c in self.cars if c["unitID"] == q.get("unitID")]
        return "<cars>%s</cars>" % "".join("<car%s/>" % attrs(c) for c in cars)

    def request_car(self, q):
        param = q.get("param", "").strip()
        with self.lock:
            if q.get("requestType") == "2":
                car = next((c for c in self.cars if c["ticket"] == param), None)
            else:
                car = next((c for c in self.cars if c["vehicleID"] == param and c["unitID"] == q.get("unitID")), None)
            if car is not None and car["requestID"] == "0":
                self.last_request += 1
                car.update(requestID=str(self.last_request), status="Requested", timeOut=datetime.now().strftime("%Y%m%d%H%M"))
        text = ("Your car %s was requested; it will be at the front desk shortly." % car["license"] if car
                else "There is no parked car with that ticket.")
        return "<requestCar%s><description>%s</description></requestCar>" % (
            attrs({"success": "1" if car else "0"}), escape(text))

    def cancel_car_request(self, q):
        with self.lock:
            car = next((c for c in self.cars if c["vehicleID"] == q.get("vehicleID") and c["requestID"] != "0"), None)
            if car is not None:
                car.update(requestID="0", status="Parked", timeOut="190001010000")
        return "<cancelRequest%s/>" % attrs({"success": "1" if car else "0"})

    def events(self, q):
        """Event days are offsets from today in the seed, so the calendar always has something to show."""
        today = date.today()
        out = []
        for e in self.seed["events"]:
            day = (today + timedelta(days=e["day"])).strftime("%Y%m%d")
            with self.lock:
                confirmed = (e["buildingEventID"], q.get("userID", "")) in self.confirmations
            a = {"buildingEventID": e["buildingEventID"], "date": day + e["from"], "until": day + e["until"],
                 "when": "", "recurrence": "0", "recurrenceID": "0", "recurrenceUntil": "", "RSVP": e["RSVP"],
                 "confirmedAssistance": "1" if confirmed else "0", "residentEvent": "1", "userID": "1",
                 "datePosted": today.strftime("%Y%m%d") + "0900"}
            out.append("<event%s><buildingEvent>%s</buildingEvent><description>%s</description></event>" % (
                attrs(a), escape(e["buildingEvent"]), escape(e["description"])))
        return "<events>%s</events>" % "".join(out)

    def confirm_event(self, q):
        ok = any(e["buildingEventID"] == q.get("buildingEventID") for e in self.seed["events"]) \
            and self.resident(q) is not None
        if ok:
            with self.lock:
                self.confirmations.add((q["buildingEventID"], q["userID"]))
        return "<setEventConfirmation%s/>" % attrs({"success": "1" if ok else "0"})

    def categories(self, q):
        return "<groups>%s</groups>" % "".join("<group%s>%s</group>" % (
            attrs({"groupID": g["groupID"], "group": g["group"]}),
            "".join("<category%s/>" % attrs(c) for c in g["categories"])) for g in self.seed["classifiedGroups"])

    def classified(self, c, full):
        a = {k: c[k] for k in ("classifiedID", "userID", "categoryID", "type", "price", "approved", "showEmail",
                               "email", "showTelephone", "telephone", "showCellPhone", "cellPhone", "postedOn")}
        a.update({"image": c["pictures"][0]["pictureID"] if c["pictures"] else "", "url": "",
                  "expirationDate": "", "views": str(c["views"])})
        inner = "<title>%s</title><body>%s</body>" % (escape(c["title"]), escape(c["body"]))
        if full:    # pictures and notes are read document-wide: each once
            inner += "".join("<picture%s><caption>%s</caption></picture>" % (attrs(
                {"pictureID": p["pictureID"], "classifiedID": c["classifiedID"], "timeStamp": c["postedOn"]}),
                escape(p["caption"])) for p in c["pictures"])
            inner += "".join("<note%s><note>%s</note><user>%s</user></note>" % (attrs(
                {k: n[k] for k in ("noteID", "userID", "timeStamp")} | {"classifiedID": c["classifiedID"]}),
                escape(n["note"]), escape(n["user"])) for n in c["notes"])
        return "<classified%s>%s</classified>" % (attrs(a), inner)

    def classifieds(self, q):
        me = q.get("loggedUserID", "")
        with self.lock:
            live = [c for c in self.ads if c["approved"] == "1"]
            mine = [c for c in self.ads if c["approved"] != "1" and c["userID"] == me]
            out = ['<group groupID="-1" group="Just In">%s</group>' % "".join(self.classified(c, True) for c in live),
                   '<group groupID="-2" group="Pending">%s</group>' % "".join(self.classified(c, True) for c in mine)]
            for g in self.seed["classifiedGroups"]:
                cats = "".join("<category%s>%s</category>" % (attrs(cat), "".join(
                    self.classified(c, False) for c in live if c["categoryID"] == cat["categoryID"]))
                    for cat in g["categories"])
                out.append("<group%s>%s</group>" % (attrs({"groupID": g["groupID"], "group": g["group"]}), cats))
        return "<classifieds>%s</classifieds>" % "".join(out)

    def ad(self, q):
        return next((c for c in self.ads if c["classifiedID"] == q.get("classifiedID")), None)

    def view_classified(self, q):
        with self.lock:
            c = self.ad(q)
            if c is not None:
                c["views"] += 1
        return "<setClassifiedView%s/>" % attrs({"success": "1" if c else "0"})

    def set_classified(self, q):
        """classifiedID 0 posts a new ad, another edits that ad of the same user."""
        r = self.resident(q)
        cat = any(c["categoryID"] == q.get("categoryID") for g in self.seed["classifiedGroups"] for c in g["categories"])
        if r is None or not cat or not q.get("title", "").strip():
            return '<setClassified success="0"><description>Missing title or category</description></setClassified>'
        fields = {k: q.get(k, "") for k in ("categoryID", "title", "body")}
        fields["price"] = q.get("price") or "0"
        with self.lock:
            c = self.ad(q)
            if q.get("classifiedID", "0") == "0":
                c = {"classifiedID": str(max([int(a["classifiedID"]) for a in self.ads] + [0]) + 1),
                     "userID": r["UserID"], "type": "1", "approved": "1", "views": 0, "pictures": [], "notes": [],
                     "postedOn": datetime.now().strftime("%Y%m%d%H%M"),
                     "showEmail": "1", "email": r["myEmail"], "showTelephone": "0", "telephone": r["my_Phone"],
                     "showCellPhone": "1", "cellPhone": r["myMobile"]}
                self.ads.append(c)
            elif c is None or c["userID"] != r["UserID"]:
                return '<setClassified success="0"><description>Not your classified</description></setClassified>'
            c.update(fields)
        return "<setClassified%s/>" % attrs({"success": "1", "classifiedID": c["classifiedID"]})

    def add_note(self, q):
        r = self.resident(q)
        text = q.get("note", "").strip()
        with self.lock:
            c = self.ad(q)
            if c is None or r is None or not text:
                return '<setClassifiedNote success="0"/>'
            n = {"noteID": str(sum(len(a["notes"]) for a in self.ads) + 1), "userID": r["UserID"], "note": text,
                 "user": r["NameUserID"], "timeStamp": datetime.now().strftime("%Y%m%d%H%M")}
            c["notes"].append(n)
        return "<setClassifiedNote%s/>" % attrs({"success": "1", "noteID": n["noteID"], "timeStamp": n["timeStamp"]})

    def violations(self, q):
        rows = "".join("<violation%s><description>%s</description><Notes>%s</Notes></violation>" % (
            attrs({k: v for k, v in x.items() if k not in ("description", "Notes")}), escape(x["description"]),
            escape(x["Notes"])) for x in self.seed["violations"].get(q.get("unitID", ""), []))
        return "<violations>%s</violations>" % rows

    def violation_reply(self, q):
        r = self.resident(q)
        ok = r is not None and q.get("body", "").strip() != "" and any(
            x["sentByID"] == q.get("to") for v in self.seed["violations"].values() for x in v)
        if ok:
            with self.lock:
                self.replies.append({"from": r["UserID"], "to": q["to"], "body": q["body"]})
        why = "The reply has no text." if not q.get("body", "").strip() else "The violation's sender was not found."
        return "<setViolationReply%s><description>%s</description></setViolationReply>" % (
            attrs({"success": "1" if ok else "0"}), "" if ok else why)

    def letter(self, path):
        """modules/hoa/violations/<belongsToID>/<violationID>.pdf: a one-page PDF of the violation's letter."""
        parts = path.split("/")
        x = next((x for v in self.seed["violations"].values() for x in v
                  if [x["belongsToID"], x["violationID"] + ".pdf"] == parts[-2:]), None)
        if x is None:
            return None
        return self.pdf("\n".join([x["ViolationName"], x["violationDate"], x["description"]] + x["Notes"].split("|")))

    def pets(self, q):
        with self.lock:
            rows = [p for p in self.pet_list if p["unitID"] == q.get("unitID")]
        return "<pets>%s</pets>" % "".join("<Pet%s><buildingTag/><countyTag>%s</countyTag><notes/></Pet>" % (
            attrs({k: v for k, v in p.items() if k != "countyTag"} | {"type": self.seed["petTypes"].get(p["typeID"], "")}),
            escape(p["countyTag"])) for p in rows)

    def set_pet(self, q):
        """petID 0 adds a pet to the unit, another edits that pet of the unit."""
        ok = q.get("unitID") in self.units and q.get("typeID") in self.seed["petTypes"] and q.get("name", "").strip()
        if not ok:
            why = "The pet has no name." if not q.get("name", "").strip() else "The pet's unit or type is not known."
            return '<setPetInfo success="0"><description>%s</description></setPetInfo>' % why
        fields = {k: q.get(k, "") for k in ("name", "typeID", "breed", "color", "weight", "countyTag")}
        with self.lock:
            p = next((p for p in self.pet_list if p["petID"] == q.get("petID") and p["unitID"] == q["unitID"]), None)
            if q.get("petID", "0") == "0":
                p = {"petID": str(max([int(p["petID"]) for p in self.pet_list] + [0]) + 1), "unitID": q["unitID"]}
                self.pet_list.append(p)
            elif p is None:
                return '<setPetInfo success="0"/>'
            p.update(fields)
        return "<setPetInfo%s/>" % attrs({"success": "1", "petID": p["petID"]})

    # -- activities --------------------------------------------------------------------------------
    def activity(self, activity_id):
        return next((a for a in self.seed["activities"] if a["activityID"] == activity_id), None)

    def reservations(self):
        """Every reservation, the seed's and the ones made here: kept in the seed's list."""
        return self.seed["reservations"]

    def activities(self, q):
        keys = ("activityTypeID", "activityID", "activity", "usesWaiver", "waiverSigned", "waiverAdditionalInfo",
                "usesAcknowledgement", "acknowledgement", "usesTimeSlotsAvailability")
        return "<activities>%s</activities>" % "".join(
            "<activity%s/>" % attrs({k: a[k] for k in keys}) for a in self.seed["activities"])

    def activity_detail(self, q):
        """Facilities with their limits, documents, hourly shifts (hourFrom, capacity) and the literals."""
        a = self.activity(q.get("activityID", ""))
        if a is None:
            return "<activity/>"
        rows = []
        for f in a["facilities"]:
            rows.append("<facility%s/>" % attrs({k: v for k, v in f.items() if k != "shifts"}))
            for s in f["shifts"]:
                for day in s["days"]:
                    for hour in range(s["from"], s["to"]):
                        rows.append("<shift%s/>" % attrs({"facilityID": f["facilityID"], "shiftsID": s["shiftsID"],
                                                         "facility": f["facility"], "dayNum": day, "hourFrom": "%02d" % hour,
                                                         "capacity": s["capacity"], "horas": (s["to"] - s["from"]) * 60}))
        rows += ["<document%s/>" % attrs(d) for d in a["documents"]]
        rows += ["<literal%s/>" % attrs({"code": b["activityID"], "description": b["activity"]}) for b in self.seed["activities"]]
        return "<activity>%s</activity>" % "".join(rows)

    def reservations_for_app(self, q):
        """A month's reservations of an activity (date yyyyMM000000), or all of them without a date."""
        month = q.get("date", "")[:6]
        items = [r for r in self.reservations() if r["activityID"] == q.get("activityID")
                 and r["from"].startswith(month if month.strip("0") else "")]
        return '<reservations success="1">%s</reservations>' % "".join(
            "<item%s/>" % attrs({k: v for k, v in r.items() if k != "unitID"}) for r in items)

    def limits(self, q):
        """Per facility: the unit's and the user's reservations still to come, and those of the day asked."""
        day, now = q.get("date", "")[:8], time.strftime("%Y%m%d%H%M")
        rows = []
        for f in (self.activity(q.get("activityID", "")) or {"facilities": []})["facilities"]:
            mine = [r for r in self.reservations() if r["facilityID"] == f["facilityID"]]
            unit = [r for r in mine if r["unitID"] == q.get("unitID")]
            user = [r for r in unit if r["userID"] == q.get("userID")]
            rows.append("<limit%s/>" % attrs({
                "facilityID": f["facilityID"],
                "activeReservationsByUnit": sum(r["to"] >= now for r in unit),
                "todayReservationsByUnit": sum(r["from"][:8] == day for r in unit),
                "activeReservationsByUser": sum(r["to"] >= now for r in user),
                "todayReservationsByUser": sum(r["from"][:8] == day for r in user)}))
        return "<limits>%s</limits>" % "".join(rows)

    def set_reservation(self, q):
        """Books a facility from..to (yyyyMMddHHmm) unless its capacity is taken for part of that time."""
        a = self.activity(q.get("activityID", ""))
        f = next((f for f in (a or {"facilities": []})["facilities"] if f["facilityID"] == q.get("facilityID")), None)
        start, end = q.get("from", ""), q.get("to", "")
        if f is None or len(start) != 12 or len(end) != 12 or end <= start:
            return "<setReservation%s/>" % attrs({"success": "0", "description": "The reservation is not valid."})
        with self.lock:
            taken = [r for r in self.reservations() if r["facilityID"] == f["facilityID"] and r["from"] < end and start < r["to"]]
            if len(taken) >= f["capacity"]:
                return "<setReservation%s/>" % attrs({"success": "0", "description": "That time is already reserved."})
            rid = str(max([int(r["reservationID"]) for r in self.reservations()] + [0]) + 1)
            self.reservations().append({"reservationID": rid, "recurrenceID": "0", "activityID": a["activityID"],
                                        "facilityID": f["facilityID"], "userID": q.get("userID", ""),
                                        "unitID": q.get("unitID", ""), "activity": a["activityID"],
                                        "facility": f["facility"], "from": start, "to": end, "note": q.get("note", "")})
        return "<setReservation%s/>" % attrs({"success": "1", "reservationID": rid})

    def delete_reservation(self, q):
        with self.lock:
            gone = [r for r in self.reservations() if r["reservationID"] == q.get("reservationID") and r["userID"] == q.get("userID")]
            for r in gone:
                self.reservations().remove(r)
        return "<deleteReservation%s/>" % attrs({"success": "1" if gone else "0"})

    # -- packages and visitors, and the Connect host's guests --------------------------------------
    TYPES = {"3": "Permanent Visitor", "1": "Temporary Visitor", "-1": "One Time Visitor", "0": "Access Denied",
             "4": "Guest"}

    def packages(self, q):
        rows = self.seed["packages"].get(q.get("unitID", ""), [])
        return "<packages>%s</packages>" % "".join("<package%s/>" % attrs(p) for p in rows)

    def phone(self, q):
        return "<phone>%s</phone>" % escape(self.seed["departments"].get(q.get("department", ""), ""))

    def visitor_row(self, v):
        """A stored visitor (dates yyyyMMddHHmm) as a row of the app's VISITORS table (dates MM/dd/yyyy)."""
        day = lambda d: "%s/%s/%s" % (d[4:6], d[6:8], d[0:4])
        past = v["accessType"] in ("1", "-1") and v["too"][:8] < time.strftime("%Y%m%d")
        kind = "Past Visitor" if past else self.TYPES[v["accessType"]]
        when = "" if v["accessType"] in ("3", "0") else "%s - %s" % (day(v["fromm"]), day(v["too"]))
        return dict(v, fromm=day(v["fromm"]), too=day(v["too"]), NAMEFULL="%s %s" % (v["NAME"], v["LASTNAME"]),
                    ACCESS_DESCRIPTION=kind, ACCESS_DESCRIPTION2=kind, DESCRIPTION3=when)

    def visitors(self, q):
        with self.lock:
            rows = [self.visitor_row(v) for v in self.seed["visitors"].get(q.get("unitID", ""), [])]
        return "<visitors>%s</visitors>" % "".join("<visitor%s/>" % attrs(v) for v in rows)

    def set_visitor(self, q):
        """Adds (visitorID 0) or changes a visitor of the unit; visitorType 3 permanent, 1 dated, 2 denied."""
        if not q.get("visitorName") or q.get("visitorType") not in ("1", "2", "3"):
            return '<setVisitor success="0"><description>The visitor has no name or access type.</description></setVisitor>'
        kind = {"3": "3", "2": "0", "1": "-1" if q.get("isOneTimeVisitor") == "1" else "1"}[q["visitorType"]]
        if q.get("eKey") == "1" and q.get("revokeKey") != "1":
            kind = "4"
        with self.lock:
            unit = self.seed["visitors"].setdefault(q.get("unitID", ""), [])
            v = next((v for v in unit if v["VISITORID"] == q.get("visitorID")), None)
            if v is None:
                if q.get("visitorID", "0") != "0":
                    return '<setVisitor success="0"><description>No such visitor.</description></setVisitor>'
                last = max(int(v["VISITORID"]) for u in self.seed["visitors"].values() for v in u) if any(self.seed["visitors"].values()) else 900
                v = {"UNITID": q.get("unitID", ""), "VISITORID": str(last + 1), "USERID": "0", "EKEYHOLDER": "0",
                     "PERMISSIONID": "0", "receivePackages": "0", "photo": "", "accessUntil": "", "passid": "0",
                     "duration": "", "parkingDate": "", "requestedDate": time.strftime("%Y%m%d"), "userLogin": ""}
                unit.append(v)
            v.update({"NAME": q["visitorName"], "LASTNAME": q.get("visitorLastname", ""), "PHONE": q.get("visitorMobile", ""),
                      "email": q.get("visitorEMail", ""), "Vehicle": q.get("vehicle", ""), "License": q.get("license", ""),
                      "allowEntrance": q.get("allowEntrance") or v.get("allowEntrance", "0"), "accessType": kind,
                      "fromm": q.get("fromDate", ""), "too": q.get("toDate", ""), "EKEYHOLDER": "1" if kind == "4" else "0"})
            if q.get("parkingDate"):
                v.update({"passid": v["passid"] if v["passid"] != "0" else v["VISITORID"], "duration": q.get("parkingDuration", ""),
                          "parkingDate": "%s/%s/%s" % (q["parkingDate"][4:6], q["parkingDate"][6:8], q["parkingDate"][:4])})
        return '<setVisitor success="1"><description/></setVisitor>'

    def delete_visitor(self, q):
        with self.lock:
            unit = self.seed["visitors"].get(q.get("unitID", ""), [])
            kept = [v for v in unit if v["VISITORID"] != q.get("visitorID")]
            self.seed["visitors"][q.get("unitID", "")] = kept
        return "<deleteVisitor%s/>" % attrs({"success": "1" if len(kept) < len(unit) else "0"})

    def resend_qr(self, q):
        with self.lock:
            v = next((v for v in self.seed["visitors"].get(q.get("unitID", ""), []) if v["VISITORID"] == q.get("visitorID")), None)
            sent = v is not None and bool(q.get("email") or q.get("mobile"))
            if sent:
                self.qr_sent.append((v["VISITORID"], q.get("email"), q.get("mobile")))
        return "<resendQR%s/>" % attrs({"success": "1" if sent else "0"})

    def connect_schedule_types(self, q):
        return json.dumps(self.seed["connectScheduleTypes"])

    def connect_guests(self, q):
        """GET lists the guests of unitId; PUT (a JSON body) adds one and answers it with its Id."""
        with self.lock:
            if not q["_body"]:
                return json.dumps([g for g in self.seed["connectGuests"] if str(g["UnitId"]) == q.get("unitId")])
            try:
                guest = json.loads(q["_body"])
            except ValueError:
                return None
            if not guest.get("FirstName") or not guest.get("LastName"):
                return None
            guest["Id"] = len(self.seed["connectGuests"]) + 1
            self.seed["connectGuests"].append(guest)
            return json.dumps(guest)

    # -- maintenance and concierge requests ----------------------------------------------------
    def get_services(self, q):
        unit = q.get("unitID", "")
        with self.lock:
            rows = [dict(s, waiverSigned="1" if (unit, s["serviceID"]) in self.waivers else "0")
                    for s in self.seed["requestServices"] if s["department"] == q.get("department")]
        return "<services>%s</services>" % "".join("<service%s/>" % attrs(s) for s in rows)

    def get_requests(self, q):
        with self.lock:
            rows = [r for r in self.requests if r["unitID"] == q.get("unitID") and r["department"] == q.get("department")
                    and r["status"] != "Cancelled"]
        return "<requests>%s</requests>" % "".join("<request%s/>" % attrs(r) for r in reversed(rows))

    def set_request(self, q):
        r = self.resident(q)
        with self.lock:
            service = next((s for s in self.seed["requestServices"] if s["serviceID"] == q.get("serviceID")), None)
            if r is None or service is None:
                return '<setRequest success="0"/>'
            if q.get("createWaiver") == "1" and q.get("signature", "").strip():
                self.waivers.add((r["unitID"], service["serviceID"]))
            req = {"requestID": str(len(self.requests) + 1), "recurrenceID": "0", "unitID": r["unitID"],
                   "userID": r["UserID"], "department": service["department"], "service": service["service"],
                   "requestDate": q.get("when", ""), "until": q.get("until", ""), "status": "Pending",
                   "note": q.get("description", ""), "authorizeToEnter": q.get("authorizeToEnter", "0")}
            self.requests.append(req)
        return "<setRequest%s/>" % attrs({"success": "1", "requestID": req["requestID"]})

    def find_request(self, q):
        return next((r for r in self.requests if r["requestID"] == q.get("requestID")), None)

    def cancel_request(self, q):
        with self.lock:
            req = self.find_request(q)
            if req is not None:
                req["status"] = "Cancelled"
        return "<cancelRequest%s/>" % attrs({"success": "1" if req else "0"})

    def get_request_messages(self, q):
        with self.lock:
            rows = [m for m in self.request_messages if m["requestID"] == q.get("requestID")]
        return "<messages>%s</messages>" % "".join(
            "<message%s><postedByName>%s</postedByName><message>%s</message></message>" % (attrs(
                {k: m[k] for k in ("messageID", "requestID", "postedBy", "timeStamp")}),
                escape(m["postedByName"]), escape(m["message"])) for m in rows)

    def set_request_message(self, q):
        r = self.resident({"userID": q.get("postedBy")})
        with self.lock:
            ok = r is not None and self.find_request(q) is not None
            if ok:
                self.request_messages.append({"messageID": str(len(self.request_messages) + 1),
                    "requestID": q["requestID"], "postedBy": r["UserID"], "postedByName": r["NameUserID"],
                    "timeStamp": time.strftime("%Y%m%d%H%M"), "message": q.get("message", "")})
        return "<setRequestsMesssage%s/>" % attrs({"success": "1" if ok else "0"})

    def set_request_photo(self, q):
        with self.lock:
            ok = self.find_request(q) is not None and q.get("photo", "") != ""
            if ok:
                self.request_photos.append({"photoID": str(len(self.request_photos) + 1), "requestID": q["requestID"],
                                            "caption": q.get("fileName", ""), "photo": q["photo"]})
        return "<setRequestPhoto%s/>" % attrs({"success": "1" if ok else "0"})

    def get_request_photos(self, q):
        with self.lock:
            rows = [p for p in self.request_photos if p["requestID"] == q.get("requestID")]
        return "<photos>%s</photos>" % "".join("<photo%s/>" % attrs(p) for p in rows)

    # -- mobile keys, ASSA ABLOY -----------------------------------------------------------------------
    def issue_key(self, q):
        """An invitation code for the resident of endpoint=<project>_<unit>_<user>, when the unit has doors."""
        r = self.resident({"userID": q.get("endpoint", "").split("_")[-1]})
        if r is None or not self.seed["assaabloy"]["doors"].get(r["unitID"]):
            return '<issueKey success="-22">No door of your unit opens with a Mobile Key.</issueKey>'
        if "invitationCode" in q:   # after set-up: the key itself
            with self.lock:
                self.key_holders.add(r["UserID"])
            return '<issueKey success="1">Your Mobile Key was issued.</issueKey>'
        code = "%08d" % secrets.randbelow(10 ** 8)
        with self.lock:
            self.invitations[code] = r
        return '<issueKey success="1">%s</issueKey>' % code

    def endpoint_setup(self, q):
        """The Mobile Keys server's set-up: an issued invitation code, used once, gives that resident's keys."""
        with self.lock:
            r = self.invitations.pop(q.get("invitationCode", ""), None)
        if r is None:
            return None
        return json.dumps({"endpointId": "%s_%s" % (r["UserID"], secrets.token_hex(4)), "keys": self.issued_keys(r)})

    def battery_status(self, q):
        with self.lock:
            self.batteries[q.get("door", "")] = q.get("status", "")
        return '<updateBatteryStatus success="1"/>'

    def set_key_log(self, q):
        with self.lock:
            self.key_entries.append(
                {k: q.get(k, "") for k in ("door", "userID", "keyDescription", "result", "reason")})
        return '<setKeyLog success="1"/>'

    def key_log(self, q):
        with self.lock:
            rows = [e for e in self.key_entries if e["door"] == q.get("door", e["door"])]
        return "<keyLog>%s</keyLog>" % "".join("<entry%s/>" % attrs(e) for e in rows)

    def transfer_key(self, q):
        """Process 4: a code that moves the resident's key from the endpoint registered (endpointID) to a new phone."""
        r = self.resident({"userID": q.get("endpoint", "").split("_")[-1]})
        if r is None or not r.get("VLLSEOSEndpointID") or r["VLLSEOSEndpointID"] != q.get("endpointID"):
            return '<transferKey success="0">No Mobile Key of yours is registered to another phone.</transferKey>'
        code = "%06d" % secrets.randbelow(10 ** 6)
        with self.lock:
            self.transfers[r["UserID"]] = code
        self.mail(r["myEmail"], "Your Mobile Key transfer code", "Type this code in the app to move your Mobile Key to your new phone: " + code)
        return '<transferKey success="1">%s</transferKey>' % code

    # -- resident ID, cameras, marketplace ---------------------------------------------------------
    @staticmethod
    def qr_png(text):
        """A QR code of text as a PNG, encoded by Debian's python3-qrcode."""
        out = io.BytesIO()
        qrcode.make(text).save(out)
        return out.getvalue()

    def generate_qr(self, q):
        return "<qr><data>%s</data></qr>" % base64.b64encode(self.qr_png(q.get("data", ""))).decode()

    def cameras(self, q, base):
        return "<cameras>%s</cameras>" % "".join("<camera><name>%s</name><preview>%s</preview><url>%s</url></camera>" % (
            escape(c["name"]), escape(base + c["preview"]), escape(base + c["url"])) for c in self.seed["cameras"])

    def marketplace(self, q, base):
        """The marketplace host: its businesses of the community asked for, their tags and promotions."""
        m = self.seed["marketplace"]
        companies = [c for c in m["businesses"] if c["communityID"] == q.get("communityID")]
        tags = [t for t in m["tags"] if any(t["tagID"] in c["companyTags"].split(",") for c in companies)]
        return "<market>%s%s</market>" % ("".join("<tag%s/>" % attrs(t) for t in tags), "".join(
            "<company%s>%s</company>" % (attrs(dict({k: v for k, v in c.items() if isinstance(v, str)},
                                                    logo=base + "marketplace/logos/%s.png" % c["companyID"])),
                                         "".join("<promotion%s/>" % attrs(p) for p in c["promotions"]))
            for c in companies))

    # -- Connect work orders ---------------------------------------------------------------------
    def connect_work_orders(self, q):
        """GET lists the work orders of unitId; a posted JSON body adds one, Open, and answers it with its Id."""
        with self.lock:
            orders = self.seed["connectWorkOrders"]
            if not q["_body"]:
                return json.dumps([o for o in orders if str(o["UnitId"]) == q.get("unitId")])
            try:
                order = json.loads(q["_body"])
            except ValueError:
                return None
            if not order.get("Category") or not order.get("UnitId"):
                return None
            order.update(Id=len(orders) + 1, Status="Open")
            orders.append(order)
            return json.dumps(order)

    def activity_document(self, path):
        """graphics/activities/documents/<documentID><ext>: a PDF page with the activity document's name."""
        doc = next((d for a in self.seed["activities"] for d in a["documents"]
                    if d["documentID"] + os.path.splitext(d["path"])[1] == os.path.basename(path)), None)
        return None if doc is None else self.pdf(doc["documentName"])

    # -- names, mail, Mobile Keys endpoints and keys, devices ----------------------------------------
    def resident_name(self, q):
        r = self.resident({"userID": q.get("userID", "")})
        return "<resident%s>%s</resident>" % (attrs({"userID": q.get("userID", "")}), escape(r["NameUserID"] if r else ""))

    def mail(self, to, subject, body):
        """Sends a mail by keeping it: recorded, and printed in the log (its ^ are line breaks)."""
        with self.lock:
            self.sent_mails.append({"to": to, "subject": subject, "body": body})
        print("portal: mail to %s, subject: %s\n%s" % (to, subject, body.replace("^", "\n")), file=sys.stderr, flush=True)

    def send_email(self, q):
        self.mail(q.get("to", ""), q.get("subject", ""), q.get("body", ""))
        return '<sendEMail success="1"/>'

    def mails(self, q):
        """The mails sent to "to", as the log shows them."""
        with self.lock:
            rows = [m for m in self.sent_mails if m["to"] == q.get("to")]
        return "<mails>%s</mails>" % "".join("<mail%s>%s</mail>" % (attrs({"to": m["to"], "subject": m["subject"]}),
                                                                   escape(m["body"])) for m in rows)

    def issued_keys(self, r):
        """The resident's Mobile Keys: his unit's doors, once a key is issued to him."""
        with self.lock:
            return self.seed["assaabloy"]["doors"].get(r["unitID"], []) if r["UserID"] in self.key_holders else []

    def endpoint_keys(self, q):
        """The Mobile Keys server: the keys of the endpoint endpointId (<user>_<n>), as the phone syncs them."""
        r = self.resident({"userID": q.get("endpointId", "").split("_")[0]})
        return json.dumps({"keys": self.issued_keys(r) if r else []})

    def set_endpoint(self, q):
        """After set-up: endpointID becomes the endpoint the resident's Mobile Key is registered to."""
        r = self.resident({"userID": q.get("endpoint", "").split("_")[-1]})
        if r is None or not q.get("endpointID"):
            return '<setEndpoint success="0"/>'
        with self.lock:
            r["VLLSEOSEndpointID"] = q["endpointID"]
        return '<setEndpoint success="1"/>'

    def mobile_device(self, q):
        """The device deviceID of the user at the portal: its UUID here and its push token."""
        with self.lock:
            d = next((d for (user, _), d in self.devices.items() if user == q.get("userID") and d["deviceID"] == q.get("deviceID")), {})
        return "<mobileDevice%s/>" % attrs({k: d.get(k, "") for k in ("deviceID", "deviceUUID", "deviceToken")})

    def firebase_tokens(self, q):
        """The token host's newest token of userName."""
        with self.lock:
            return json.dumps({"userName": q.get("userName", ""), "newToken": self.tokens.get(q.get("userName", ""), "")})

    def violation_replies(self, q):
        """The replies sent to the violation sender "to", as the portal keeps them."""
        with self.lock:
            rows = [x for x in self.replies if x["to"] == q.get("to")]
        return "<replies>%s</replies>" % "".join("<reply%s>%s</reply>" % (attrs({"from": x["from"]}), escape(x["body"])) for x in rows)

    ROUTES = {
        "modules/hoa/violations/getviolationreplies.aspx": violation_replies,
        "system/getresidentname.aspx": resident_name,
        "system/sendemail.aspx": send_email,
        "system/getmails.aspx": mails,
        "modules/assaabloy/tsm/endpointkeys.aspx": endpoint_keys,
        "modules/assaabloy/setendpoint.aspx": set_endpoint,
        "system/getmobiledevice.aspx": mobile_device,
        "prod/getfirebasetoken": firebase_tokens,
        "system/generateqr.aspx": generate_qr,
        "mobile/xml/streamingcameras.xml": cameras,
        "marketplace/getmarketplace.asp": marketplace,
        "modules/documents/getdocuments.aspx": documents,
        "system/getresidentsdirectory.aspx": residents_directory,
        "system/getuserdirectoryfavorites.aspx": directory_favorites,
        "system/setuserdirectoryfavorites.aspx": directory_favorites,
        "system/getuserphonenumbers.aspx": phone_numbers,
        "system/setresidentsdirectory.aspx": set_directory,
        "system/deleteresidentsdirectory.aspx": delete_directory,
        "connect/api/workorders": connect_work_orders,
        "modules/infocenter/messaging/getmessages.aspx": messages,
        "modules/infocenter/messaging/getmessage.aspx": message,
        "modules/infocenter/messaging/setmessage.aspx": set_message,
        "modules/infocenter/messaging/deletemessage.aspx": delete_message,
        "modules/infocenter/messaging/deleteallmessages.aspx": delete_all_messages,
        "viewerng/viewer": viewer,
        "prod/upsertfirebasetoken": firebase_token,
        "prod/push-notification": push_notification,
        "modules/beacons/getbeacons.aspx": beacons,
        "modules/beacons/beaconaction.aspx": beacon_action,
        "modules/salto/requestkey.aspx": salto_key,
        "modules/valet/getmycars.aspx": my_cars,
        "modules/valet/requestcar.aspx": request_car,
        "modules/valet/cancelrequest.aspx": cancel_car_request,
        "assoc/system/getaccountinformation.aspx": account_information,
        "system/setuserinformation.aspx": set_user_information,
        "system/getusernotification.aspx": user_notifications,
        "system/setusernotification.aspx": set_user_notification,
        "system/changepassword.aspx": change_password,
        "system/getbuildingevents.aspx": events,
        "system/seteventconfirmation.aspx": confirm_event,
        "modules/infocenter/classifieds/getcategories.aspx": categories,
        "modules/infocenter/classifieds/getclassifieds.aspx": classifieds,
        "modules/infocenter/classifieds/setclassifiedview.aspx": view_classified,
        "modules/infocenter/classifieds/setclassified.aspx": set_classified,
        "modules/infocenter/classifieds/setclassifiednote.aspx": add_note,
        "modules/hoa/violations/getviolations.aspx": violations,
        "modules/hoa/violations/setviolationreply.aspx": violation_reply,
        "system/getpetsinfo.aspx": pets,
        "system/setpetinfo.aspx": set_pet,
        "modules/activities/getactivities.aspx": activities,
        "modules/activities/getactivity.aspx": activity_detail,
        "modules/activities/getreservationsforapp.aspx": reservations_for_app,
        "modules/activities/getlimits.aspx": limits,
        "modules/activities/setreservation.aspx": set_reservation,
        "modules/activities/deletereservation.aspx": delete_reservation,
        "modules/packages/getpackages.aspx": packages,
        "system/getphone.aspx": phone,
        "modules/visitors/getvisitors.aspx": visitors,
        "modules/visitors/setvisitor.aspx": set_visitor,
        "modules/visitors/deletevisitor.aspx": delete_visitor,
        "modules/visitors/resendqr.aspx": resend_qr,
        "connect/api/guests/scheduletypes": connect_schedule_types,
        "connect/api/guests": connect_guests,
        "modules/concierge/getservices.aspx": get_services,
        "modules/concierge/getrequests.aspx": get_requests,
        "modules/concierge/setrequest.aspx": set_request,
        "modules/concierge/cancelrequest.aspx": cancel_request,
        "modules/concierge/getrequestsmessages.aspx": get_request_messages,
        "modules/concierge/setrequestsmessage.aspx": set_request_message,
        "modules/concierge/setrequestphoto.aspx": set_request_photo,
        "modules/concierge/getrequestphotos.aspx": get_request_photos,
        "modules/assaabloy/transferkey.aspx": transfer_key,
        "modules/assaabloy/issuekey_c.aspx": issue_key,
        "modules/assaabloy/tsm/endpointsetup.aspx": endpoint_setup,
        "modules/assaabloy/updatebatterystatus.aspx": battery_status,
        "modules/assaabloy/setkeylog.aspx": set_key_log,
        "modules/assaabloy/getkeylog.aspx": key_log,
        "system/getauthentication.aspx": authenticate,
        "system/getsession.aspx": session,
        "system/getresources.aspx": resources,
        "system/dologout.aspx": log_out,
        "system/getmainmenu.aspx": main_menu,
        "mobile/xml/menucaptions.xml": captions,
        "system/getnotifications.aspx": notifications,
        "system/setmobiledevice.aspx": set_mobile_device,
        "system/getmessagedashboard.aspx": message_board,
        "system/getwebconfigconfiguration.aspx": web_config,
        "modules/nest/getnestdata.aspx": nest_data,
        "modules/nest/setunittemperature.aspx": set_temperature,
    }


class Handler(BaseHTTPRequestHandler):
    portal = None

    def answer(self):
        url = urlsplit(self.path)
        path = url.path.lstrip("/").replace("//", "/")
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        if "x-www-form-urlencoded" in (self.headers.get("Content-Type") or ""):
            q.update({k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()})
        q["_body"] = raw            # a posted body as it came (JSON, XML)
        route = Portal.ROUTES.get(path.lower())
        if route in (Portal.main_menu, Portal.account_information, Portal.cameras, Portal.marketplace):
            body, kind = route(self.portal, q, "http://%s/" % self.headers.get("Host")), "text/xml; charset=utf-8"
        elif route is not None:
            body = route(self.portal, q)
            text = body.lstrip() if isinstance(body, str) else ""
            kind = "application/json" if text[:1] in ("{", "[") else "text/xml; charset=utf-8"
        elif path.lower().startswith("modules/infocenter/messaging/attachments/"):
            body, kind = self.portal.attachment(path), "application/pdf"
        elif path.lower().endswith((".png", ".jpg", ".jpeg", ".gif")):
            body, kind = png(path), "image/png"
        elif path.lower().startswith("connect/api/documents/"):
            body, kind = self.portal.connect_document(self.headers.get("Authorization", ""), path), "application/pdf"
        elif path.lower().startswith("graphics/activities/documents/"):
            body, kind = self.portal.activity_document(path), "application/pdf"
        elif path.lower().startswith("graphics/") and path.count("/") == 2:
            body, kind = self.portal.document_file(path), mimetypes.guess_type(path)[0] or "application/octet-stream"
        elif path.lower().endswith(".pdf"):
            body, kind = self.portal.letter(path), "application/pdf"
        elif path.lower().endswith((".aspx", ".htm", ".html")):
            body, kind = self.portal.page(path), "text/html; charset=utf-8"
        else:
            body = None
        if body is None:
            self.send_error(404)
            return
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = answer

    def log_message(self, fmt, *args):
        sys.stderr.write("portal: %s\n" % (fmt % args))


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--seed", default=os.path.join(here, "seed.json"))
    args = parser.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        Handler.portal = Portal(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("portal ready on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
