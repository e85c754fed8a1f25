#!/usr/bin/env python3
"""Stand-in for the community portal that the app talks to (its server can't be had here).

It listens on 127.0.0.1, keeps its own state in memory, seeded from seed.json beside it, and answers the
calls the app makes with XML in the shapes the app parses, computed from that state. Images and pages are
plain placeholders. Usage: server.py [--port N] [--seed FILE]; it prints "portal ready on PORT" once it listens.
"""
import argparse, hashlib, html, json, mimetypes, os, re, secrets, struct, sys, threading, time, urllib.request, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
from xml.sax.saxutils import escape, quoteattr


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
        self.devices = {}           # (userID, deviceUUID) -> deviceID
        self.units = {u["unitID"]: dict(u) for u in seed["units"]}
        self.tokens = {}            # token host: userName -> newest token
        self.beacon_log = []        # (userID, minor, proximity) of each beacon action sent
        self.salto_keys = {}        # UserID -> the SALTO key issued (issue 20)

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
            items.append("<item%s><caption>%s</caption><target%s>%s</target><icon>%s</icon></item>" % (
                attrs({k: m[k] for k in ("guestMenu", "ordinal", "dashboardButton")}),
                escape(m["caption"]), attrs({"type": m["type"]}), escape(target), escape(m["icon"])))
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
            device = self.devices.setdefault(key, str(len(self.devices) + 1))
        return "<setMobileDevice%s/>" % attrs({"success": "1", "deviceID": device})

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

    # -- messaging (issue 8) -----------------------------------------------------------------------
    def mailbox(self, q):
        """The inbox of the resident of the session (or of userID): its messages. The
        inboxes and the attachment files (by folder) are made from the seed's "messaging" on first use."""
        with self.lock:
            if not hasattr(self, "inboxes"):
                self.inboxes, self.files = {}, {}
                for uid, messages in self.seed["messaging"].items():
                    for m in messages:
                        folder = str(len(self.files) + 1)
                        self.files[folder] = m.get("files", {})
                        self.inboxes.setdefault(uid, []).append(dict(m, messageID=folder + "~" + folder,
                                                                     attachments="^".join(m.get("files", {}))))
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
        self.mailbox(q)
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
        """Stand-in for the web PDF viewer: a page with the text of the PDF at url."""
        try:
            with urllib.request.urlopen(q.get("url", ""), timeout=5) as f:
                data = f.read().decode("latin-1")
        except (OSError, ValueError):
            return "<html><body><p>The document could not be opened.</p></body></html>"
        lines = [re.sub(r"\\(.)", r"\1", t) for t in re.findall(r"\(((?:[^()\\]|\\.)*)\) Tj", data)]
        return "<html><head><title>%s</title></head><body><h1>%s</h1>%s</body></html>" % (
            html.escape(os.path.basename(q.get("url", ""))), html.escape(os.path.basename(q.get("url", ""))),
            "".join("<p>%s</p>" % html.escape(t) for t in lines))

    # -- push, beacons and notifications (issue 21) ------------------------------------------------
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

    # -- salto (issue 20) -----------------------------------------------------------------------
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

    # -- residents directory (issue 10) ----------------------------------------------------------
    def directory_rows(self):
        """The shared directory rows by userID, made from the seed's "directory" on first use."""
        with self.lock:
            if not hasattr(self, "directory"):
                self.directory = {k: dict(v) for k, v in self.seed["directory"].items()}
                self.favorites = dict(self.seed["directoryFavorites"])
                self.phones = {k: dict(v) for k, v in self.seed["phones"].items()}
        return self.directory

    def residents_directory(self, q):
        rows = sorted(self.directory_rows().items(), key=lambda row: int(row[1]["directoryID"]))
        return '<directory success="1">%s</directory>' % "".join(
            '<item%s><devices devices="0" deviceAPI=""/></item>' % attrs(dict(
                {k: v for k, v in row.items() if v != ""}, userID=uid)) for uid, row in rows)

    def directory_favorites(self, q):
        self.directory_rows()
        uid = q.get("userID", "")
        with self.lock:
            if "favorites" in q:
                self.favorites[uid] = q["favorites"]
            return "<favorites%s/>" % attrs({"success": "1", "favorites": self.favorites.get(uid, "")})

    def phone_numbers(self, q):
        self.directory_rows()
        numbers = self.phones.get(q.get("userID", ""), {})
        return '<phones success="1">%s</phones>' % "".join(
            "<item%s/>" % attrs(dict({"id": i}, **({"phone": numbers[i]} if numbers.get(i) else {})))
            for i in ("1", "2", "3", "4"))

    def set_directory(self, q):
        """Shares the resident's name with these choices; calls are kept as the id of the chosen phone."""
        rows, uid = self.directory_rows(), q.get("userID", "")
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
        rows = self.directory_rows()
        with self.lock:
            gone = rows.pop(q.get("userID", ""), None)
        return "<deleteResidentsDirectory%s/>" % attrs({"success": "1" if gone else "0"})

    # -- documents (issue 11) ----------------------------------------------------------------------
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

    ROUTES = {
        "modules/documents/getdocuments.aspx": documents,
        "system/getresidentsdirectory.aspx": residents_directory,
        "system/getuserdirectoryfavorites.aspx": directory_favorites,
        "system/setuserdirectoryfavorites.aspx": directory_favorites,
        "system/getuserphonenumbers.aspx": phone_numbers,
        "system/setresidentsdirectory.aspx": set_directory,
        "system/deleteresidentsdirectory.aspx": delete_directory,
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
        if route is Portal.main_menu:
            body, kind = route(self.portal, q, "http://%s/" % self.headers.get("Host")), "text/xml; charset=utf-8"
        elif route is not None:
            body = route(self.portal, q)
            text = body.lstrip() if isinstance(body, str) else ""
            kind = "application/json" if text[:1] in ("{", "[") else "text/xml; charset=utf-8"
        elif path.lower().startswith("modules/infocenter/messaging/attachments/"):
            body, kind = self.portal.attachment(path), "application/pdf"
        elif path.lower().endswith((".png", ".jpg", ".jpeg", ".gif")):
            body, kind = png(path), "image/png"
        elif path.lower().startswith("graphics/") and path.count("/") == 2:
            body, kind = self.portal.document_file(path), mimetypes.guess_type(path)[0] or "application/octet-stream"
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

    do_GET = do_POST = answer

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
