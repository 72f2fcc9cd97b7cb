#!/usr/bin/env python3
"""Stand-in for the Èsì backend for local runs (the real server and its AI service can't be had here).

Everything is kept in memory and only the Python 3 standard library is used. Start it with
`python3 stubs/backend.py [port]` (default port 8000); it listens on 127.0.0.1 only.
Replies, translations, OCR and transcripts are plain stand-ins computed from the request itself.
"""
import base64
import binascii
import json
import re
import secrets
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Keys and labels as in Choices.kt.
LANGUAGES = {
    "pidgin": "Nigerian Pidgin", "english": "English", "yoruba": "Yoruba", "igbo": "Igbo", "hausa": "Hausa",
    "french": "French", "chinese": "Mandarin Chinese", "arabic": "Arabic", "spanish": "Spanish",
    "portuguese": "Portuguese", "swahili": "Swahili", "english_gb": "GB English (British)", "hindi": "Hindi",
    "bengali": "Bengali", "russian": "Russian", "urdu": "Urdu", "indonesian": "Indonesian", "german": "German",
    "japanese": "Japanese", "marathi": "Marathi", "telugu": "Telugu", "turkish": "Turkish", "tamil": "Tamil",
    "cantonese": "Cantonese", "english_us": "American English", "korean": "Korean",
}
TONES = ["humorous", "cultural", "afrocentric", "formal", "supportive", "motivational", "celebratory", "bold",
         "funny", "pidgin", "politics", "entertainment", "tech", "education", "inspiration", "sports",
         "business", "lifestyle", "islam", "christianity"]
TEMPLATES = [
    "{opener} So {a} is the real story here. Well said!",
    "{opener} Talking about {a} and {b}, I'm fully here for it.",
    "{opener} {a}, {b}, {c}: this post covers it all.",
]
STOPWORDS = set("""a an and are as at be but by for from has have i in is it its just me my of on or our so that the
their them they this to was we were what when which who will with you your dey don na wey""".split())
PASSWORD_RULE = "Password must be at least 12 characters with uppercase, lowercase, a number and a symbol."
TRIAL_GENERATIONS = 5
WEB_APP = """<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>Èsì</title></head><body>
<textarea id="input" rows="5" style="width:100%"></textarea>
<div id="buttons"></div><input type="file" accept="image/*">
<pre id="output"></pre>
<script>
window.esiSetInput = t => input.value = t;
window.esiResult = (id, value, error) => output.textContent = id + ': ' + (error ? 'Error: ' + error : value);
window.esiFloating = f => output.textContent = f ? 'Floating' : 'Docked';
if (window.EsiAndroid) {
  const actions = {float: {}, dock: {}, capture: {}, recordStart: {source: 'microphone'}, recordStop: {}};
  let next = 1;
  for (const [action, payload] of Object.entries(actions)) {
    const b = document.createElement('button');
    b.textContent = action;
    b.onclick = () => EsiAndroid.request(action, String(next++), JSON.stringify(payload));
    buttons.appendChild(b);
  }
}
</script></body></html>
"""

lock = threading.Lock()
users = {}    # email -> user record
tokens = {}   # access token -> email
next_id = {"user": 1, "history": 1}


class ApiError(Exception):
    """Raised as ApiError(status, detail); answered as {"detail": detail} with that status."""


def now():
    return datetime.now(timezone.utc)


def strong(password):
    return (len(password) >= 12 and re.search(r"[A-Z]", password) and re.search(r"[a-z]", password)
            and re.search(r"\d", password) and re.search(r"[^A-Za-z0-9]", password))


def public(user):
    return {"id": user["id"], "email": user["email"], "username": user["username"],
            "preferences": dict(user["preferences"])}


def text_field(body, name):
    value = body.get(name)
    if not isinstance(value, str) or not value.strip():
        raise ApiError(400, f"{name} is required.")
    return value.strip()


def keywords(text):
    words = re.findall(r"[^\W_]+(?:'[^\W_]+)?", text)
    picked = []
    for word in sorted((w for w in words if len(w) > 3 and w.lower() not in STOPWORDS), key=len, reverse=True):
        if word.lower() not in (p.lower() for p in picked):
            picked.append(word)
    picked = picked[:3] or words[:3] or [text[:30]]
    return (picked * 3)[:3]


def suggest(text, prefs):
    a, b, c = keywords(text)
    tone, language = prefs["tone"], prefs["language"]
    opener = tone.capitalize() + " take:"
    best = secrets.randbelow(len(TEMPLATES))
    replies = []
    for i, template in enumerate(TEMPLATES):
        reply = f"[{LANGUAGES[language]}] " + template.format(opener=opener, a=a, b=b, c=c)
        replies.append({"text": reply, "tone": tone, "language": language, "recommended": i == best})
    return replies


