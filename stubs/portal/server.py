#!/usr/bin/env python3
"""Stand-in for the community portal that the app talks to (its server can't be had here).

It listens on 127.0.0.1, keeps its own state in memory, seeded from seed.json beside it, and answers the
calls the app makes with XML in the shapes the app parses, computed from that state. Images and pages are
plain placeholders. Usage: server.py [--port N] [--seed FILE]; it prints "portal ready on PORT" once it listens.
"""
import argparse, html, json, os, secrets, struct, sys, threading, zlib
from datetime import date, datetime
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
        self.passwords = dict(seed["passwords"])
        self.cars = [dict(c) for c in seed["valetCars"]]
        self.last_request = max(int(c["requestID"]) for c in self.cars)
        self.notification_choices = {k: [dict(n) for n in v] for k, v in seed["notificationChoices"].items()}
        self.last_notification = max([int(n["notificationID"]) for v in seed["notificationChoices"].values() for n in v] or [0])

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

    # -- account, my information and password (issue 16) ------------------------------------------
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

    # -- valet (issue 17) -----------------------------------------------------------------------------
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

    def department_phone(self, q):
        phone = self.seed["departmentPhones"].get(q.get("department", ""))
        return "<department>%s</department>" % ("<phone>%s</phone>" % escape(phone) if phone else "")

    ROUTES = {
        "modules/valet/getmycars.aspx": my_cars,
        "modules/valet/requestcar.aspx": request_car,
        "modules/valet/cancelrequest.aspx": cancel_car_request,
        "system/getdepartmentphone.aspx": department_phone,
        "assoc/system/getaccountinformation.aspx": account_information,
        "system/setuserinformation.aspx": set_user_information,
        "system/getusernotification.aspx": user_notifications,
        "system/setusernotification.aspx": set_user_notification,
        "system/changepassword.aspx": change_password,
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
        if route in (Portal.main_menu, Portal.account_information):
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
