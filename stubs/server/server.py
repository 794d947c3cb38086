#!/usr/bin/env python3
"""Stand-in for the app's backend server (the real one can't be had here).

A small working replacement, standard library only: accounts, the task catalogue, selfies and
their uploads, reviews, balances, cashouts, pay accounts and e-mail verification, all computed
from what the app sends and the state kept here. It also takes the upload URLs it hands out
(PUT) and serves the task pictures and uploaded selfies (GET). A POST must carry the app's
signature of its body.

    python3 stubs/server/server.py [--port N] [--state FILE] [--build N]

It listens on 127.0.0.1; with --port 0 (the default) it takes a free port. The first line it
prints is "serving on http://127.0.0.1:PORT". --state keeps the state in a JSON file between
runs; --build is the newest app build the server knows (default: the catalogue's pys_build).
GET /state shows the state; a verification e-mail is "sent" by printing its link.
"""
import argparse
import base64
import hashlib
import hmac
import json
import os
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
CASHOUT_AMOUNT = 20.0
# The app's request classes hold two placeholders for its one signing secret.
SECRETS = ("YOUR_HMAC_SECRET", "<HMAC_SECRET_PLACEHOLDER>")


def q(value):
    """SQL literal for value. The app splits statements at ';', so a ';' in a value is written as
    char(59); a quote is doubled."""
    if value is None:
        return "NULL"
    if isinstance(value, (int, float)):
        return repr(value)
    text = str(value).replace("'", "''").replace(";", "' || char(59) || '")
    return "'" + text + "'"


def insert(table, row):
    return "INSERT OR REPLACE INTO %s (%s) VALUES (%s)" % (
        table, ", ".join(row), ", ".join(q(v) for v in row.values()))


