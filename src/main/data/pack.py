#!/usr/bin/env python3
"""Packs the game's data sources (this folder) into the asset files the game reads.

    python3 src/main/data/pack.py OUT_DIR          writes OUT_DIR/<asset>.dat
    python3 src/main/data/pack.py OUT_DIR --table  also writes the checksum table into GameScreen

Every asset is a pack in the format PackedResources reads: int32 0, int32 payload size, int32 n,
n names (int32 length + bytes), n int32 offsets, n int32 sizes, n flag bytes, then the payload, in
which each entry is int32 length + data (all big-endian). The output is the same on every machine.

Sources:
- xls/*.txt: the text tables; packed into xls.dat under their file names, as they are except that
  lines starting with "#" (comments) are left out and so is the newline that ends the file (the
  game reads rows up to the last byte, and an empty last row would fail the boot). A CR anywhere
  is refused.
- map/<name>.txt: a map as text; packed into map.dat as <name>.mab (the format TileMap.loadFromBytes
  reads). First line "LAYERS WIDTH HEIGHT"; then, for each layer from the top one down, a line
  "layer N" and HEIGHT rows of WIDTH cells separated by blanks. A cell is "." (empty) or entries
  joined by "," where an entry is TYPE or TYPE:STANCE (int16 value, stance byte, default 0) or -1
  (no value). The first entry is the tile type (a chips.txt kind), the others are its orders.
  Lines starting with "#" are comments.
- bank/<asset>.txt: a sprite bank (the format SpriteBank documents), one directive a line:
    tables IMG SEB SND          names of the image list, frame table and sound list entries
                                (default img.inf seb.inf snd.inf; "-" leaves one out)
    image NAME W H COLOR [SHAPE]  a PNG placeholder: one solid shape (rect, oval, diamond or
                                frame) of COLOR (RRGGBB or AARRGGBB) on a clear W x H picture
    sprite S F C0 C1 ... C7     a frame-table row (sprite S, frame F; C1 is the image index);
                                S and F may be ranges A-B, which give one row for each pair
    digits S IMG W H X Y        sprite S as a digit font: frames 0-11 ("0"-"9", ":" and ";",
                                what the game draws as character - '0'), each a bar of image IMG
                                W wide and 1 + f * (H - 1) / 11 high, standing on the line Y + H
    sound NAME HZ MS            a WAV entry: a plain tone of HZ for MS milliseconds
  "#" starts a comment.
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def pack(entries):
    """entries: list of (name, bytes) -> the bytes of a PackedResources pack."""
    payload = b""
    offsets = []
    for _, data in entries:
        offsets.append(len(payload))
        payload += struct.pack(">i", len(data)) + data
    out = struct.pack(">iii", 0, len(payload), len(entries))
    for name, _ in entries:
        raw = name.encode("utf-8")
        out += struct.pack(">i", len(raw)) + raw
    out += b"".join(struct.pack(">i", o) for o in offsets)
    out += b"".join(struct.pack(">i", len(d)) for _, d in entries)
    out += bytes(len(entries))
    return out + payload


def png(w, h, color, shape):
    """A w x h RGBA PNG with one shape of color; stored (uncompressed) deflate blocks keep the
    bytes the same whatever zlib the machine has."""
    argb = int(color, 16) | (0 if len(color) > 6 else 0xFF000000)
    pixel = bytes([(argb >> 16) & 255, (argb >> 8) & 255, argb & 255, argb >> 24])
    clear = bytes(4)
    rows = b""
    for y in range(h):
        rows += b"\0"
        for x in range(w):
            if shape == "diamond":
                dx, dy = abs((x + 0.5) / w - 0.5), abs((y + 0.5) / h - 0.5)
                inside = dx + dy <= 0.5
            elif shape == "oval":
                dx, dy = (x + 0.5) / w - 0.5, (y + 0.5) / h - 0.5
                inside = dx * dx + dy * dy <= 0.25
            elif shape == "frame":
                inside = x in (0, w - 1) or y in (0, h - 1)
            else:
                inside = True
            rows += pixel if inside else clear
    raw = b"\x78\x01"
    for i in range(0, max(len(rows), 1), 65535):
        block = rows[i:i + 65535]
        last = 1 if i + 65535 >= len(rows) else 0
        raw += struct.pack("<BHH", last, len(block), len(block) ^ 0xFFFF) + block
    raw += struct.pack(">I", zlib.adler32(rows))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


def wav(hz, ms, rate=8000):
    """16-bit mono PCM with a 44-byte header: a square tone, the same bytes everywhere."""
    n = rate * ms // 1000
    half = max(1, rate // (2 * hz))
    samples = b"".join(struct.pack("<h", 6000 if (i // half) % 2 == 0 else -6000) for i in range(n))
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
            + b"data" + struct.pack("<I", len(samples)) + samples)


def directives(path):
    for line in open(path, encoding="utf-8"):
        line = line.split("#", 1)[0].split()
        if line:
            yield line


def span(text):
    first, _, last = text.partition("-")
    return range(int(first), int(last or first) + 1)


def table(path):
    data = open(path, "rb").read()
    if b"\r" in data:
        raise ValueError("%s: CR in a table" % path)
    lines = [l for l in data.split(b"\n") if not l.startswith(b"#")]
    return b"\n".join(lines).rstrip(b"\n")


def bank(path):
    tables = ["img.inf", "seb.inf", "snd.inf"]
    images, rows, sounds, entries = [], [], [], []
    for d in directives(path):
        if d[0] == "tables":
            tables = d[1:4]
        elif d[0] == "image":
            images.append(d[1])
            entries.append((d[1], png(int(d[2]), int(d[3]), d[4], d[5] if len(d) > 5 else "rect")))
        elif d[0] == "sprite":
            for s in span(d[1]):
                for f in span(d[2]):
                    rows.append(",".join([str(s), str(f)] + d[3:]))
        elif d[0] == "digits":
            s, img, w, h, x, y = (int(v) for v in d[1:7])
            for f in range(12):
                bar = 1 + f * (h - 1) // 11
                rows.append("%d,%d,0,%d,0,0,%d,%d,%d,%d" % (s, f, img, w, bar, x, y + h - bar))
        elif d[0] == "sound":
            sounds.append(d[1])
            entries.append((d[1], wav(int(d[2]), int(d[3]))))
        else:
            raise ValueError("%s: unknown directive %s" % (path, d[0]))
    for name, lines in zip(tables, (images, rows, sounds)):
        if name != "-" and lines:
            entries.append((name, "\n".join(lines).encode("utf-8")))
    return pack(entries)


def mab(path):
    lines = [l.split() for l in open(path, encoding="utf-8") if l.strip() and not l.startswith("#")]
    count, width, height = (int(v) for v in lines[0])
    out = struct.pack(">bbb", count, width, height)
    i = 1
    for _ in range(count):
        assert lines[i][0] == "layer", path
        for row in lines[i + 1:i + 1 + height]:
            assert len(row) == width, (path, row)
            for cell in row:
                items = [] if cell == "." else cell.split(",")
                out += struct.pack(">b", len(items))
                for item in items:
                    value, _, stance = item.partition(":")
                    out += struct.pack(">h", int(value))
                    if int(value) != -1:
                        out += struct.pack(">b", int(stance or 0))
        i += 1 + height
    return out


def build():
    assets = {}
    xls = os.path.join(HERE, "xls")
    assets["xls.dat"] = pack([(n, table(os.path.join(xls, n))) for n in sorted(os.listdir(xls))])
    maps = os.path.join(HERE, "map")
    assets["map.dat"] = pack([(n[:-4] + ".mab", mab(os.path.join(maps, n)))
                              for n in sorted(os.listdir(maps))])
    banks = os.path.join(HERE, "bank")
    for n in sorted(os.listdir(banks)):
        assets[n[:-4] + ".dat"] = bank(os.path.join(banks, n))
    return assets


def main():
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    assets = build()
    for name, data in assets.items():
        with open(os.path.join(out, name), "wb") as f:
            f.write(data)
    if "--table" in sys.argv:
        # pairs of (checksum of the name the game asks for, checksum of the data), as
        # AssetLoader.setChecksums takes them, written over the table in GameScreen.getInstance
        values = ["%dL" % zlib.crc32(x) for n, d in sorted(assets.items()) for x in (n.encode(), d)]
        rows = [", ".join(values[i:i + 6]) for i in range(0, len(values), 6)]
        table = "long[] checksums = {" + ",\n                    ".join(rows) + "};"
        java = os.path.join(HERE, "..", "java", "app", "game", "GameScreen.java")
        text = open(java, encoding="utf-8").read()
        start = text.index("long[] checksums = {")
        with open(java, "w", encoding="utf-8") as f:
            f.write(text[:start] + table + text[text.index("};", start) + 2:])


if __name__ == "__main__":
    main()
