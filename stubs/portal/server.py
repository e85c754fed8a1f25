#!/usr/bin/env python3
"""Stand-in for the community portal that the app talks to (its server can't be had here).

It listens on 127.0.0.1, keeps its own state in memory, seeded from seed.json beside it, and answers the
calls the app makes with XML in the shapes the app parses, computed from that state. Images and pages are
plain placeholders. Usage: server.py [--port N] [--seed FILE]; it prints "portal ready on PORT" once it listens.
"""
import argparse, html, json, os, secrets, struct, sys, threading, zlib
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

    # -- residents directory (issue 10) ----------------------------------------------------------
    def directory_rows(self):
        """The shared directory rows by userID, made from the seed's "directory" on first use."""
        with self.lock:
            if not hasattr(self, "directory"):
                self.directory = {k: dict(v) for k, v in self.seed["directory"].items()}
                self.favorites = dict(self.seed["directoryFavorites"])
                self.phones = {k: dict(v) for k, v in self.seed["phones"].items()}
                self.sent = {}          # messages to neighbours by recipient, until the messaging module keeps inboxes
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

    def send_message(self, q):
        """Keeps the message for the resident "to"; the inboxes themselves are the messaging module's."""
        self.directory_rows()
        if not any(r["UserID"] == q.get("to") for r in self.seed["residents"]):
            return '<setMessage success="0"><description>The message has no recipient.</description></setMessage>'
        with self.lock:
            self.sent.setdefault(q["to"], []).append({k: q.get(k, "") for k in ("sentBy", "subject", "body")})
        return '<setMessage success="1"><description>Your message was sent.</description></setMessage>'

    ROUTES = {
        "system/getresidentsdirectory.aspx": residents_directory,
        "system/getuserdirectoryfavorites.aspx": directory_favorites,
        "system/setuserdirectoryfavorites.aspx": directory_favorites,
        "system/getuserphonenumbers.aspx": phone_numbers,
        "system/setresidentsdirectory.aspx": set_directory,
        "system/deleteresidentsdirectory.aspx": delete_directory,
        "modules/infocenter/messaging/setmessage.aspx": send_message,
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
        elif path.lower().endswith((".png", ".jpg", ".jpeg", ".gif")):
            body, kind = png(path), "image/png"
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
