#!/usr/bin/env python3
"""Writes the data of the contests (venues, contest sprites and animations, car art) into
src/main/resources/, in the formats described at the top of src/main/java/BaseCanvas.java.

Art is placeholder: every frame is a plain rectangle (palette index 1, or 0 = transparent) in an
indexed PNG whose entry 0 is transparent, so any set can be recoloured.

Run: python3 data/make_contest_data.py
"""
import os
import struct

from make_data import OUT, anim, anim_table, colours, png, write


# ---- sprite sets

def frame(w, h, ox, oy, fill=1, bx=0, by=0, ax=0, ay=0):
    """One frame: a w x h rectangle drawn at (ox, oy) from the anchor, filled with palette index
    fill. bx, by (boundX, boundY) and ax, ay (anchorX, anchorY) matter only in fonts."""
    return dict(w=w, h=h, ox=ox, oy=oy, fill=fill, bx=bx, by=by, ax=ax, ay=ay)


def sprite_set(frames, colour=(128, 128, 128), palette=None):
    """u16 count, ten s16 per frame, then one PNG holding the frames side by side."""
    palette = palette or [(0, 0, 0), colour]
    width = max(1, sum(f['w'] for f in frames))
    height = max([1] + [f['h'] for f in frames])
    pixels = [[0] * width for _ in range(height)]
    head = struct.pack('>H', len(frames))
    x = 0
    for f in frames:
        for row in range(f['h']):
            for col in range(f['w']):
                pixels[row][x + col] = f['fill']
        head += struct.pack('>10h', f['ox'], f['oy'], x, 0, f['w'], f['h'], f['ax'], f['ay'], f['bx'], f['by'])
        x += f['w']
    return head + png(width, height, pixels, palette)


