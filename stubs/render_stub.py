#!/usr/bin/env python3
"""Stand-in for the renderer of graphics exports (a headless browser), for machines without one.

Reads the HTML page the backend wrote for an export (title, h1-h3, p, li; <section>s for slides)
and lays its text out on pages of the given size: a PDF (a new page per section, Helvetica, the
title in the document info) or one PNG image (each character drawn as a block, the title in a tEXt chunk).

Usage: python3 stubs/render_stub.py CONTENT.html OUTPUT PDF|PNG WIDTH HEIGHT
"""
import struct
import sys
import zlib
from html.parser import HTMLParser

SIZES = {"h1": 20, "h2": 15, "h3": 12, "p": 10, "li": 10}
MARGIN = 40


class Page(HTMLParser):
    """Collects (tag, text) blocks; ("section", "") marks the start of a section."""

    def __init__(self):
        super().__init__()
        self.title, self.blocks, self.tag, self.text = "", [], None, []

    def handle_starttag(self, tag, attrs):
        if tag == "section":
            self.blocks.append(("section", ""))
        elif tag in SIZES or tag == "title":
            self.tag, self.text = tag, []

    def handle_endtag(self, tag):
        if tag == self.tag:
            text = " ".join("".join(self.text).split())
            if tag == "title":
                self.title = text
            elif text:
                self.blocks.append((tag, ("- " if tag == "li" else "") + text))
            self.tag = None

    def handle_data(self, data):
        if self.tag:
            self.text.append(data)


def wrap(text, size, width):
    per_line = max(1, int((width - 2 * MARGIN) / (size * 0.5)))
    lines, line = [], ""
    for w in text.split(" "):
        while len(w) > per_line:
            if line:
                lines.append(line)
                line = ""
            lines.append(w[:per_line])
            w = w[per_line:]
        if line and len(line) + 1 + len(w) > per_line:
            lines.append(line)
            line = w
        else:
            line = (line + " " + w) if line else w
    return lines + ([line] if line else [])


def layout(blocks, width, height):
    """Pages of (x, y from top, size, bold, text) lines."""
    pages, y, first_section = [[]], MARGIN, True
    for tag, text in blocks:
        if tag == "section":
            if not first_section and pages[-1]:
                pages.append([])
                y = MARGIN
            first_section = False
            continue
        size = SIZES[tag]
        for line in wrap(text, size, width):
            if y + size * 1.4 > height - MARGIN and pages[-1]:
                pages.append([])
                y = MARGIN
            y += size * 1.4
            pages[-1].append((MARGIN, y, size, tag.startswith("h"), line))
        y += size * 0.4
    return pages


def pdf_string(s):
    b = s.encode("latin-1", "replace")
    return "(" + b.decode("latin-1").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")"


def write_pdf(path, title, pages, width, height):
    objects = ["<< /Type /Catalog /Pages 2 0 R >>", None,
               "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
               "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>",
               "<< /Title %s /Producer (render_stub) >>" % pdf_string(title)]
    kids = []
    for lines in pages:
        ops = ["BT /%s %d Tf 1 0 0 1 %.1f %.1f Tm %s Tj ET" % ("F2" if bold else "F1", size, x, height - y, pdf_string(text))
               for x, y, size, bold, text in lines]
        stream = "\n".join(ops).encode("latin-1")
        objects.append("<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream.decode("latin-1")))
        objects.append("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Contents %d 0 R "
                       "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> >>" % (width, height, len(objects)))
        kids.append("%d 0 R" % len(objects))
    objects[1] = "<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join(kids), len(kids))
    out, offsets = bytearray(b"%PDF-1.4\n"), []
    for i, obj in enumerate(objects, 1):
        offsets.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (i, obj)).encode("latin-1")
    xref = len(out)
    out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)).encode()
    out += "".join("%010d 00000 n \n" % o for o in offsets).encode()
    out += ("trailer\n<< /Size %d /Root 1 0 R /Info 5 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)).encode()
    with open(path, "wb") as f:
        f.write(out)


def write_png(path, title, pages, width, height):
    pixels = [bytearray(b"\xff" * (width * 3)) for _ in range(height)]
    y0 = 0
    for lines in pages:
        for x, y, size, bold, text in lines:
            shade = b"\x20\x20\x20" if bold else b"\x60\x60\x60"
            cw, top = int(size * 0.5), int(y0 + y - size)
            for i, ch in enumerate(text):
                if ch == " ":
                    continue
                for row in range(max(top, 0), min(top + int(size * 0.8), height)):
                    left, right = x + i * cw, min(x + i * cw + cw - 1, width)
                    if left < right:
                        pixels[row][left * 3:right * 3] = shade * (right - left)
        y0 += int(max([y for _, y, _, _, _ in lines] or [0]) + MARGIN)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    raw = b"".join(b"\x00" + bytes(row) for row in pixels)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
                + chunk(b"tEXt", b"Title\x00" + title.encode("latin-1", "replace"))
                + chunk(b"IDAT", zlib.compress(raw, 6)) + chunk(b"IEND", b""))


def main(argv):
    if len(argv) != 6 or argv[3] not in ("PDF", "PNG"):
        sys.exit("usage: render_stub.py CONTENT.html OUTPUT PDF|PNG WIDTH HEIGHT")
    width, height = int(argv[4]), int(argv[5])
    page = Page()
    with open(argv[1], encoding="utf-8") as f:
        page.feed(f.read())
    pages = layout(page.blocks, width, height)
    (write_pdf if argv[3] == "PDF" else write_png)(argv[2], page.title, pages, width, height)
    print("rendered %s: %d page(s), %d block(s)" % (argv[3], len(pages), len(page.blocks)))


if __name__ == "__main__":
    main(sys.argv)
