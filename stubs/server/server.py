#!/usr/bin/env python3
"""STAND-IN for the MelnoZo VPN platform server (the real one can't be had here). Not product code.

A small HTTPS server (Python 3 stdlib only) that answers every endpoint the app calls (Platform.kt,
SpeedTest.kt, LeakTest.kt, QualityMonitor.kt, Updater.kt, PhoneHealth.internet) from a JSON data file
that a run provides, plus the state that requests change (kept in memory; GET /stub/state shows it).
The data file is read again whenever its mtime changes, so a test can edit it while the server runs.
Data format: stubs/server/README.md.

  python3 stubs/server/server.py --setup target/stub      # key+cert, truststore.p12, hosts (needs openssl, keytool)
  python3 stubs/server/server.py --data stubs/server/example.json [--port 443] [--dir target/stub]
JVM: -Djdk.net.hosts.file=target/stub/hosts -Djavax.net.ssl.trustStore=target/stub/truststore.p12
     -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
"""
import argparse, calendar, datetime, hashlib, http.server, ipaddress, json, os, re, secrets, shutil, socket
import ssl, subprocess, sys, threading, time
from base64 import b64encode
from urllib.parse import parse_qs, urlsplit

# Every fixed name the app calls: Safety.TRUSTED_HOSTS, HomeModel's built-in default, PhoneHealth.internet's probe.
NAMES = ["api.vantor.example", "api.shieldvpn.example", "connectivitycheck.gstatic.com"]
MIB, H, D = 1 << 20, 3_600_000, 86_400_000
UNITS = {"s": 1000, "m": 60_000, "h": H, "d": D, "w": 7 * D}
SIZES = {"B": 1, "KB": 1 << 10, "MB": MIB, "GB": 1 << 30, "TB": 1 << 40}
ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))


