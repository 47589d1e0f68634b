#!/usr/bin/env python3
# Stand-in for a (qualified) time-stamp authority's RFC 3161 service, for local
# tests of ClickSigner's time-stamping (DSS OnlineTSPSource + TimestampDataLoader).
# Every request is really signed by `openssl ts -reply` with this server's own
# TSA key and self-signed certificate (critical extendedKeyUsage timeStamping).
# Test use only: the key is unprotected and the certificate is trusted by no one.
#
# Start:   python3 stubs/tsa-server.py --port 3180 [--user U --password P] [--dir D]
#          [--key tsa.key --cert tsa.crt [--chain chain.pem]]
# URL:     http://127.0.0.1:3180/   (POST, Content-Type: application/timestamp-query)
# Without --key/--cert a key and certificate are generated into --dir (default: a
# new temp dir), as tsa.key / tsa.crt; verify a reply with
#   openssl ts -verify -data FILE -in reply.tsr -CAfile D/tsa.crt
# Needs only python3 and the openssl command line tool.
import argparse, base64, hmac, os, subprocess, sys, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAX_QUERY = 64 * 1024
TS_CONFIG = """[ tsa ]
default_tsa = tsa_config1
[ tsa_config1 ]
serial = {dir}/tsaserial
crypto_device = builtin
default_policy = 1.2.3.4.1
other_policies = 1.2.3.4.5, 1.2.3.4.6
digests = sha256, sha384, sha512
accuracy = secs:1, millisecs:0, microsecs:0
clock_precision_digits = 0
ordering = no
tsa_name = yes
ess_cert_id_chain = no
ess_cert_id_alg = sha1
signer_digest = sha256
[ req ]
distinguished_name = req_dn
prompt = no
[ req_dn ]
CN = ClickSigner test TSA (not trusted)
O = ClickSigner tests
[ tsa_cert_ext ]
basicConstraints = critical, CA:FALSE
keyUsage = critical, digitalSignature, nonRepudiation
extendedKeyUsage = critical, timeStamping
subjectKeyIdentifier = hash
"""


def openssl(*args):
    return subprocess.run(("openssl",) + args, capture_output=True)


def der_status(resp):
    """PKIStatus of a DER TimeStampResp: SEQUENCE { SEQUENCE { INTEGER status ..."""
    try:
        i = 0
        for _ in range(2):  # skip the two SEQUENCE headers
            i += 1
            i += 1 + (resp[i] & 0x7F if resp[i] & 0x80 else 0)
        return {0: "granted", 1: "grantedWithMods", 2: "rejection"}.get(resp[i + 2], "status %d" % resp[i + 2])
    except IndexError:
        return "?"