class Backend:
    def __init__(self, catalogue, state_file, build):
        self.lock = threading.RLock()
        self.catalogue = catalogue
        self.tasks = {t["taskID"]: t for t in catalogue["tasks"]}
        self.state_file = state_file
        self.build = build if build is not None else catalogue.get("pys_build", 52)
        self.base = ""
        self.images = {}
        if state_file and os.path.exists(state_file):
            with open(state_file) as f:
                self.state = json.load(f)
            self.images = {k: base64.b64decode(v) for k, v in self.state.pop("images", {}).items()}
        else:
            self.state = {"users": {}, "devices": {}, "verifications": {}, "uploads": {}, "tokens": []}
            for seed in catalogue.get("users", []):
                self.new_user(dict(seed))

    # ----- state -----
    def save(self):
        if self.state_file:
            data = dict(self.state, images={k: base64.b64encode(v).decode() for k, v in self.images.items()})
            with open(self.state_file, "w") as f:
                json.dump(data, f)

    def new_user(self, fields):
        user = {"password": "", "profile_status": "NotVerified", "profile_name": "", "profile_image": "",
                "user_location": "", "user_birthdate": "", "pay_account": "", "referred_by": None,
                "referral_code": "pys-" + secrets.token_hex(4), "app_db_version": 0,
                "micro_version": 0, "micro_revs": [], "submissions": {}, "cashouts": []}
        user.update(fields)
        self.state["users"][user["username"]] = user
        return user

    def user(self, name):
        return self.state["users"].get(name)

    # ----- catalogue (Macro revisions, one a task) -----
    def image_url(self, name):
        return "%s/images/%s" % (self.base, name)

    def macro_revisions(self, after=0):
        revs = []
        for rev_id, task in enumerate(self.catalogue["tasks"], start=1):
            if rev_id > after:
                revs.append({"revisionID": rev_id, "revision_type": "Macro", "table": "SelfieTask",
                             "statement": ";".join(self.task_sql(task))})
        return revs

    def macro_version(self):
        return len(self.catalogue["tasks"])

    def task_sql(self, task):
        tid = task["taskID"]
        screens = task["screens"]
        sql = [insert("SelfieTask", {
            "taskID": tid, "active": 1, "reward_amount": task["reward"], "start_date": "2020-01-01 00:00:00",
            "ordering": tid, "title": task["title"], "short_desc": task["short_desc"], "upload": task["upload"],
            "photo_url": self.image_url(task["image"]), "num_screens": len(screens),
            "num_questions": sum(1 for s in screens if s["type"] == "question"),
            "num_photos": sum(1 for s in screens if s["type"] == "camera"),
            "expected_selfies": sum(1 for s in screens if s["type"] == "camera")})]
        for ordering, screen in enumerate(screens, start=1):
            sid = tid * 100 + ordering
            if screen["type"] == "description":
                sql.append(insert("DescriptionScreen", {
                    "screenID": sid, "title": screen["title"], "reward_amount": task["reward"],
                    "required_text": screen["required_text"], "body": screen["body"], "buttontext": screen["button"],
                    "photo_url": self.image_url(screen["image"]), "ordering": ordering, "selfie_task": tid}))
            elif screen["type"] == "camera":
                sql.append(insert("CameraScreen", {
                    "screenID": sid, "required_text": screen["required_text"], "ordering": ordering, "selfie_task": tid}))
                if "upload_button" in screen:
                    sql.append(insert("UploadScreen", {
                        "screenID": sid, "buttontext": screen["upload_button"], "ordering": ordering, "selfie_task": tid}))
            else:
                sql.append(insert("QuestionScreen", {
                    "screenID": sid, "type": screen["question_type"], "question": screen["question"],
                    "answers": screen.get("answers"), "buttontext": screen["button"], "hint": screen.get("hint"),
                    "ordering": ordering, "selfie_task": tid}))
        if "modal" in task:
            sql.append(insert("ModalScreen", {
                "screenID": tid * 100, "title": task["modal"]["title"], "body": task["modal"]["body"],
                "buttontext1": "OK", "ordering": 0, "selfie_task": tid}))
        return sql

    # ----- a user's selfies (Micro revisions) -----
    def micro_event(self, user, statement):
        user["micro_version"] += 1
        user["micro_revs"].append({"revisionID": user["micro_version"], "revision_type": "Micro",
                                   "table": "Selfie", "statement": statement})
        return statement

    def selfie_where(self, task_id, order):
        return " WHERE selfie_task=%s AND ordering=%s" % (q(int(task_id)), q(order))

    def snapshot(self, user):
        """The user's selfies as rows for a new install: no local file yet, so the app downloads them."""
        sql = []
        for key, sub in user["submissions"].items():
            task = self.tasks[int(key)]
            first = task["screens"][0]
            sql.append("UPDATE SelfieTask SET selfie_taken=1, status='completed' WHERE taskID=%s" % q(task["taskID"]))
            for selfie in sub["selfies"]:
                if selfie["status"] in ("pending", "accepted", "rejected"):
                    sql.append(insert("Selfie", {
                        "created_at": selfie["taken_at"], "status": selfie["status"], "selfie_task": task["taskID"],
                        "ordering": selfie["order"], "title": first.get("title"), "required_text": first.get("required_text"),
                        "reward_amount": task["reward"], "photo_URL": selfie["url"]}))
        if not sql:
            return []
        return [{"revisionID": user["micro_version"], "revision_type": "Micro", "table": "Selfie",
                 "statement": ";".join(sql)}]

    def review(self, user):
        """Selfies waiting for review get the verdict the catalogue gives their task."""
        for key, sub in user["submissions"].items():
            verdict = self.tasks[int(key)]["review"]
            for selfie in sub["selfies"]:
                if selfie["status"] == "pending":
                    selfie["status"] = verdict
                    self.micro_event(user, "UPDATE Selfie SET status=%s%s" % (q(verdict), self.selfie_where(key, selfie["order"])))

    def balances(self, user):
        sums = {"pending": 0.0, "accepted": 0.0}
        for key, sub in user["submissions"].items():
            states = {s["status"] for s in sub["selfies"]}
            reward = self.tasks[int(key)]["reward"]
            if "rejected" in states:
                continue
            if states == {"accepted"}:
                sums["accepted"] += reward
            else:
                sums["pending"] += reward
        paid = sum(c["amount"] for c in user["cashouts"] if c["status"] == "accepted")
        referrals = sum(1 for u in self.state["users"].values() if u.get("referred_by") == user["referral_code"])
        # approved and not yet paid; net also counts what is still pending
        return {"netBalance": round(sums["accepted"] + sums["pending"] - paid, 2), "acceptedBalance": round(sums["accepted"] - paid, 2),
                "pendingBalance": round(sums["pending"], 2), "numReferrals": referrals}

    def common(self, user):
        body = {"microDBVersion": user["micro_version"], "macroDBVersion": self.macro_version(),
                "appDBVersion": user["app_db_version"], "username": user["username"],
                "referral_url": user["referral_code"], "profile_status": user["profile_status"]}
        body.update(self.balances(user))
        return body

    def first_download(self, user):
        body = self.common(user)
        for field in ("profile_name", "profile_image", "user_location", "pay_account", "user_birthdate"):
            body[field] = user[field] or ""
        body["sql_statements"] = self.macro_revisions() + self.snapshot(user)
        return body

    def new_upload(self, user, task_id, order):
        token = secrets.token_hex(8)
        self.state["uploads"][token] = {"username": user["username"], "task": str(task_id), "order": order}
        return "%s/upload/%s" % (self.base, token)

    def find_selfie(self, user, task_id, order):
        sub = user["submissions"].get(str(task_id))
        for selfie in (sub or {}).get("selfies", []):
            if selfie["order"] == order:
                return selfie
        return None

    # ----- the API -----
    def post(self, path, data):
        if path == "/mobile/user":
            return self.sign_up(data)
        if path == "/mobile/auth":
            return self.log_in(data)
        if path == "/mobile/device":
            return self.device(data)
        name = data.get("username") or data.get("Username")
        user = self.user(name)
        if user is None:
            return 403, {"error": "session expired"}
        handler = {"/mobile/sync": self.sync, "/mobile/selfie": self.selfie, "/mobile/selfie/url": self.selfie_url,
                   "/mobile/selfie/complete": self.selfie_complete, "/mobile/cashout": self.cashout,
                   "/mobile/pay_account": self.pay_account, "/mobile/reverify": self.reverify}.get(path)
        if handler is None:
            return 404, {"error": "no such API"}
        return handler(user, data)

    def sign_up(self, data):
        name, password = data.get("username"), data.get("password")
        if not name or not password:
            return 400, {"error": "username and password are required"}
        if self.user(name):
            return 401, {"error": "username taken"}
        user = self.new_user({"username": name, "password": password, "referred_by": data.get("referred_by")})
        self.device(data)
        return 200, self.first_download(user)

    def log_in(self, data):
        name = data.get("username")
        if not name:
            token = secrets.token_urlsafe(24)
            self.state["tokens"].append(token)
            return 200, {"token": token}
        user = self.user(name)
        if user is None or user["password"] != data.get("password"):
            return 401, {"error": "wrong username or password"}
        self.device(data)
        return 200, self.first_download(user)

    def device(self, data):
        token = data.get("device_token")
        if token:
            self.state["devices"][token] = {"username": data.get("username"), "app_version": data.get("app_version"),
                                            "model": data.get("model")}
        user = self.user(data.get("username"))
        if user is not None:
            user["device_token"] = token
            user["app_version"] = data.get("app_version")
        return 200, {}

    def sync(self, user, data):
        self.review(user)
        body = self.common(user)
        body["pys_build"] = self.build
        micro = [r for r in user["micro_revs"] if r["revisionID"] > int(data.get("MicroDBVersion") or 0)]
        body["sql_statements"] = self.macro_revisions(int(data.get("MacroDBVersion") or 0)) + micro
        return 200, body

    def selfie(self, user, data):
        key = str(data.get("selfieTaskID"))
        user["app_db_version"] = max(user["app_db_version"], int(data.get("appDBVersion") or 0))
        selfies = []
        if data.get("selfieTaskID") in self.tasks:  # else a revision that is no task, such as a cashout
            for photo in data.get("photos", []):
                selfies.append({"order": photo["order"], "latitude": photo.get("latitude"),
                                "longitude": photo.get("longitude"), "taken_at": photo.get("taken_at"),
                                "status": "uploading", "upload_url": self.new_upload(user, key, photo["order"]), "url": None})
            user["submissions"][key] = {"selfies": selfies, "answers": data.get("answers", [])}
        body = self.common(user)
        body["selfieTaskID"] = data.get("selfieTaskID")
        body["selfies"] = [{"order": s["order"], "url": s["upload_url"], "status": s["status"]} for s in selfies]
        return 200, body

    def selfie_url(self, user, data):
        selfie = self.find_selfie(user, data.get("selfieTaskID"), data.get("ordering"))
        if selfie is None:
            return 404, {"error": "no such selfie"}
        selfie["upload_url"] = self.new_upload(user, data.get("selfieTaskID"), data.get("ordering"))
        return 200, {"url": selfie["upload_url"]}

    def selfie_complete(self, user, data):
        task_id, order = data.get("selfieTaskID"), data.get("ordering")
        selfie = self.find_selfie(user, task_id, order)
        if selfie is None or not selfie["url"]:
            return 404, {"error": "no uploaded image for that selfie"}
        if selfie["status"] in ("uploading", "uploaded"):
            selfie["status"] = "pending"
        statement = self.micro_event(user, "UPDATE Selfie SET status=%s, photo_URL=%s%s" % (
            q(selfie["status"]), q(selfie["url"]), self.selfie_where(task_id, order)))
        body = self.common(user)
        body["sql_statement"] = {"statement": statement}
        return 200, body

    def cashout(self, user, data):
        amount = float(data.get("amount") or CASHOUT_AMOUNT)
        approved = self.balances(user)["acceptedBalance"]
        if user["profile_status"] != "completed":
            status, response = "refused", "Cashout refused: your profile is not complete."
        elif not user["pay_account"]:
            status, response = "refused", "Cashout refused: no PayPal e-mail is set."
        elif approved < amount:
            status, response = "refused", "Cashout refused: your approved balance is below $%.2f." % amount
        else:
            status, response = "accepted", "$%.2f sent to %s" % (amount, user["pay_account"])
        user["cashouts"].append({"amount": amount, "status": status, "response": response})
        body = self.common(user)
        body.update(status=status, response=response)
        return (200 if status == "accepted" else 409), body

    def pay_account(self, user, data):
        email = data.get("email") or ""
        if data.get("type") != "paypal" or not EMAIL.match(email):
            return 400, {"error": "a PayPal e-mail address is required"}
        user["pay_account"] = email
        return 200, {}

    def reverify(self, user, data):
        token = secrets.token_urlsafe(16)
        self.state["verifications"][token] = user["username"]
        print("verification link for %s: %s/verify/%s" % (user["username"], self.base, token), flush=True)
        return 200, {}

    def get(self, path):
        if path.startswith("/images/"):
            name = os.path.basename(path)
            file = os.path.join(HERE, "images", name)
            if os.path.isfile(file):
                with open(file, "rb") as f:
                    return 200, "image/jpeg", f.read()
        elif path.startswith("/upload/") and path[8:] in self.images:
            return 200, "image/jpeg", self.images[path[8:]]
        elif path.startswith("/verify/"):
            name = self.state["verifications"].pop(path[8:], None)
            if name and self.user(name):
                self.user(name)["profile_status"] = "completed"
                return 200, "text/plain", b"Your e-mail address is verified.\n"
        elif path == "/state":
            return 200, "application/json", json.dumps(self.state, indent=1).encode()
        return 404, "text/plain", b"not found\n"

    def put(self, path, body):
        upload = self.state["uploads"].get(path[8:]) if path.startswith("/upload/") else None
        if upload is None or not body:
            return 404
        user = self.user(upload["username"])
        selfie = self.find_selfie(user, upload["task"], upload["order"])
        if selfie is None or selfie["upload_url"] != self.base + path:
            return 403  # an upload URL that was replaced by a fresh one
        self.images[path[8:]] = body
        selfie["url"] = self.base + path
        if selfie["status"] == "uploading":
            selfie["status"] = "uploaded"
        return 200


