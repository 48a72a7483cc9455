#!/usr/bin/env python3
"""Writes the blank placeholder art: one flat-colour, palette PNG per line of tools/placeholders.txt.

Each line is "path width height" with the path under src/main/resources (e.g. res/menu/m0.png).
Every image of one folder gets the same colour, so a screen shows where each folder's art is drawn.
The PNGs use a palette (PLTE chunk), which GameResources.createColoredImage recolours.
Run from the project root: python3 tools/placeholders.py
"""
import os, struct, zlib, hashlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(width, height, rgb):
    raw = b''.join(b'\0' + b'\0' * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb))
            + chunk(b'IDAT', zlib.compress(raw))
            + chunk(b'IEND', b''))


def colour(folder):
    d = hashlib.md5(folder.encode()).digest()
    return [64 + d[0] % 160, 64 + d[1] % 160, 64 + d[2] % 160]


def main():
    sizes = {}
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'placeholders.txt')) as f:
        for line in f:
            parts = line.split()
            if len(parts) != 3 or line.startswith('#'):
                continue
            path, w, h = parts[0], int(parts[1]), int(parts[2])
            old = sizes.get(path, (1, 1))
            sizes[path] = (max(old[0], w), max(old[1], h))
    for path, (w, h) in sorted(sizes.items()):
        out = os.path.join(ROOT, path)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, 'wb') as f:
            f.write(png(w, h, colour(os.path.dirname(path))))


if __name__ == '__main__':
    main()