# ---- setup: certificate, truststore, hosts file ----
def setup(out, extra):
    out = os.path.abspath(out)
    os.makedirs(out, exist_ok=True)
    names = NAMES + extra
    key, crt, p12 = (os.path.join(out, n) for n in ("key.pem", "cert.pem", "truststore.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-keyout", key,
                    "-out", crt, "-subj", "/CN=" + names[0], "-addext",
                    "subjectAltName=" + ",".join("DNS:" + n for n in names) + ",IP:127.0.0.1"],
                   check=True, capture_output=True)
    if os.path.exists(p12):
        os.remove(p12)
    # The JDK's own CAs stay trusted (PKCS12 cacerts, password changeit), with this certificate added.
    cacerts = os.path.join(os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("keytool")))),
                           "lib", "security", "cacerts")
    if os.path.exists(cacerts):
        subprocess.run(["keytool", "-importkeystore", "-srckeystore", cacerts, "-srcstorepass", "changeit",
                        "-destkeystore", p12, "-deststoretype", "PKCS12", "-deststorepass", "changeit", "-noprompt"],
                       check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "melnozo-stub", "-file", crt, "-keystore", p12,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    with open(os.path.join(out, "hosts"), "w") as f:
        f.write("127.0.0.1 localhost %s\n" % socket.gethostname())
        f.writelines("127.0.0.1 %s\n" % n for n in names)
    print("-Djdk.net.hosts.file=%s -Djavax.net.ssl.trustStore=%s -Djavax.net.ssl.trustStorePassword=changeit "
          "-Djavax.net.ssl.trustStoreType=PKCS12" % (os.path.join(out, "hosts"), p12))


# ---- WireGuard keys: X25519 (RFC 7748), stdlib has none ----
P = 2 ** 255 - 19


def x25519(k, u):
    k = int.from_bytes(k, "little") & ~7 & ((1 << 254) - 1) | (1 << 254)
    x1, x2, z2, x3, z3, swap = int.from_bytes(u, "little") & ((1 << 255) - 1), 1, 0, 0, 0, 0
    x3, z3 = x1, 1
    for t in range(254, -1, -1):
        bit = (k >> t) & 1
        if swap ^ bit:
            x2, x3, z2, z3 = x3, x2, z3, z2
        swap = bit
        a, b, c, d = x2 + z2, x2 - z2, x3 + z3, x3 - z3
        aa, bb, da, cb = a * a % P, b * b % P, d * a % P, c * b % P
        e = (aa - bb) % P
        x3, z3 = (da + cb) ** 2 % P, x1 * (da - cb) ** 2 % P
        x2, z2 = aa * bb % P, e * (aa + 121665 * e) % P
    if swap:
        x2, z2 = x3, z3
    return (x2 * pow(z2, P - 2, P) % P).to_bytes(32, "little")


def keypair():
    priv = bytearray(os.urandom(32))
    priv[0] &= 248; priv[31] = priv[31] & 127 | 64
    return b64encode(bytes(priv)).decode(), b64encode(x25519(bytes(priv), (9).to_bytes(32, "little"))).decode()


# ---- data file ----
def when(v, now):
    """Epoch ms, an ISO time, 'now', or a time relative to the file's loading: '-2h', '-3d', '+30m'."""
    if v is None or isinstance(v, (int, float)):
        return v
    m = re.fullmatch(r"([+-]\d+(?:\.\d+)?)([smhdw])", v.strip())
    if m:
        return now + int(float(m[1]) * UNITS[m[2]])
    return now if v == "now" else int(datetime.datetime.fromisoformat(v.replace("Z", "+00:00")).timestamp() * 1000)


def size(v):
    """Bytes, or a string such as '120MB', '1.5GB' (binary units, as the app's bytes())."""
    if v is None or isinstance(v, (int, float)):
        return v
    m = re.fullmatch(r"([\d.]+)\s*([KMGT]?B)", v.strip().upper())
    return int(float(m[1]) * SIZES[m[2]])


def load(path):
    now = int(time.time() * 1000)
    with open(path) as f:
        d = json.load(f)
    for dev in d.setdefault("devices", []):
        dev["saveDataUntil"] = when(dev.get("saveDataUntil"), now)
        dev.setdefault("id", dev.get("key"))
    for s in d.setdefault("traffic", []):
        s.update(start=when(s["start"], now), end=when(s.get("end"), now), lastSeen=when(s.get("lastSeen"), now),
                 down=size(s.get("down", 0)), up=size(s.get("up", 0)))
    for x in d.setdefault("lookups", []):
        x["at"] = when(x["at"], now)
    for link in d.setdefault("setupLinks", []):
        link["expires"] = when(link.get("expires"), now)
    for u in d.setdefault("updates", []):
        if u.get("file"):  # a real file: its checksum and size are computed
            fp = os.path.join(os.path.dirname(os.path.abspath(path)), u["file"])
            with open(fp, "rb") as f:
                blob = f.read()
            u.update(sha256=hashlib.sha256(blob).hexdigest(), size=len(blob), path=fp)
    d.setdefault("server", {})
    return d


# ---- time windows (the caller's offsetMinutes) ----
def month_bounds(now, off):
    t = datetime.datetime.fromtimestamp((now + off * 60_000) / 1000, datetime.timezone.utc)
    ms = lambda y, m: calendar.timegm((y, m, 1, 0, 0, 0)) * 1000 - off * 60_000
    return ms(t.year, t.month), ms(t.year + t.month // 12, t.month % 12 + 1)


def floor_local(now, off, step):
    return (now + off * 60_000) // step * step - off * 60_000


def share(s, a, b, now):
    """A session's bytes inside [a, b), spread evenly over its run."""
    s0 = s["start"]
    s1 = max(s0, s["end"] or s["lastSeen"] or now)
    f = (1.0 if a <= s0 < b else 0.0) if s1 == s0 else max(0, min(b, s1) - max(a, s0)) / (s1 - s0)
    return round(s["down"] * f), round(s["up"] * f)


class Platform:
    def __init__(self, path):
        self.path, self.mtime, self.lock = path, None, threading.RLock()
        self.data = {"devices": []}
        self.st = {"devices": {}, "removedKeys": [], "links": {}, "diagnostics": [], "speedResults": [], "tokens": {}}
        self.wg = keypair()  # this server's own WireGuard key pair
        self.fresh()

    def fresh(self):
        """Re-reads the data file when it changed; an override is dropped when the file changes that field."""
        with self.lock:
            m = os.stat(self.path).st_mtime_ns
            if m == self.mtime:
                return
            try:
                new = load(self.path)
            except (ValueError, KeyError, TypeError, AttributeError, OSError) as e:
                if self.mtime is None:
                    raise
                print("data file not read, the last good one stays: %r" % e, file=sys.stderr)  # half-written
                return
            old = {d["id"]: d for d in self.data["devices"]}
            for dev in new["devices"]:
                set_ = self.dst(dev["id"])["set"]
                for f in list(set_):
                    if f in dev and old.get(dev["id"], {}).get(f) != dev.get(f):
                        set_.pop(f)
            self.data, self.mtime = new, m

    def dst(self, did):
        return self.st["devices"].setdefault(did, {"set": {}})

    def device(self, key):
        if key and key not in self.st["removedKeys"]:
            return next((d for d in self.data["devices"] if d.get("key") == key), None)

    def get(self, dev, f, default=None):
        s = self.dst(dev["id"])["set"]
        return s[f] if f in s else dev.get(f, default)

    def offset(self, dev):
        return self.dst(dev["id"]).get("offset", self.data["server"].get("offsetMinutes", 0))

    def sessions(self, did=None):
        return [s for s in self.data["traffic"] if did is None or s.get("device") == did]

    def bytes_in(self, a, b, now, did=None):
        parts = [share(s, a, b, now) for s in self.sessions(did)]
        return sum(p[0] for p in parts), sum(p[1] for p in parts)

    def quotas(self, dev, now):
        admin = size(dev.get("quota")) if dev.get("quota") is not None else (
            dev["quotaMb"] * MIB if dev.get("quotaMb") else None)
        app = self.get(dev, "appQuotaMb")
        app = app * MIB if app else None
        return admin, app, min([q for q in (admin, app) if q is not None], default=None)

    def viavpn(self, ip):
        nets = self.data["server"].get("tunnelSources") or [self.data["server"].get("network", "10.66.66.0/24")]
        return any(ipaddress.ip_address(ip) in ipaddress.ip_network(n, strict=False) for n in nets)

    # ---- replies ----
    def state(self, dev, now, message=None):
        if dev is None:
            return {"ok": False, "message": "This phone's app key is no longer valid. Open a new app link."}
        off = self.offset(dev)
        a, b = month_bounds(now, off)
        month = sum(self.bytes_in(a, b, now, dev["id"]))
        admin, app, quota = self.quotas(dev, now)
        sched = dev.get("schedule")
        minute = (now + off * 60_000) // 60_000 % 1440
        spans = [[int(h) * 60 + int(m) for h, m in re.findall(r"(\d+):(\d+)", p)] for p in (sched or "").split(",")]
        sched_paused = any(len(p) == 2 and (p[0] <= minute < p[1] if p[0] <= p[1] else minute >= p[0] or minute < p[1])
                           for p in spans)
        paused, quota_paused = bool(dev.get("paused")), quota is not None and month >= quota
        until = self.get(dev, "saveDataUntil") or 0
        save = bool(self.get(dev, "saveData")) and (not until or now < until)
        mbps = dev.get("saveDataMbps", 8)
        if message is None:
            message = (dev.get("pauseMessage") or "Your administrator paused this VPN.") if paused else \
                ("This phone used its %.1f GB for this month. The VPN is paused until the 1st or until the limit "
                 "is raised." % (quota / (1 << 30))) if quota_paused else \
                ("The VPN is paused by its schedule (%s)." % sched) if sched_paused else ""
        srv = self.data["server"]
        return {"ok": True, "message": message, "name": dev.get("name") or self.dst(dev["id"]).get("model"),
                "connected": any(s["end"] is None for s in self.sessions(dev["id"])),
                "exit": dev.get("exit", srv.get("exit", {})),
                "blockAds": bool(self.get(dev, "blockAds", True)),
                "blockThreats": bool(self.get(dev, "blockThreats", True)),
                "protectionAvailable": dev.get("protectionAvailable", srv.get("protectionAvailable", True)),
                "paused": paused, "quotaPaused": quota_paused, "schedulePaused": sched_paused,
                "saveData": save, "saveDataMbps": mbps, "saveDataUntil": until if save else 0,
                "monthBytes": month, "quotaBytes": quota, "adminQuotaBytes": admin, "appQuotaBytes": app,
                "limitMbps": mbps if save else dev.get("limitMbps"), "group": dev.get("group"),
                "blocked": dev.get("blocked", []), "schedule": sched}

    def config(self, dev, host):
        """Fresh keys for the device and a real WireGuard config; the old peer stops counting."""
        srv, (priv, pub) = self.data["server"], keypair()
        net = ipaddress.ip_network(srv.get("network", "10.66.66.0/24"), strict=False)
        n = self.data["devices"].index(dev) + 2
        dns = srv.get("dns", str(net.network_address + 1))
        cfg = ("[Interface]\nPrivateKey = %s\nAddress = %s/32, fd66:66::%x/128\nDNS = %s\n\n[Peer]\nPublicKey = %s\n"
               "AllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = %s\nPersistentKeepalive = 25\n") % (
            priv, net.network_address + n, n, dns, srv.get("publicKey", self.wg[1]),
            srv.get("endpoint", "%s:51820" % (host or NAMES[0])))
        self.dst(dev["id"]).update(config=cfg, publicKey=pub, dns=dns)
        return cfg

    def unlock(self, lid, body, host, now):
        link = next((x for x in self.data["setupLinks"] if x.get("id") == lid), None)
        dev = link and next((d for d in self.data["devices"] if d["id"] == link.get("device")), None)
        if not dev:
            return {"ok": False, "message": "This setup link is not known. Ask your administrator for a new one."}
        if lid in self.st["links"]:
            return {"ok": False, "message": "This setup link was already used. Ask your administrator for a new one."}
        if link.get("expires") and now >= link["expires"]:
            return {"ok": False, "message": "This setup link has expired. Ask your administrator for a new one."}
        if link.get("pin") and str(body.get("pin", "")) != str(link["pin"]):
            return {"ok": False, "message": "The PIN is wrong. Check the part after # in the link."}
        if dev.get("key") in self.st["removedKeys"]:
            return {"ok": False, "message": "This phone was removed. Ask your administrator for a new link."}
        self.st["links"][lid] = {"unlockedAt": now, "device": dev["id"]}
        return {"ok": True, "config": self.config(dev, host), "key": dev["key"], "name": dev.get("name")}

    def usage(self, dev, off, now):
        a, b = month_bounds(now, off)
        day0, hour0 = floor_local(now, off, D), floor_local(now, off, H)
        days = list(range(a, day0 + 1, D)) if a <= day0 else []
        point = lambda t, step: dict(zip(("at", "down", "up"), (t // 1000,) + self.bytes_in(t, t + step, now, dev["id"])))
        down, up = self.bytes_in(a, b, now, dev["id"])
        admin, app, quota = self.quotas(dev, now)
        sessions = [{"start": s["start"] // 1000, "end": s["end"] // 1000 if s["end"] else None,
                     "lastSeen": (s["lastSeen"] or s["end"] or now) // 1000, "place": s.get("place", ""),
                     "down": s["down"], "up": s["up"]}
                    for s in sorted(self.sessions(dev["id"]), key=lambda s: s["start"])
                    if (s["end"] or now) >= now - 31 * D]
        srv = self.data["server"]
        vpn = sum(self.bytes_in(a, b, now))
        out, inn = vpn + size(srv.get("otherOut", 0)), vpn + size(srv.get("otherIn", 0))
        allowance, price = srv.get("allowanceGiB", 4000.0), srv.get("pricePerGiB", 0.01)
        since = when(srv.get("since"), now) or 0
        plan = allowance * (b - since) / (b - a) if since > a else allowance
        projected = int(out * (b - a) / max(now - a, 1))
        cost = lambda n: round(max(0.0, n / (1 << 30) - plan) * price, 2)
        return {"ok": True, "sessions": sessions, "days": [point(t, D) for t in days],
                "hours": [point(hour0 - i * H, H) for i in range(23, -1, -1)],
                "monthBytes": down + up, "quotaBytes": quota, "adminQuotaBytes": admin, "appQuotaBytes": app,
                "monthStart": a // 1000, "monthEnd": b // 1000, "serverAllowanceGiB": allowance,
                "serverPricePerGiB": price, "serverMonthOut": out, "serverMonthIn": inn, "serverVpnOut": vpn,
                "serverPercent": round(out * 100 / (plan * (1 << 30)), 2), "serverPlanGiB": round(plan, 2),
                "serverProrated": since > a, "serverProjectedOut": projected,
                "serverProjectedPercent": round(projected * 100 / (plan * (1 << 30)), 2),
                "serverExtraCost": cost(out), "serverProjectedCost": cost(projected)}

    def lookups(self, dev, a, b):
        return [x for x in self.data["lookups"] if x.get("device") == dev["id"] and a <= x["at"] < b]

    def sites(self, dev, now):
        got = {}
        for x in sorted(self.lookups(dev, now - 30 * D, now + 1), key=lambda x: x["at"]):
            s = got.setdefault(x["name"], {"name": x["name"], "count": 0, "lastSeen": 0, "blocked": False,
                                           "blockedBy": None, "failed": False})
            s["count"] += x.get("count", 1)
            s["lastSeen"] = x["at"] // 1000
            if x.get("blockedBy"):
                s.update(blocked=True, blockedBy=x["blockedBy"])
            s["failed"] = s["failed"] or bool(x.get("failed"))
        look = self.lookups(dev, now - 30 * D, now + 1)
        n = lambda kind: sum(x.get("count", 1) for x in look if x.get("blockedBy") == kind)
        return {"ok": True, "sites": list(got.values()), "blockedAds": n("ads"), "blockedThreats": n("threats"),
                "message": "Sites this phone looked up in the last 30 days." if got else "No lookups in the last 30 days."}

    def report(self, dev, now):
        day0 = floor_local(now, self.offset(dev), D)
        days = []
        for t in range(day0 - 13 * D, day0 + 1, D):
            look = self.lookups(dev, t, t + D)
            c = lambda kind: sum(x.get("count", 1) for x in look if x.get("blockedBy") == kind)
            days.append({"day": t // 1000, "ads": c("ads"), "threats": c("threats"),
                         "lookups": sum(x.get("count", 1) for x in look)})
        week, prev = days[7:], days[:7]
        tot = lambda ds, f: sum(d[f] for d in ds)
        return {"ok": True, "days": week, "weekAds": tot(week, "ads"), "weekThreats": tot(week, "threats"),
                "weekLookups": tot(week, "lookups"), "previousWeekAds": tot(prev, "ads"),
                "previousWeekThreats": tot(prev, "threats")}

    def update(self, q, host):
        code, bucket = int(q.get("versionCode", 0)), int(q.get("bucket", 0))
        offers = [u for u in self.data["updates"] if u["versionCode"] > code and bucket < u.get("rollout", 100)]
        if not offers:
            return {"ok": True, "update": None, "message": "This is the newest version."}
        u = max(offers, key=lambda u: u["versionCode"])
        url = u.get("url") or "https://%s/vpn/app/update/%d.apk" % (host or NAMES[0], u["versionCode"])
        return {"ok": True, "update": {"version": u["version"], "versionCode": u["versionCode"], "url": url,
                                       "sha256": u.get("sha256", ""), "size": u.get("size", 0),
                                       "notes": u.get("notes", ""), "mandatory": bool(u.get("mandatory"))}}

    # ---- POST endpoints ----
    def post(self, path, b, ip, host):
        now = int(time.time() * 1000)
        m = re.fullmatch(r"/vpn/setup/([^/]+)/(unlock|done)", path)
        if m and m[2] == "unlock":
            return self.unlock(m[1], b, host, now)
        if m:
            link = self.st["links"].get(m[1])
            if not link:
                return {"ok": False, "message": "This setup link was not opened."}
            link.update(doneAt=now, model=b.get("model"))
            self.dst(link["device"])["model"] = b.get("model")
            return {"ok": True}
        if path == "/vpn/app/update":
            return self.update(b, host)
        dev = self.device(b.get("key"))
        what = path[len("/vpn/app/"):] if path.startswith("/vpn/app/") else None
        if what not in ("state", "protection", "provision", "savedata", "remove", "usage", "limits", "sites",
                        "protection-report", "diagnostics", "speed/start", "speed/result", "leak"):
            return None
        if dev is None:
            return self.state(None, now)
        ds, set_ = self.dst(dev["id"]), self.dst(dev["id"])["set"]
        if what == "state":
            return self.state(dev, now)
        if what == "protection":
            if not dev.get("protectionAvailable", self.data["server"].get("protectionAvailable", True)):
                return self.state(dev, now, "Protection is not available on this VPN.")
            set_.update(blockAds=bool(b.get("adBlocking")), blockThreats=bool(b.get("malwareBlocking")))
            return self.state(dev, now, "Ad blocking %s, threat blocking %s." % (
                "on" if set_["blockAds"] else "off", "on" if set_["blockThreats"] else "off"))
        if what == "provision":
            ds["model"] = b.get("model") or ds.get("model")
            return {"ok": True, "config": self.config(dev, host), "name": dev.get("name")}
        if what == "savedata":
            hours = max(1, int(b.get("saveDataHours", 3)))
            on = bool(b.get("saveData"))
            set_.update(saveData=on, saveDataUntil=now + hours * H if on else 0)
            msg = ("Save Data is on for %d hours." % hours) if on else "Save Data is off."
            return self.state(dev, now, msg)
        if what == "remove":
            self.st["removedKeys"].append(dev["key"])
            ds.update(removedAt=now, config=None)
            return {"ok": True, "message": "This phone was removed from the VPN."}
        if what == "limits":
            mb = int(b.get("monthMb", 0))
            set_["appQuotaMb"] = mb if mb > 0 else None
            return self.state(dev, now, "Monthly limit set to %d MB." % mb if mb > 0 else "Monthly limit removed.")
        if what == "usage":
            ds["offset"] = int(b.get("offsetMinutes", 0))
            return self.usage(dev, ds["offset"], now)
        if what == "sites":
            return self.sites(dev, now)
        if what == "protection-report":
            return self.report(dev, now)
        if what == "diagnostics":
            self.st["diagnostics"].append({"device": dev["id"], "at": now, "note": b.get("note", ""),
                                           "report": b.get("report", "")})
            return {"ok": True, "message": "Sent to your administrator (report %d)." % len(self.st["diagnostics"])}
        if what == "speed/start":
            token = secrets.token_urlsafe(16)
            self.st["tokens"][token] = {"device": dev["id"], "until": now + 120_000}
            return {"ok": True, "token": token, "viaVpn": self.viavpn(ip)}
        if what == "speed/result":
            self.st["speedResults"].append(dict(b, key=None, device=dev["id"], at=now, ip=ip))
            return {"ok": True}
        if what == "leak":
            caller, srv = self.data.get("callers", {}).get(ip, {}), self.data["server"]
            exit_ = dev.get("exit", srv.get("exit", {}))
            return {"ok": True, "viaVpn": self.viavpn(ip), "remoteAddress": ip, "exitCity": exit_.get("city", ""),
                    "exitCountry": exit_.get("country", ""), "callerCity": caller.get("city", ""),
                    "callerCountry": caller.get("country", ""), "ipv6": ":" in ip,
                    "dnsExpected": ds.get("dns") or srv.get("dns", "10.66.66.1")}

    def token_ok(self, t):
        tok = self.st["tokens"].get(t)
        return tok is not None and tok["until"] > time.time() * 1000


CHUNK = os.urandom(65536)


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version, timeout, platform = "HTTP/1.1", 60, None

    def send(self, code, body=b"", ctype="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def route(self):
        p = self.platform
        p.fresh()
        u = urlsplit(self.path)
        path, q = u.path.rstrip("/") or "/", {k: v[0] for k, v in parse_qs(u.query).items()}
        host = (self.headers.get("Host") or "").split(":")[0]
        n = int(self.headers.get("Content-Length") or 0)
        if path == "/vpn/app/speed/up":
            got = 0
            while got < n:
                chunk = self.rfile.read(min(65536, n - got))
                if not chunk:
                    return
                got += len(chunk)
            return self.send(200 if p.token_ok(q.get("t")) else 403, {"ok": p.token_ok(q.get("t")), "bytes": got})
        raw = self.rfile.read(n) if n else b""
        if path in ("/generate_204", "/vpn/app/speed/ping"):
            return self.send(204 if path == "/generate_204" else 200, b"" if path == "/generate_204" else b"pong",
                             "text/plain")
        if path == "/vpn/app/speed/down":
            if not p.token_ok(q.get("t")):
                return self.send(403, {"ok": False, "message": "Unknown speed test token."})
            left = min(int(q.get("bytes", MIB)), 256 * MIB)
            self.send_response(200)
            self.send_header("Content-Type", "application/octet-stream")
            self.send_header("Content-Length", str(left))
            self.end_headers()
            while left > 0:
                self.wfile.write(CHUNK[:min(left, len(CHUNK))])
                left -= len(CHUNK)
            return
        m = re.fullmatch(r"/vpn/app/update/(\d+)\.apk", path)
        if m:
            f = next((u["path"] for u in p.data["updates"] if str(u["versionCode"]) == m[1] and u.get("path")), None)
            if f:
                with open(f, "rb") as fh:
                    return self.send(200, fh.read(), "application/vnd.android.package-archive")
        if path == "/stub/state":
            with p.lock:
                return self.send(200, dict(p.st, tokens=len(p.st["tokens"])))
        if path == "/":
            return self.send(200, b"MelnoZo VPN platform stand-in\n", "text/plain")
        if self.command == "POST" or path == "/vpn/app/update":
            try:
                body = json.loads(raw or b"{}") if self.command == "POST" else q
            except ValueError:
                return self.send(400, {"ok": False, "message": "The request was not JSON."})
            with p.lock:
                reply = p.post(path, body if isinstance(body, dict) else {}, self.client_address[0], host)
            if reply is not None:
                return self.send(200, reply)
        self.send(404, {"ok": False, "message": "Not found."})

    def handle_one_request(self):
        try:
            super().handle_one_request()
        except (ConnectionError, ssl.SSLError, TimeoutError):
            self.close_connection = True

    do_GET = do_POST = do_HEAD = route


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--data", help="the JSON data file (see README.md)")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--dir", default=os.path.join(ROOT, "target", "stub"), help="where --setup put cert.pem/key.pem")
    ap.add_argument("--setup", metavar="DIR", help="make key+cert, truststore.p12 and hosts in DIR, then exit")
    ap.add_argument("--name", action="append", default=[], help="with --setup: one more host name")
    a = ap.parse_args()
    if a.setup:
        return setup(a.setup, a.name)
    if not a.data:
        ap.error("--data FILE is needed")
    if not os.path.exists(os.path.join(a.dir, "cert.pem")):
        setup(a.dir, a.name)
    Handler.platform = Platform(a.data)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(a.dir, "cert.pem"), os.path.join(a.dir, "key.pem"))
    httpd = http.server.ThreadingHTTPServer((a.bind, a.port), Handler)
    httpd.daemon_threads = True
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    print("MelnoZo platform stand-in on https://%s:%d (%s), data %s" % (a.bind, a.port, ", ".join(NAMES), a.data),
          flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