class Handler(BaseHTTPRequestHandler):
    server_version = "StubTSA/1.0"

    def log_request(self, code="-", size="-"):  # one line per request is written by reply()
        pass

    def reply(self, code, body, ctype="text/plain", note="", headers=()):
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        try:
            self.end_headers()
            self.wfile.write(body)
        except ConnectionError:  # e.g. a client that drops the connection after reading a 401 status line
            note += " (client closed the connection)"
        self.log_message('"%s" %d %d %s', self.requestline, code, len(body), note)

    def authorized(self):
        if not ARGS.user:
            return True
        want = "Basic " + base64.b64encode(("%s:%s" % (ARGS.user, ARGS.password)).encode()).decode()
        return hmac.compare_digest(self.headers.get("Authorization", "").encode(), want.encode())

    def do_GET(self):
        self.reply(405, b"RFC 3161 time-stamp service: POST application/timestamp-query\n", headers=[("Allow", "POST")])

    def do_POST(self):
        try:
            length = int(self.headers.get("Content-Length", ""))
        except ValueError:
            length = -1
        if length < 0 or length > MAX_QUERY:
            self.close_connection = True
            return self.reply(400, b"missing or too big Content-Length\n", note="bad length")
        query = self.rfile.read(length)  # read the body before any answer, also before a 401
        if not self.authorized():
            return self.reply(401, b"authentication required\n", note="no/wrong credentials",
                              headers=[("WWW-Authenticate", 'Basic realm="stub TSA"')])
        if self.headers.get("Content-Type", "").split(";")[0].strip().lower() != "application/timestamp-query":
            return self.reply(400, b"Content-Type must be application/timestamp-query\n", note="bad content type")
        with tempfile.TemporaryDirectory(prefix="tsq-") as tmp:
            qfile, rfile = os.path.join(tmp, "q.tsq"), os.path.join(tmp, "r.tsr")
            with open(qfile, "wb") as f:
                f.write(query)
            if openssl("ts", "-query", "-in", qfile).returncode != 0:
                return self.reply(400, b"not a DER TimeStampReq\n", note="unparsable query")
            cmd = ["ts", "-reply", "-config", ARGS.config, "-queryfile", qfile, "-signer", ARGS.cert,
                   "-inkey", ARGS.key, "-out", rfile] + (["-chain", ARGS.chain] if ARGS.chain else [])
            with SERIAL_LOCK:  # openssl increments the serial file: one at a time
                res = openssl(*cmd)
            if res.returncode != 0 or not os.path.exists(rfile):
                return self.reply(500, b"openssl ts -reply failed\n", note=res.stderr.decode(errors="replace").strip()[:200])
            with open(rfile, "rb") as f:
                resp = f.read()
        self.reply(200, resp, "application/timestamp-reply", note=der_status(resp))


def setup(a):
    a.dir = os.path.abspath(a.dir or tempfile.mkdtemp(prefix="stub-tsa-"))
    os.makedirs(a.dir, exist_ok=True)
    a.config = os.path.join(a.dir, "tsa.cnf")
    with open(a.config, "w") as f:
        f.write(TS_CONFIG.format(dir=a.dir))
    serial = os.path.join(a.dir, "tsaserial")
    if not os.path.exists(serial):
        with open(serial, "w") as f:
            f.write("01\n")
    if not (a.key and a.cert):
        a.key, a.cert = os.path.join(a.dir, "tsa.key"), os.path.join(a.dir, "tsa.crt")
        if not (os.path.exists(a.key) and os.path.exists(a.cert)):
            res = openssl("req", "-x509", "-config", a.config, "-extensions", "tsa_cert_ext", "-newkey", "rsa:2048",
                          "-nodes", "-sha256", "-days", "3650", "-keyout", a.key, "-out", a.cert)
            if res.returncode != 0:
                sys.exit("cannot create the TSA certificate:\n" + res.stderr.decode(errors="replace"))


if __name__ == "__main__":
    p = argparse.ArgumentParser(description="Stub RFC 3161 time-stamp server (signs with openssl ts -reply)")
    p.add_argument("--port", type=int, default=3180, help="TCP port (default 3180)")
    p.add_argument("--host", default="127.0.0.1", help="address to listen on (default 127.0.0.1)")
    p.add_argument("--user", help="require HTTP basic authentication with this user name")
    p.add_argument("--password", help="password for --user")
    p.add_argument("--dir", help="working folder for key, certificate, config, serial (default: new temp dir)")
    p.add_argument("--key", help="TSA private key (PEM, unencrypted); generated if not given with --cert")
    p.add_argument("--cert", help="TSA certificate (PEM) with extendedKeyUsage timeStamping")
    p.add_argument("--chain", help="optional PEM file of CA certificates to put into the replies")
    ARGS = p.parse_args()
    if bool(ARGS.user) != (ARGS.password is not None):
        p.error("--user and --password go together")
    setup(ARGS)
    SERIAL_LOCK = threading.Lock()
    httpd = ThreadingHTTPServer((ARGS.host, ARGS.port), Handler)
    print("stub TSA on http://%s:%d/  cert %s  dir %s%s" % (ARGS.host, ARGS.port, ARGS.cert, ARGS.dir,
          "  (basic auth user %s)" % ARGS.user if ARGS.user else ""), flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