class Handler(BaseHTTPRequestHandler):
    backend = None

    def log_message(self, fmt, *args):
        sys.stderr.write("%s\n" % (fmt % args))

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def reply(self, code, content_type, data):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        raw = self.body()
        signed = ("POST" + (self.headers.get("Content-Type") or "")).encode() + raw
        wanted = [hmac.new(secret.encode(), signed, hashlib.sha256).hexdigest() for secret in SECRETS]
        if self.headers.get("x-ssm-key") != "mobile" or self.headers.get("x-ssm-signature") not in wanted:
            return self.reply(401, "application/json", b'{"error": "bad signature"}')
        try:
            data = json.loads(raw) if raw.strip() else {}
        except ValueError:
            return self.reply(400, "application/json", b'{"error": "bad JSON"}')
        with self.backend.lock:
            code, answer = self.backend.post(self.path, data)
            self.backend.save()
        self.reply(code, "application/json", json.dumps(answer).encode())

    def do_PUT(self):
        raw = self.body()
        with self.backend.lock:
            code = self.backend.put(self.path, raw)
            self.backend.save()
        self.reply(code, "text/plain", b"")

    def do_GET(self):
        with self.backend.lock:
            code, content_type, data = self.backend.get(self.path)
            self.backend.save()
        self.reply(code, content_type, data)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's backend server")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--state", help="JSON file that keeps the state between runs")
    parser.add_argument("--build", type=int, help="newest app build the server knows")
    args = parser.parse_args()
    with open(os.path.join(HERE, "catalogue.json")) as f:
        catalogue = json.load(f)
    Handler.backend = Backend(catalogue, args.state, args.build)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    Handler.backend.base = "http://127.0.0.1:%d" % server.server_address[1]
    print("serving on %s" % Handler.backend.base, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
