#!/usr/bin/env python3
"""Writes the game's packs (src/main/resources/0.pak, 1.pak, 2.pak) from the tables below.

A pack: an int count, then a UTF name and an int length an entry (Java DataOutput), then the
entries' bytes in the same order. A sheet NAME is NAME.png, its frames side by side, and NAME.dat:
count, frame width, height, anchor x, y, then 12 hit box bytes a frame (body x1 y1 x2 y2, attack
x1 y1 x2 y2, body and attack x pairs facing left). The art is blank placeholders.
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, opaque=False):
    """A blank placeholder: clear, or black where it is a backdrop."""
    raw = b''.join(b'\x00' + (b'\x00\x00\x00\xff' if opaque else b'\x00\x00\x00\x00') * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def sheet(entries, name, w, h, ax, ay, boxes, opaque=False):
    """boxes: one 12-tuple a frame."""
    entries[name + '.png'] = png(w * len(boxes), h, opaque)
    entries[name + '.dat'] = bytes([len(boxes), w, h, ax & 255, ay & 255]) + b''.join(
        bytes(v & 255 for v in b) for b in boxes)


def pack(path, entries):
    head = struct.pack('>i', len(entries))
    for name, data in entries.items():
        n = name.encode()
        head += struct.pack('>H', len(n)) + n + struct.pack('>i', len(data))
    with open(os.path.join(OUT, path), 'wb') as f:
        f.write(head + b''.join(entries.values()))


NONE = (0,) * 12
BODY = (6, 4, 18, 40, 0, 0, 0, 0, 6, 18, 0, 0)        # a standing character, 24 x 40
STRIKE = (6, 4, 18, 40, 16, 12, 36, 24, 6, 18, -12, 8)  # the same, with a strike in front
SMALL = (0, 0, 8, 8, 0, 0, 8, 8, 0, 8, 0, 8)            # a bullet or a shot, 8 x 8
FLYER = (2, 2, 22, 22, 0, 0, 0, 0, 2, 22, 0, 0)         # a shooting stage enemy, 24 x 24


def frames_of(starts, strikes):
    """starts: first frame of animations 0..14 and the end; strikes: frames that hit."""
    return [STRIKE if f in strikes else BODY for f in range(starts[-1])]


# Character values (charData.dat, types 1-17): first frame of animations 0-14 and the end, frames
# to add facing left, coins, reach of a strike, ticks between shots, first and end frame of its shot.
PLAYER = [0, 2, 6, 9, 12, 16, 17, 19, 23, 26, 28, 31, 33, 37, 37, 39]
ENEMY = [0, 2, 6, 9, 9, 9, 9, 9, 11, 11, 13, 16, 16, 16, 16, 16]
EFFECT = [0, 4] + [4] * 14
CHARS = [
    PLAYER + [0, 0, 0, 0, 0, 0, 0, 0],        # 1 the player
    ENEMY + [0, 1, 20, 0, 0, 2, 0, 0],        # 2 enemyA, strikes
    ENEMY + [0, 2, 24, 0, 0, 2, 0, 0],        # 3 enemyA, stronger
    ENEMY + [0, 2, 20, 50, 0, 2, 0, 0],       # 4 enemyB, fires
    ENEMY + [0, 3, 20, 35, 0, 2, 0, 0],       # 5 enemyB, fires more
    ENEMY + [0, 2, 22, 0, 0, 2, 0, 0],        # 6 enemyC
    ENEMY + [0, 2, 22, 0, 0, 2, 0, 0],        # 7 enemyC
    ENEMY + [0, 3, 22, 60, 0, 2, 0, 0],       # 8 enemyC, fires
    ENEMY + [0, 3, 26, 0, 0, 2, 0, 0],        # 9 enemyD
    ENEMY + [0, 3, 26, 45, 0, 2, 0, 0],       # 10 enemyD, fires
    ENEMY + [0, 4, 26, 30, 0, 2, 0, 0],       # 11 enemyD, fires more
    ENEMY + [0, 5, 30, 40, 0, 2, 0, 0],       # 12 enemyE, the strongest
    EFFECT + [0] * 8,                         # 13 bigdragon
    EFFECT + [0] * 8,                         # 14 bomb, the magic's blasts
    EFFECT + [0] * 8,                         # 15 blood, a hit
    EFFECT + [0] * 8,                         # 16 finish, a strong hit
    EFFECT + [0] * 8,                         # 17 finish, a drone
]
# charDataShot.dat, types 19-36: first frame, end frame, frames across the depth.
SHOT_CHARS = [[0, 1, 0], [0, 1, 0], [0, 2, 0], [0, 2, 0], [0, 1, 1], [0, 4, 0], [0, 4, 0], [0, 4, 0],
              [0, 4, 0], [0, 4, 0], [0, 6, 0], [0, 4, 0], [0, 2, 0], [0, 2, 0], [0, 2, 0], [0, 2, 0],
              [0, 2, 0], [0, 6, 0]]

# config.dat: stages, score to open the last stage / 5000, coins to open the extra entries / 100,
# 16 unused, story lines a stage and part, their portraits, backdrops and skies.
STAGES = 4
LINES = [[2, 1]] * STAGES
PORTRAITS = [[[0, 0], [1]]] * STAGES
CONFIG = ([STAGES, 8, 5, 10] + [0] * 16 + sum(LINES, []) + sum(sum(PORTRAITS, []), [])
          + [0, 1, 0, 1] + [0, 1, 0, 1])

# act<N>.dat: waves of 6 rows {type 2-12, energy / 10, damage, speed, weight, score, x, y / 2}.
# shot<N>.dat: waves of 6 rows {type - 23 (1-5), energy / 10, damage, speed, weight, score}.
def waves(width, *rows):
    out = [len(rows)]
    for wave in rows:
        wave = wave + [[0] * width] * (6 - len(wave))
        out += sum(wave, [])
    return out

ACTS = [
    waves(8, [[2, 2, 3, 1, 0, 2, 0, 20], [2, 2, 3, 1, 0, 2, 40, 45]],
          [[4, 2, 3, 1, 0, 3, 0, 30], [3, 3, 4, 1, 0, 3, 30, 10]],
          [[6, 3, 4, 2, 0, 4, 0, 25], [8, 3, 4, 1, 0, 4, 30, 50], [2, 2, 3, 1, 0, 2, 60, 5]]),
    waves(8, [[3, 3, 4, 1, 0, 3, 0, 20], [5, 3, 4, 1, 0, 3, 40, 45]],
          [[7, 3, 4, 2, 0, 4, 0, 30], [9, 4, 5, 1, 0, 4, 30, 10]],
          [[10, 4, 5, 2, 0, 5, 0, 25], [12, 6, 6, 1, 0, 8, 30, 40]]),
    waves(8, [[6, 3, 4, 2, 0, 4, 0, 20], [8, 3, 5, 1, 0, 4, 40, 45]],
          [[9, 4, 5, 2, 0, 5, 0, 30], [10, 4, 5, 1, 0, 5, 30, 10]],
          [[11, 5, 6, 2, 0, 6, 0, 25], [12, 6, 6, 1, 0, 8, 30, 40]]),
    waves(8, [[9, 4, 5, 2, 0, 5, 0, 20], [11, 4, 5, 1, 0, 5, 40, 45]],
          [[12, 6, 6, 2, 0, 8, 0, 30], [10, 5, 6, 1, 0, 6, 30, 10]],
          [[12, 8, 7, 2, 0, 10, 0, 25], [12, 8, 7, 1, 0, 10, 30, 40]]),
]

SHOTS = [
    waves(6, [[1, 2, 5, 2, 8, 2], [2, 2, 5, 3, 6, 2]], [[3, 2, 5, 2, 6, 3], [4, 2, 5, 2, 6, 3], [5, 2, 5, 2, 6, 3]]),
    waves(6, [[2, 2, 6, 3, 8, 2], [3, 3, 6, 2, 6, 3]], [[4, 3, 6, 2, 6, 3], [5, 3, 6, 2, 8, 3], [1, 2, 6, 3, 8, 2]]),
    waves(6, [[4, 3, 7, 2, 8, 3], [5, 3, 7, 2, 8, 3]], [[1, 3, 7, 3, 8, 3], [2, 3, 7, 3, 8, 3], [3, 3, 7, 2, 8, 3]]),
    waves(6, [[5, 4, 8, 2, 8, 4], [3, 4, 8, 3, 8, 4]], [[4, 4, 8, 2, 8, 4], [5, 4, 8, 3, 8, 4], [2, 4, 8, 3, 8, 4]]),
]


def sin_table():
    """128 sines (x 256) over half a turn, then 32 tangents (x 16384) for angles of 256 a turn."""
    out = b''
    for i in range(128):
        out += struct.pack('>h', round(256 * math.sin(i * math.pi / 128)))
    for i in range(32):
        out += struct.pack('>h', round(16384 * math.tan((i + 0.5) * math.pi / 128)))
    return out


def main():
    p0 = {
        'config.dat': bytes(CONFIG),
        'mapData.dat': bytes([0] + [0, 0] * (STAGES + 2)),
        'sintab.data': sin_table(),
        'charData.dat': bytes([0] + sum(CHARS, [])),
        'charDataShot.dat': bytes([0] + sum(SHOT_CHARS, [])),
        'lvTbl.dat': bytes([1, 2, 4, 6, 10, 15, 20, 30, 40, 60]),
        'logo.png': png(100, 40), 'title.png': png(120, 50), 'magic.png': png(8, 8),
        'way.png': png(16, 16), 'healthbar.png': png(43, 9),
    }
    for n in range(STAGES):
        p0['act%d.dat' % n] = bytes(ACTS[n])
    sheet(p0, 'arrow', 8, 6, 0, 0, [NONE] * 2)
    sheet(p0, 'softlabel', 30, 12, 0, 0, [NONE] * 2)
    sheet(p0, 'dots', 7, 6, 0, 0, [NONE] * 4)
    sheet(p0, 'portrait', 48, 48, 0, 0, [NONE] * 3)
    sheet(p0, 'pchar', 24, 40, 12, 40, frames_of(PLAYER, {7, 10, 14, 17, 18, 23, 24, 25}))
    sheet(p0, 'bomb', 24, 24, 12, 24, [NONE] * 4)
    sheet(p0, 'blood', 16, 16, 8, 8, [NONE] * 4)
    sheet(p0, 'finish', 16, 16, 8, 8, [NONE, (0, 0, 16, 16, 0, 0, 24, 16, 0, 16, -8, 16)] * 2)
    sheet(p0, 'bullet', 8, 8, 4, 4, [SMALL] * 2)
    for n in range(2):
        sheet(p0, 'bg%d' % n, 64, 64, 0, 0, [NONE] * 3, True)
    pack('0.pak', p0)

    p1 = {}
    for name in ['enemyA', 'enemyB', 'enemyC', 'enemyD', 'enemyE']:
        sheet(p1, name, 24, 40, 12, 40, frames_of(ENEMY, {7}))
    pack('1.pak', p1)

    p2 = {}
    for n in range(STAGES):
        p2['shot%d.dat' % n] = bytes(SHOTS[n])
    for n in range(2):
        sheet(p2, 'ground%d' % n, 32, 16, 0, 0, [NONE], True)
        p2['sky%d.png' % n] = png(176, 60, True)
    sheet(p2, 'dragon', 32, 24, 16, 24, [(6, 6, 26, 20) + (0,) * 8] * 8)
    sheet(p2, 'syoujun', 16, 16, 8, 8, [SMALL] * 2)
    sheet(p2, 'pshot', 8, 8, 4, 4, [SMALL] * 2)
    sheet(p2, 'horming', 8, 8, 4, 4, [SMALL] * 2)
    sheet(p2, 'mahou', 48, 48, 24, 48, [NONE] * 2)
    for name in 'abcde':
        sheet(p2, name, 24, 24, 12, 12, [FLYER] * 4)
    sheet(p2, 'baku', 24, 24, 12, 12, [NONE] * 6)
    sheet(p2, 'hit', 16, 16, 8, 8, [NONE] * 4)
    for name in ['tama_c', 'tama_e', 'tama_f', 'tama_g', 'tama_h']:
        sheet(p2, name, 8, 8, 4, 4, [SMALL] * 2)
    pack('2.pak', p2)


main()
