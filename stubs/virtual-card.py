#!/usr/bin/env python3
"""Virtual smart card: stands in for the citizen's eID card inserted in a card reader.

It connects to the virtual reader "Virtual PCD" of Debian's vsmartcard-vpcd driver,
loaded in pcscd (vpcd listens on 127.0.0.1:35963, see /etc/reader.conf.d/vpcd), and
answers the ISO 7816-4 commands the program sends to recognise the card:
SELECT (MF 3F00, by FID with P1=00/02, by AID with P1=04) and READ BINARY, from
a small file system:

    MF 3F00
      EF.DIR 2F00 (SFI 1E): 61 11 4F 0F <eID AID> (19 bytes)
      DF of the eID application (AID E8 28 BD 08 0F A0 00 00 01 67 45 53 49 47 4E)

Running it = inserting the card; stopping it (Ctrl+C, kill) = removing the card.
Standard library only.

    pcscd                                   # with vsmartcard-vpcd installed
    python3 stubs/virtual-card.py [--host 127.0.0.1] [--port 35963] [--verbose] &
    opensc-tool -l                          # "Virtual PCD 00 00" ... Yes (card present)
    opensc-tool -r 'Virtual PCD 00 00' -s 00A4000C023F00 -s 00A4020C022F00 -s 00B0000000

vpcd protocol (vsmartcard, VirtualSmartcard.py): each message is a 2-byte big-endian
length and the payload; a 1-byte payload is a control request (00 power off,
01 power on, 02 reset, 04 get ATR: answered with the ATR); a longer one is a command
APDU, answered with the response data + SW1 SW2.
"""
import argparse
import socket
import struct
import sys
import time

# T=1 ATR: TS=3B, T0=80 (TD1, no historical bytes), TD1=80 (TD2, T=0), TD2=01 (T=1), TCK=01
ATR = bytes.fromhex("3B80800101")

EID_AID = bytes.fromhex("E828BD080FA000000167455349474E")
EF_DIR_DATA = bytes([0x61, 2 + len(EID_AID), 0x4F, len(EID_AID)]) + EID_AID

SW_OK = b"\x90\x00"
SW_END_OF_FILE = b"\x62\x82"      # fewer bytes than Le before the end of the file
SW_WRONG_LENGTH = b"\x67\x00"
SW_NO_CURRENT_EF = b"\x69\x86"
SW_FILE_NOT_FOUND = b"\x6A\x82"
SW_WRONG_P1P2 = b"\x6A\x86"
SW_OFFSET_OUTSIDE = b"\x6B\x00"
SW_INS_NOT_SUPPORTED = b"\x6D\x00"
SW_CLA_NOT_SUPPORTED = b"\x6E\x00"


def tlv(tag, value):
    return bytes([tag, len(value)]) + value


class File:
    def __init__(self, fid, name=None, data=None, sfi=None, children=()):
        self.fid, self.name, self.data, self.sfi = fid, name, data, sfi
        self.children = list(children)
        self.parent = None
        for c in self.children:
            c.parent = self

    def is_df(self):
        return self.data is None

    def fcp(self):
        """File control parameters (ISO 7816-4 tag 62)."""
        if self.is_df():
            body = tlv(0x82, b"\x38")
        else:
            body = tlv(0x80, struct.pack(">H", len(self.data))) + tlv(0x82, b"\x01")
        if self.fid is not None:
            body += tlv(0x83, struct.pack(">H", self.fid))
        if self.name:
            body += tlv(0x84, self.name)
        if self.sfi is not None:
            body += tlv(0x88, bytes([self.sfi << 3]))
        return body + tlv(0x8A, b"\x05")  # operational state, activated