def base64_text(data, what):
    """Stand-in recognition: the decoded bytes, if they are UTF-8 text, are the text found; else ""."""
    try:
        raw = base64.b64decode("".join(data.split()), validate=True)
    except (binascii.Error, ValueError):
        raise ApiError(400, f"{what} is not valid base64.")
    try:
        return raw.decode("utf-8").strip()
    except UnicodeDecodeError:
        return ""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, status, body, content_type="application/json"):
        data = body.encode() if isinstance(body, str) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self, raw):
        try:
            body = json.loads(raw or b"{}")
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "Invalid JSON body.")
        if not isinstance(body, dict):
            raise ApiError(400, "Invalid JSON body.")
        return body

    def user(self):
        auth = self.headers.get("Authorization", "")
        email = tokens.get(auth[7:].strip()) if auth.startswith("Bearer ") else None
        if email is None:
            raise ApiError(401, "Not authenticated." if not auth else "Invalid or expired token.")
        return users[email]

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def handle_request(self, method):
        path = self.path.split("?", 1)[0]
        if method == "GET" and path == "/":
            return self.send(200, WEB_APP, "text/html")
        route, raw = ROUTES.get((method, path)), self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if route is None:
                raise ApiError(404, "Not found.")
            body = self.body(raw) if method == "POST" else {}
            with lock:
                result = route(self, body)
            self.send(200, result)
        except ApiError as error:
            self.send(error.args[0], {"detail": error.args[1]})

    def register(self, body):
        username, email, _ = (text_field(body, k) for k in ("username", "email", "password"))
        email, password = email.lower(), body["password"]
        if email in users:
            raise ApiError(400, "Email already registered.")
        if not strong(password):
            raise ApiError(400, PASSWORD_RULE)
        users[email] = {"id": next_id["user"], "email": email, "username": username,
                        "password": password, "trials": TRIAL_GENERATIONS, "history": [],
                        "preferences": {"language": "pidgin", "tone": "humorous", "use_cultural_references": True}}
        next_id["user"] += 1
        return public(users[email])

    def login(self, body):
        email, password = str(body.get("email") or "").strip().lower(), str(body.get("password") or "")
        user = users.get(email)
        if user is None or password != user["password"]:
            raise ApiError(401, "Incorrect email or password.")
        token = secrets.token_urlsafe(32)
        tokens[token] = email
        return {"access_token": token, "user": public(user)}

    def get_preferences(self, body):
        return dict(self.user()["preferences"])

    def save_preferences(self, body):
        user = self.user()
        prefs = {**user["preferences"], **{k: body[k] for k in user["preferences"] if k in body}}
        if not isinstance(prefs["language"], str) or prefs["language"] not in LANGUAGES:
            raise ApiError(400, f"Unknown language: {prefs['language']}.")
        if not isinstance(prefs["tone"], str) or prefs["tone"] not in TONES:
            raise ApiError(400, f"Unknown tone: {prefs['tone']}.")
        if not isinstance(prefs["use_cultural_references"], bool):
            raise ApiError(400, "use_cultural_references must be true or false.")
        user["preferences"] = prefs
        return dict(prefs)

    def generate(self, body):
        user = self.user()
        text = text_field(body, "post_text")
        if user["trials"] <= 0:
            raise ApiError(402, "Your free trial is used up. Subscribe to keep generating replies.")
        user["trials"] -= 1
        replies = suggest(text, user["preferences"])
        best = next(r for r in replies if r["recommended"])
        user["history"].append({"id": next_id["history"], "text": best["text"], "language": best["language"],
                                "tone": best["tone"], "created_at": now().isoformat(timespec="seconds")})
        next_id["history"] += 1
        return {"suggestions": replies}

    def translate(self, body):
        self.user()
        text, target = text_field(body, "text"), body.get("target_language")
        if not isinstance(target, str) or target not in LANGUAGES:
            raise ApiError(400, f"Unknown target language: {target}.")
        return {"translation": f"[{LANGUAGES[target]}] {text}", "target_language": target}

    def history(self, body):
        since = (now() - timedelta(days=7)).isoformat(timespec="seconds")
        return [dict(item) for item in reversed(self.user()["history"]) if item["created_at"] >= since]

    def ocr(self, body):
        self.user()
        url = str(body.get("image_data_url", ""))
        match = re.fullmatch(r"data:[^,;]*(?:;[^,;=]+=[^,;]*)*;base64,(.*)", url, re.S)
        if match is None:
            raise ApiError(400, "image_data_url must be a base64 data: URL.")
        return {"text": base64_text(match.group(1), "image_data_url")}

    def transcribe(self, body):
        user = self.user()
        text = base64_text(text_field(body, "audio_base64"), "audio_base64")
        return {"text": text, "language": user["preferences"]["language"] if text else "",
                "is_low_confidence": not text}

    def subscription(self, body):
        left = self.user()["trials"]
        return {"plan": "free", "status": "trial" if left > 0 else "expired", "expires_at": None,
                "trial_generations_remaining": left}


ROUTES = {
    ("POST", "/api/auth/register"): Handler.register,
    ("POST", "/api/auth/login"): Handler.login,
    ("GET", "/api/user/preferences"): Handler.get_preferences,
    ("POST", "/api/user/preferences"): Handler.save_preferences,
    ("POST", "/api/suggest/"): Handler.generate,
    ("POST", "/api/suggest/translate"): Handler.translate,
    ("GET", "/api/suggest/history"): Handler.history,
    ("POST", "/api/ocr/"): Handler.ocr,
    ("POST", "/api/audio/transcribe"): Handler.transcribe,
    ("GET", "/api/payment/subscription"): Handler.subscription,
}

if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"Èsì stand-in backend on http://127.0.0.1:{port}/ (Ctrl+C to stop)")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