def boxes(count, w, h, ox=None, oy=None, fill=1):
    """count equal frames anchored at their centre unless offsets are given."""
    return [frame(w, h, -(w // 2) if ox is None else ox, -(h // 2) if oy is None else oy, fill)
            for _ in range(count)]


def font():
    """Frame c draws character c: a 4 x 6 block for the visible ASCII characters, advance 5.
    Frame 2 holds the metrics: line height 8, ascent 7, advance 5 for characters past 127."""
    frames = []
    for c in range(128):
        if c == 2:
            frames.append(frame(0, 8, 0, 0, 0, 0, 5, 0, 7))
        elif c < 32 or c in (ord('['), ord(']')):
            frames.append(frame(0, 0, 0, 0, 0))
        elif c == 32:
            frames.append(frame(0, 0, 0, 0, 0, 3))
        else:
            frames.append(frame(4, 6, 0, 1, 1, 5))
    return frames


# ---- animation tables

def still(sprite, x=0, y=0, loop=True):
    return anim(loop, (100, [(sprite, x, y, 0)]))


def steps(loop, sprites, ms=100, x=0, y=0):
    """One frame per sprite index, each shown ms."""
    return anim(loop, *[(ms, [(s, x, y, 0)]) for s in sprites])


# ---- venue levels (bitstream, read lowest bits first)

class Bits:
    def __init__(self):
        self.bits = []

    def put(self, value, count):
        for i in range(count):
            self.bits.append((value >> i) & 1)

    def data(self):
        out = bytearray((len(self.bits) + 7) // 8)
        for i, b in enumerate(self.bits):
            out[i // 8] |= b << (i % 8)
        return bytes(out)


def width(n):
    """GameScreen.bitWidth: bits for any value below n."""
    return max(n - 1, 0).bit_length()


# section kinds: 0..2 moving objects (5 or 3 bit sprite kind), 3 skipped (5 bits), 4 static
# objects (7 bit sprite, 1 bit flag), 6..11 entities (sprite kind - 6), 12 stops (no payload)
PAYLOAD = {0: [5], 1: [3], 2: [3], 3: [5], 4: [7, 1]}


def level(pool, rows, sections):
    """pool: tile cells of 4108; rows: strings of pool indices (one digit a tile);
    sections: (kind, [(x, y, payload values...), ...])."""
    cols = len(rows[0])
    entity_count = sum(len(e) for k, e in sections if 6 <= k <= 11)
    b = Bits()
    b.put(1, 1)                 # a header follows
    b.put(0, 10)                # skipped
    b.put(entity_count, 10)     # header: entity count
    b.put(0, 1)                 # skipped
    index_bits = width(max(pool) + 1)
    b.put(len(pool), 16)
    b.put(index_bits, 4)
    for cell in pool:
        b.put(cell, index_bits)
    b.put(cols, 16)
    b.put(len(rows), 16)
    for row in rows:
        for ch in row:
            b.put(int(ch), width(len(pool)))
    b.put(0, 8)                 # skipped
    pixel_cols = cols * 15
    coord_bits = width(pixel_cols * len(rows) * 15 + 1)
    b.put(len(sections), 10)
    for kind, entries in sections:
        b.put(kind, 10)
        b.put(len(entries), 16)
        last = 0
        entries = sorted(entries, key=lambda e: e[1] * pixel_cols + e[0])
        for e in entries:
            pos = e[1] * pixel_cols + e[0]
            b.put(pos - last, coord_bits)
            last = pos
        for e in entries:
            for value, bits in zip(e[2:], PAYLOAD.get(kind, [])):
                b.put(value, bits)
    return b.data()


def venue_rows(sky, wall, walk, road):
    """13 rows of 50 tiles: sky, buildings, pavement, road (pool indices 0..3)."""
    return [str(sky) * 50] * 5 + [str(wall) * 50] * 3 + [str(walk) * 50] + [str(road) * 50] * 4


def venue(moving_kind):
    static = [(x, 120, x // 60 % 8, x // 60 % 2) for x in range(20, 740, 60)]
    moving = [(x, 133, i % 4) for i, x in enumerate(range(50, 700, 130))]
    return [
        (4, static),
        (moving_kind, moving),
        (3, [(100, 60, 7), (400, 60, 3)]),
        (6, [(90, 120), (330, 120), (570, 120)]),
        (9, [(210, 120), (450, 120)]),
        (12, [(40, 0), (200, 0), (360, 0)]),
    ]


def main():
    os.makedirs(OUT, exist_ok=True)

    # pack 4: venue art. 4108 tiles: eight 15 x 15 cells in a row.
    tile_colours = [(110, 160, 220), (120, 90, 70), (150, 150, 150), (60, 60, 65),
                    (40, 30, 90), (200, 170, 120), (90, 120, 60), (80, 70, 60)]
    tiles = [[i + 1 for i in range(8) for _ in range(15)] for _ in range(15)]
    write(4108, png(120, 15, tiles, [(0, 0, 0)] + tile_colours))
    write(4096, sprite_set(boxes(1, 8, 8)))
    # entities (kinds 6..11 -> sprites 0..5), standing on their anchor
    write(4097, sprite_set([frame(6, 30, -3, -30) for _ in range(6)], (230, 210, 60)))
    # static scenery (7-bit kinds; the levels use 0..7), standing on their anchor
    write(4098, sprite_set([frame(20 + 4 * k, 20 + 5 * k, 0, -(20 + 5 * k)) for k in range(8)], (170, 120, 90)))
    # moving objects per venue (kinds 0..3)
    for v in range(3):
        write(4099 + v, sprite_set([frame(24, 10, -12, -10) for _ in range(4)], (200, 60 + 60 * v, 60)))
    write(4109, level([0, 1, 2, 3], venue_rows(0, 1, 2, 3), venue(0)))
    write(4110, level([4, 5, 2, 3], venue_rows(0, 1, 2, 3), venue(1)))
    write(4111, level([0, 6, 7, 3], venue_rows(0, 1, 2, 3), venue(2)))

    # pack 5: contest animation tables (slot -> table -> sprite set)
    # 5120 smoke puffs (slots 13, 14, bodySprites 5131): play once, the code waits for the end
    write(5120, anim_table([steps(False, [0, 1, 2], 80), steps(False, [0, 1, 2, 3, 4, 5], 80)]))
    # 5121 nitro flame (slot 15, markSprites 5132): 0 burning, 1 starting, 2 ending (play once)
    write(5121, anim_table([steps(True, [0, 1], 80), steps(False, [2, 0], 100), steps(False, [1, 3], 100)]))
    # 5122 beat marker by tempo 0..4 (slot 9, roadSprites 5133)
    write(5122, anim_table([steps(True, [k, k], 120) for k in range(5)]))
    # 5123 height markers (slots 10, 11, boxSprites 5135): 0 bounce height, 1 press flash
    write(5123, anim_table([still(0), steps(False, [1, 0, 1], 80)]))
    # 5124 hints (slots 8, 9, menuSprites 5138): 0, 1 press hint, 2 target height
    write(5124, anim_table([steps(True, [0, 1], 150), steps(True, [1, 0], 150), still(2)]))
    # 5125 hop meter (slot 7, backgroundSprites 5140): levels 0..19, 20 running, 21 start (once)
    meter = [still(7, 8 * k) for k in range(20)]
    for k in range(1, 5):
        meter[k] = anim(True, (80, [(7, 8 * k, 0, 0)]), (80, [(8, 8 * k, 0, 0)]))
    meter.append(steps(True, [7, 8], 100, 160))
    meter.append(steps(False, [9, 8, 9], 200, 160))
    write(5125, anim_table(meter))
    # 5126 level bar by crowdLevel 0..7 (slot 12, crateSprites 5141)
    write(5126, anim_table([still(k) for k in range(8)]))
    # 5127 speed gauge by speed level 0..10 (slot 7, backgroundSprites 5142)
    write(5127, anim_table([still(1 + k % 3, 0, -k) for k in range(11)]))
    # 5128 wheel sparks (slots 16..23, digitSprites 5146): play once
    write(5128, anim_table([steps(False, [0, 1, 2], 60)]))

    # pack 5: contest sprite sets
    write(5129, sprite_set(boxes(5, 12, 12)))                       # move icons 0..4 (recoloured)
    write(5130, sprite_set(boxes(2, 12, 12)))                       # brake / lane icons (recoloured)
    write(5131, sprite_set([frame(6 + 2 * k, 6 + 2 * k, -(3 + k), -(6 + 2 * k), 1) for k in range(6)], (220, 220, 220)))
    write(5132, sprite_set(boxes(4, 10, 6, -12, -3), (250, 140, 30)))
    write(5133, sprite_set(boxes(5, 10, 10), (240, 240, 100)))
    # 5134 hop height column: 0 foot, 1 top cap (its width is the column's), 2 base, 3 column
    # piece (its height is the step, so it must not be 0), 4 cap over the target
    write(5134, sprite_set([frame(12, 3, -6, 0), frame(14, 10, -7, 0), frame(12, 4, -6, -4),
                            frame(8, 4, -4, 0), frame(10, 3, -5, 0)], (180, 180, 200)))
    write(5135, sprite_set(boxes(2, 10, 4)))                        # height markers (recoloured)
    write(5136, sprite_set(boxes(1, 8, 4)))                         # player marker (recoloured)
    write(5137, sprite_set([frame(8, 6, 0, 0)], (230, 230, 230)))   # cars left icon
    write(5138, sprite_set(boxes(3, 8, 8)))                         # hints (recoloured)
    # 5139 status bar at (0, 175): 0 panel, 1..4 top of the beat box (their widths make its
    # width), 5 bottom strip (1 and 5 heights bound the box), 6..8 unused pieces, 9 right edge,
    # 10 badge
    write(5139, sprite_set([frame(176, 45, 0, 0, 0)] + [frame(10, 4, 132 + 10 * k, 0, 1) for k in range(4)]
                           + [frame(176, 3, 0, 42, 0)] + [frame(2, 2, 0, 0, 0) for _ in range(3)]
                           + [frame(4, 40, 172, 2, 0), frame(20, 8, 10, -20, 1)], (90, 90, 110)))
    # 5140 hop status bar: 0 panel, 2..6 pieces drawn at (0, 175), 7..9 meter needle (5125)
    write(5140, sprite_set([frame(176, 45, 0, 0, 0)] + [frame(40, 8, 4, 4, 1) for _ in range(5)]
                           + [frame(60, 12, 4, 28, 0)] + boxes(3, 6, 10, 4, 30), (60, 120, 60)))
    write(5141, sprite_set([frame(3 * (k + 1), 6, 0, 0) for k in range(8)]))   # level bar (carPalette)
    write(5142, sprite_set([frame(1, 1, 0, 0, 0)] + boxes(3, 4, 14, -2, -14)))  # gauge (recoloured)
    write(5143, sprite_set([frame(176, 45, 0, 0)], (20, 35, 55)))       # gauge background, opaque
    write(5144, sprite_set(font()))                                     # font (5189 colours)
    write(5145, sprite_set([frame(4, 2, 0, 0), frame(2, 4, 0, 0), frame(3, 3, -1, -1)], (200, 200, 200)))
    write(5146, sprite_set(boxes(3, 4, 4, -2, -4), (255, 230, 120)))

    # pack 5: colours. Nine entries each; entry 0 stays transparent in every set.
    schemes = [
        ((0, 0, 0), (230, 60, 60), (250, 200, 200), (120, 20, 20)),
        ((0, 0, 0), (60, 200, 60), (200, 250, 200), (20, 100, 20)),
        ((0, 0, 0), (60, 100, 230), (200, 210, 250), (20, 30, 120)),
        ((0, 0, 0), (230, 200, 50), (250, 240, 190), (120, 100, 10)),
        ((0, 0, 0), (200, 60, 200), (250, 200, 250), (100, 20, 100)),
        ((0, 0, 0), (60, 200, 200), (200, 250, 250), (20, 100, 100)),
    ]
    bars = ((40, 220, 40), (140, 230, 40), (230, 230, 40), (240, 150, 30), (240, 50, 30))
    misses = ((200, 40, 40), (120, 20, 20))
    for k in range(3):
        write(5165 + k, colours(*schemes[k][:4] + bars + misses[:1]))        # lane icons
    for k in range(9):
        write(5168 + k, colours(*schemes[k % 6][:4] + bars + misses[:1]))    # contest colours by cue
    for k in range(6):
        # carPalette by installed part 5: entry 1 the level bar, entries 2..6 the beat meter
        # (entry 3, bytes 9..11, is also the car colour of the font and frame), 7 and 8 misses
        write(5177 + k, colours(schemes[k][0], schemes[k][1], bars[0], schemes[k][1], *bars[2:] + misses))
        write(5183 + k, colours(*schemes[k][:4] + bars + misses[:1]))        # gauge by part 5
    write(5189, colours((0, 0, 0), (255, 255, 255)))                        # font; entry 1 patched


if __name__ == '__main__':
    main()