class Card:
    def __init__(self):
        self.ef_dir = File(0x2F00, data=EF_DIR_DATA, sfi=0x1E)
        self.eid_df = File(None, name=EID_AID)
        self.mf = File(0x3F00, children=[self.ef_dir, self.eid_df])
        self.reset()

    def reset(self):
        self.current_df = self.mf
        self.current_ef = None

    def process(self, apdu):
        if len(apdu) < 4:
            return SW_WRONG_LENGTH
        cla, ins, p1, p2 = apdu[:4]
        body = apdu[4:]
        data, le = b"", None
        if len(body) == 1:                       # case 2: Le only
            le = body[0] or 256
        elif len(body) > 1:                      # case 3 / 4 (short APDUs only)
            lc = body[0]
            if lc == 0 or len(body) not in (1 + lc, 2 + lc):
                return SW_WRONG_LENGTH
            data = body[1:1 + lc]
            if len(body) == 2 + lc:
                le = body[-1] or 256
        if cla & 0xFC != 0x00:                   # no secure messaging, no chaining
            return SW_CLA_NOT_SUPPORTED
        if ins == 0xA4:
            return self.select(p1, p2, data)
        if ins == 0xB0:
            return self.read_binary(p1, p2, le)
        return SW_INS_NOT_SUPPORTED

    def select(self, p1, p2, data):
        found = None
        if p1 == 0x00:                           # MF, DF or EF by file identifier
            if not data or data == b"\x3F\x00":
                found = self.mf
            else:                                # children of the current DF, then of its parent
                found = self.child_by_fid(self.current_df, data)
                if found is None and self.current_df.parent is not None:
                    found = self.child_by_fid(self.current_df.parent, data)
        elif p1 == 0x02:                         # EF under the current DF
            found = self.child_by_fid(self.current_df, data)
            if found is not None and found.is_df():
                found = None
        elif p1 == 0x04:                         # DF by name (AID)
            if data == self.mf.name:
                found = self.mf
            for f in self.mf.children:
                if f.is_df() and f.name == data:
                    found = f
        else:
            return SW_WRONG_P1P2
        if found is None:
            return SW_FILE_NOT_FOUND
        if found.is_df():
            self.current_df, self.current_ef = found, None
        else:
            self.current_ef = found
        answer = p2 & 0x0C
        if answer == 0x0C:                       # no response data
            return SW_OK
        if answer == 0x04:                       # FCP template
            return tlv(0x62, found.fcp()) + SW_OK
        if answer == 0x00:                       # FCI template
            return tlv(0x6F, found.fcp()) + SW_OK
        return SW_WRONG_P1P2                      # FMD not kept

    @staticmethod
    def child_by_fid(df, data):
        if len(data) != 2:
            return None
        fid = struct.unpack(">H", data)[0]
        for f in df.children:
            if f.fid == fid:
                return f
        return None

    def read_binary(self, p1, p2, le):
        if p1 & 0x80:                            # short EF identifier in P1, offset in P2
            sfi, offset = p1 & 0x1F, p2
            ef = next((f for f in self.current_df.children if f.sfi == sfi), None)
            if ef is None:
                return SW_FILE_NOT_FOUND
            self.current_ef = ef
        else:
            offset = (p1 << 8) | p2
            ef = self.current_ef
            if ef is None:
                return SW_NO_CURRENT_EF
        if le is None:
            le = 256
        if offset >= len(ef.data):
            return SW_OFFSET_OUTSIDE
        chunk = ef.data[offset:offset + le]
        return chunk + (SW_OK if len(chunk) == le else SW_END_OF_FILE)


def recv_exact(sock, n):
    buf = b""
    while len(buf) < n:
        part = sock.recv(n - len(buf))
        if not part:
            raise ConnectionError("vpcd closed the connection")
        buf += part
    return buf


def serve(sock, card, verbose):
    while True:
        size = struct.unpack(">H", recv_exact(sock, 2))[0]
        msg = recv_exact(sock, size) if size else b""
        if size == 1:
            ctrl = msg[0]
            if ctrl in (0x00, 0x01, 0x02):       # power off / power on / reset
                card.reset()
                if verbose:
                    print("ctrl %02X" % ctrl, file=sys.stderr, flush=True)
            elif ctrl == 0x04:                   # get ATR
                sock.sendall(struct.pack(">H", len(ATR)) + ATR)
            continue
        if not msg:
            continue
        answer = card.process(msg)
        if verbose:
            print("> %s\n< %s" % (msg.hex().upper(), answer.hex().upper()), file=sys.stderr, flush=True)
        sock.sendall(struct.pack(">H", len(answer)) + answer)


def main():
    ap = argparse.ArgumentParser(description="Virtual eID card for vsmartcard-vpcd")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=35963)
    ap.add_argument("--verbose", action="store_true", help="print APDUs on stderr")
    args = ap.parse_args()
    waiting = False
    try:
        while True:                              # wait for pcscd/vpcd, reconnect if it restarts
            try:
                sock = socket.create_connection((args.host, args.port))
            except OSError:
                if not waiting:
                    print("waiting for vpcd at %s:%d ..." % (args.host, args.port), file=sys.stderr, flush=True)
                    waiting = True
                time.sleep(0.5)
                continue
            waiting = False
            print("card inserted (connected to vpcd at %s:%d)" % (args.host, args.port), file=sys.stderr, flush=True)
            try:
                serve(sock, Card(), args.verbose)
            except OSError as e:
                print("vpcd connection lost: %s" % e, file=sys.stderr, flush=True)
            finally:
                sock.close()
            time.sleep(0.5)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
