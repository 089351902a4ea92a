#!/usr/bin/env python3
"""Writes the start-up data (packs 1 and 2, the cars and objective icons of pack 3, /target.png and
the music) into src/main/resources/, in the formats described at the top of
src/main/java/BaseCanvas.java.

Art is placeholder: every frame is a plain rectangle of one palette entry in an 8-bit indexed PNG
whose entry 0 is transparent; only the fonts 1031 and 1032 draw real letters (a small pixel font).
The texts are not made here: they are the plain text files src/main/resources/EN.utf, ES.utf and
PO.utf (line n is text id n).

Run: python3 data/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, str(name)), 'wb') as f:
        f.write(data)


# ---- PNG (8-bit indexed, entry 0 transparent)

def png(width, height, pixels, palette):
    """pixels: rows of palette indices; palette: list of (r, g, b)."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    raw = b''.join(b'\0' + bytes(row) for row in pixels)
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in palette))
            + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(raw))
            + chunk(b'IEND', b''))


def plain(width, height, colour):
    """An opaque picture of one colour."""
    return png(width, height, [[1] * width for _ in range(height)], [(0, 0, 0), colour])


# ---- sprite sets: u16 count, ten s16 per frame, then one PNG shared by the frames

def frame(w, h, ox=0, oy=0, fill=1, bx=0, by=0, ay=0):
    """A w x h rectangle of palette entry fill, drawn at (ox, oy) from the anchor. bx, by
    (boundX, boundY) and ay (anchorY) matter only in fonts."""
    return dict(w=w, h=h, ox=ox, oy=oy, fill=fill, bx=bx, by=by, ay=ay)


def sprite_set(frames, palette):
    """The frames' rectangles side by side in one PNG."""
    width = max(1, sum(f['w'] for f in frames))
    height = max([1] + [f['h'] for f in frames])
    pixels = [[0] * width for _ in range(height)]
    head = struct.pack('>H', len(frames))
    x = 0
    for f in frames:
        for row in range(f['h']):
            pixels[row][x:x + f['w']] = [f['fill']] * f['w']
        head += struct.pack('>10h', f['ox'], f['oy'], x, 0, f['w'], f['h'], 0, f['ay'], f['bx'], f['by'])
        x += f['w']
    return head + png(width, height, pixels, palette)


# ---- bitmap fonts: frame c draws character c (see BaseCanvas) from the 5 x 7 pixel font below:
# one line per character, then its rows from the capital line down as 5-bit numbers in hex (10 is
# the leftmost column); rows 7 and 8 hang below the baseline, rows left out are empty. ' ' and the
# frames below 32 have no pixels; '[' and ']' are left out (TextDrawer measures them as 0).

PIXEL_FONT = r"""
! 04 04 04 04 04 00 04
" 0a 0a 0a
# 0a 0a 1f 0a 1f 0a 0a
$ 04 0f 14 0e 05 1e 04
% 18 19 02 04 08 13 03
& 0c 12 14 08 15 12 0d
' 04 04 08
( 02 04 08 08 08 04 02
) 08 04 02 02 02 04 08
* 00 04 15 0e 15 04
+ 00 04 04 1f 04 04
, 00 00 00 00 00 0c 04 08
- 00 00 00 1f
. 00 00 00 00 00 0c 0c
/ 00 01 02 04 08 10
0 0e 11 13 15 19 11 0e
1 04 0c 04 04 04 04 0e
2 0e 11 01 02 04 08 1f
3 1f 02 04 02 01 11 0e
4 02 06 0a 12 1f 02 02
5 1f 10 1e 01 01 11 0e
6 06 08 10 1e 11 11 0e
7 1f 01 02 04 08 08 08
8 0e 11 11 0e 11 11 0e
9 0e 11 11 0f 01 02 0c
: 00 0c 0c 00 00 0c 0c
; 00 0c 0c 00 00 0c 04 08
< 02 04 08 10 08 04 02
= 00 00 1f 00 1f
> 08 04 02 01 02 04 08
? 0e 11 01 02 04 00 04
@ 0e 11 01 0d 15 15 0e
A 0e 11 11 1f 11 11 11
B 1e 11 11 1e 11 11 1e
C 0e 11 10 10 10 11 0e
D 1c 12 11 11 11 12 1c
E 1f 10 10 1e 10 10 1f
F 1f 10 10 1e 10 10 10
G 0e 11 10 17 11 11 0f
H 11 11 11 1f 11 11 11
I 0e 04 04 04 04 04 0e
J 07 02 02 02 02 12 0c
K 11 12 14 18 14 12 11
L 10 10 10 10 10 10 1f
M 11 1b 15 15 11 11 11
N 11 11 19 15 13 11 11
O 0e 11 11 11 11 11 0e
P 1e 11 11 1e 10 10 10
Q 0e 11 11 11 15 12 0d
R 1e 11 11 1e 14 12 11
S 0f 10 10 0e 01 01 1e
T 1f 04 04 04 04 04 04
U 11 11 11 11 11 11 0e
V 11 11 11 11 11 0a 04
W 11 11 11 15 15 15 0a
X 11 11 0a 04 0a 11 11
Y 11 11 0a 04 04 04 04
Z 1f 01 02 04 08 10 1f
\ 00 10 08 04 02 01
^ 04 0a 11
_ 00 00 00 00 00 00 00 1f
` 08 04
a 00 00 0e 01 0f 11 0f
b 10 10 16 19 11 11 1e
c 00 00 0e 10 10 11 0e
d 01 01 0d 13 11 11 0f
e 00 00 0e 11 1f 10 0e
f 06 09 08 1c 08 08 08
g 00 00 0f 11 11 11 0f 01 0e
h 10 10 16 19 11 11 11
i 04 00 0c 04 04 04 0e
j 02 00 06 02 02 02 02 12 0c
k 10 10 12 14 18 14 12
l 0c 04 04 04 04 04 0e
m 00 00 1a 15 15 15 15
n 00 00 16 19 11 11 11
o 00 00 0e 11 11 11 0e
p 00 00 1e 11 11 11 1e 10 10
q 00 00 0f 11 11 11 0f 01 01
r 00 00 16 19 10 10 10
s 00 00 0f 10 0e 01 1e
t 08 08 1c 08 08 09 06
u 00 00 11 11 11 13 0d
v 00 00 11 11 11 0a 04
w 00 00 11 11 15 15 0a
x 00 00 11 0a 04 0a 11
y 00 00 11 11 11 11 0f 01 0e
z 00 00 1f 02 04 08 1f
{ 02 04 04 08 04 04 02
| 04 04 04 04 04 04 04
} 08 04 04 02 04 04 08
~ 00 00 08 15 02
"""
GLYPHS = {line[0]: [int(row, 16) for row in line[2:].split()] for line in PIXEL_FONT.strip('\n').split('\n')}


def font(line, top, space, colour, tall=False):
    """Line height line; capitals start top rows below the line's top and are 7 high (9 when tall:
    rows 1 and 5 of each glyph drawn twice), so the baseline (ascent) is top + 7 or top + 9.
    Each glyph frame is cut to its pixels and advances one more than its width; the frames share
    one PNG of palette entry 1 (the entry the colour files 1041 and 1043 replace)."""
    rows_of = [0, 1, 1, 2, 3, 4, 5, 5, 6, 7, 8] if tall else list(range(9))
    ascent = top + rows_of.index(7)
    frames, bitmaps = [], []
    for c in range(128):
        ch = chr(c)
        if c == 2:
            frames.append(frame(0, line, ay=ascent, by=6))             # metrics
        elif ch == ' ':
            frames.append(frame(0, 0, bx=space))
        elif ch not in GLYPHS:
            frames.append(frame(0, 0))
        else:
            bits = GLYPHS[ch] + [0] * 9
            rows = [[(bits[r] >> (4 - col)) & 1 for col in range(5)] for r in rows_of]
            used = [y for y, row in enumerate(rows) if any(row)]
            cols = [col for col in range(5) if any(row[col] for row in rows)]
            rows = [row[cols[0]:cols[-1] + 1] for row in rows[used[0]:used[-1] + 1]]
            frames.append(frame(len(rows[0]), len(rows), 0, top + used[0], bx=len(rows[0]) + 1))
            bitmaps.append((len(frames) - 1, rows))
    # the glyphs side by side in one PNG
    width = sum(frames[c]['w'] for c, _ in bitmaps)
    pixels = [[0] * width for _ in range(max(len(rows) for _, rows in bitmaps))]
    src, x = {}, 0
    for c, rows in bitmaps:
        src[c] = x
        for y, row in enumerate(rows):
            pixels[y][x:x + len(row)] = row
        x += len(rows[0])
    head = struct.pack('>H', len(frames))
    for c, f in enumerate(frames):
        head += struct.pack('>10h', f['ox'], f['oy'], src.get(c, 0), 0, f['w'], f['h'], 0, f['ay'], f['bx'], f['by'])
    return head + png(width, len(pixels), pixels, [(0, 0, 0), colour])


# ---- animation tables: u16 count; per animation u8 loop, u16 frames; per frame u16 ms, u8 parts;
# per part s16 sprite, x, y, transform

def anim(loop, *frames):
    """frames: (ms, [(sprite, x, y, transform), ...])."""
    return (1 if loop else 0, frames)


def anim_table(anims):
    out = struct.pack('>H', len(anims))
    for loop, frames in anims:
        out += struct.pack('>BH', loop, len(frames))
        for ms, parts in frames:
            out += struct.pack('>HB', ms, len(parts))
            for part in parts:
                out += struct.pack('>4h', *part)
    return out


def colours(*rgb):
    """RGB triplets that replace a set's PLTE entries from entry 0 on."""
    return b''.join(bytes(c) for c in rgb)


# ---- stat tables (1026, read by GameScreen.loadNextStep step 0 and lookupStat)
# Text ids are those of EN.utf; sprite, table and colour ids are the pack 3 files written below.

BODY, BODY_ANIM = 3072, 3075            # + car: body sprite set (recoloured), body animations
OBJECTIVE_ICONS = 3088
RIM_SETS, RIM_ANIMS = 3089, 3097        # + option (3092, 3093: the spinners the race animates)
PAINT_COLOURS, TRIM_COLOURS = 3105, 3117

# cars: (unused: the code charges a flat 25000, unused stat 1, name text, body set, body animations,
# first paint colour file; paint option k reads that file + k)
CARS = [
    (25000, 0, 81, BODY + 0, BODY_ANIM + 0, PAINT_COLOURS),
    (25000, 0, 82, BODY + 1, BODY_ANIM + 1, PAINT_COLOURS),
    (25000, 0, 83, BODY + 2, BODY_ANIM + 2, PAINT_COLOURS),
]
# category 1, paint (12; names are texts 114..125): (price, respect)
PAINT = [(0, 0), (300, 10), (300, 10), (500, 15), (500, 15), (500, 15),
         (1500, 30), (1500, 30), (1500, 30), (2500, 40), (4000, 50), (6000, 60)]
# category 2, rims (8): (price, respect, name text, sprite set, animation table)
RIMS = [(0, 0, 88), (800, 15, 89), (1500, 30, 90), (3000, 60, 91),
        (5000, 80, 92), (2000, 40, 93), (4000, 70, 94), (7000, 100, 95)]
RIMS = [r + (RIM_SETS + k, RIM_ANIMS + k) for k, r in enumerate(RIMS)]
# category 3, trim (5): (price, respect, name text, colour file whose first 48 bytes replace the
# paint's first 16 palette entries)
TRIM = [(0, 0, 96), (1000, 20, 97), (2500, 40, 98), (2000, 30, 99), (4000, 60, 100)]
TRIM = [t + (TRIM_COLOURS + k,) for k, t in enumerate(TRIM)]
# category 4, hydraulics (7; the installed option is the car's lift level 0..6): (price, respect, name)
HYDRAULICS = [(0, 0, 101), (600, 20, 102), (1500, 40, 103), (3000, 60, 104),
              (5000, 90, 105), (8000, 120, 106), (12000, 150, 107)]
# category 5, lights (6; the option picks the race colours 5177/5183 + option): (price, respect, name)
LIGHTS = [(0, 0, 108), (700, 15, 109), (700, 15, 110), (1200, 25, 111), (1200, 25, 112), (3000, 50, 113)]

# event rows, read at stageParams[(venue * 6 + level) * 10 + field]; level is the venue's progress
# in that event (eventProgress, 0..5; 6 = mastered uses fixed values in the code). Fields:
#   0 hop target in inches (solo hop; the start key's launch alone lifts the car about 25", so a
#   target that asks for pumping is higher), 1 unused, 2 race length in inches (duel hop, showdown),
#   3 rival's lift level 0..6, 4 misses allowed, 5 combo goal (dance, freestyle), 6 beat speed
#   (dance, freestyle), 7 pattern capacity (dance duel, showdown), 8 starting pattern length,
#   4..field 7 (dance duel, showdown; the code's mastered values are 24/4 and 10/4),
#   9 rounds to win (showdown)
EVENTS = [
    # venue 0: Downtown
    [(28, 0, 24, 0, 6, 10, 0, 4, 4, 3), (30, 0, 30, 0, 6, 15, 0, 5, 4, 3),
     (36, 0, 36, 1, 5, 20, 1, 5, 5, 4), (42, 0, 42, 1, 5, 25, 1, 6, 5, 4),
     (48, 0, 48, 2, 4, 30, 2, 6, 6, 5), (54, 0, 54, 2, 4, 35, 2, 7, 6, 5)],
    # venue 1: The Boulevard
    [(48, 0, 48, 2, 5, 20, 1, 6, 5, 4), (54, 0, 54, 2, 5, 25, 1, 6, 5, 4),
     (60, 0, 60, 3, 4, 30, 2, 7, 6, 5), (66, 0, 66, 3, 4, 35, 2, 7, 6, 5),
     (72, 0, 72, 4, 4, 40, 3, 8, 7, 6), (78, 0, 78, 4, 3, 45, 3, 8, 7, 6)],
    # venue 2: Beach Front
    [(72, 0, 72, 4, 4, 35, 2, 8, 6, 5), (80, 0, 80, 4, 4, 40, 2, 8, 6, 5),
     (88, 0, 88, 5, 4, 45, 3, 9, 7, 6), (96, 0, 96, 5, 3, 50, 3, 10, 7, 6),
     (108, 0, 108, 6, 3, 60, 4, 11, 8, 7), (120, 0, 120, 6, 3, 70, 4, 12, 8, 8)],
]
# cueFlags[car * 12 + paint]: race colours 5168 + value - 1 (1..9) for each car and paint
CUES = [1, 2, 3, 4, 5, 6, 4, 5, 6, 3, 7, 8] * 3
# objectiveIcons[objective]: frame of 3088 shown for a reached objective (0..2 bronze, silver, gold
# for the three steps of a goal, 8 a single goal). Objectives are texts 178..216, in rows of three.
MEDALS = [0, 1, 2] * 6 + [8] * 12 + [0, 1, 2] * 2 + [8] * 3


def stat_tables():
    def shorts(values):
        return bytes([len(values)]) + struct.pack('>%dh' % len(values), *values)

    def flat(rows):
        return [v for row in rows for v in row]
    return (shorts(flat(CARS)) + shorts(flat(PAINT)) + shorts(flat(RIMS)) + shorts(flat(TRIM))
            + shorts(flat(HYDRAULICS)) + shorts(flat(LIGHTS)) + shorts(flat(flat(EVENTS)))
            + bytes([len(CUES)]) + bytes(CUES) + bytes([len(MEDALS)]) + bytes(MEDALS))


# ---- menu words (1027): menu m is the list of words from word m to the first END word. A word is
# kind << 25 | next menu << 8 | code, where code is the label's text id (and the argument of some
# kinds), plus flags. Menus 55..63 are made by the code, not read from here.

GO, SOUND, EVENT, EXIT, OBJECTIVES, RECORDS, PAGE, PLAY, MODE, RESET = 0, 1, 7, 8, 10, 11, 12, 14, 15, 21
SPECIAL = 0x100000      # buildTokens treats the word by menu (state labels, hiding)
END = 0x200000          # last word: the menu's title and what the back key does
SHOWN = 0x1800000       # visible and selectable
HIDDEN = 0


def word(kind, nxt, code, flags=0, category=0, shown=SHOWN):
    return kind << 25 | category << 16 | nxt << 8 | code | flags | shown


MENUS = {
    0: [  # main menu
        word(PLAY, 8, 2),               # Play: garage (first the new career text, the car list)
        word(OBJECTIVES, 0, 31),        # Objectives
        word(RECORDS, 0, 32),           # Records
        word(GO, 12, 5),                # Options
        word(GO, 47, 7),                # Help
        word(EXIT, 0, 8),               # Exit
        word(EXIT, 0, 1, END),          # "Main menu"; back asks to quit
    ],
    8: [  # garage
        word(GO, 63, 43, SPECIAL),      # Events: venues 63 (hidden without a car)
        word(GO, 56, 44, SPECIAL),      # Tune up: pick a car (56), then parts (26)
        word(GO, 55, 35),               # Car lot: buy or pick a car (55)
        word(GO, 0, 9, END),            # "Garage"
    ],
    12: [  # options; with MultiLang the END word is the last row (Language) and word 16 the title
        word(SOUND, 0, 22, SPECIAL),    # Sound: On/Off
        word(RESET, 0, 23, SPECIAL),    # Reset game (hidden without a saved game)
        word(PAGE, 0, 6),               # About
        word(GO, 0, 0, SPECIAL | END),  # Language (the code labels the 4th word 347); back: main menu
    ],
    16: [  # events of a venue
        word(GO, 0, 5, shown=HIDDEN),   # "Options": title of menu 12, never shown here
        word(MODE, 0, 24, SPECIAL),     # Mode: Solo/Versus
        word(EVENT, 0, 59, SPECIAL, 0),  # Hop
        word(EVENT, 0, 60, SPECIAL, 1),  # Dance
        word(EVENT, 0, 61, SPECIAL, 2),  # Freestyle (solo only)
        word(EVENT, 0, 62, SPECIAL, 2),  # Showdown (versus only)
        word(EVENT, 0, 63, SPECIAL, 3),  # Practice
        word(GO, 63, 43, END),          # "Events"; back: venues
    ],
    26: [  # tune up: the part lists 58..62
        word(GO, 58, 38),               # Paint
        word(GO, 59, 39),               # Rims
        word(GO, 60, 40),               # Trim
        word(GO, 61, 41),               # Hydraulics
        word(GO, 62, 42),               # Lights
        word(GO, 8, 44, END),           # "Tune up"; back: garage
    ],
    37: [  # pause (in a contest); the Sound word labels the 4th word Language, which the 4th
           # word's own label then replaces, since it comes later
        word(EVENT, 0, 132),            # Resume
        word(SOUND, 0, 22, SPECIAL),    # Sound: On/Off
        word(EVENT, 0, 135),            # Restart
        word(GO, 0, 134),               # Quit event: back to the events
        word(GO, 0, 133),               # Main menu
        word(EXIT, 0, 8),               # Exit: asks (state 19), then ends the game
        word(GO, 0, 0, END),
    ],
    44: [  # sound prompt at start-up
        word(SOUND, 0, 20),             # Yes: sound on, then the main menu
        word(SOUND, 0, 16),             # No (label 346)
        word(EXIT, 0, 21, END),         # "Enable sound?"; back asks to quit
    ],
    47: [  # help
        word(PAGE, 0, 26),              # Controls
        word(PAGE, 0, 27),              # Events
        word(PAGE, 0, 28),              # Garage
        word(PAGE, 0, 29),              # Ranks
        word(GO, 0, 7, END),            # "Help"
    ],
}


def menu_words():
    words = [0] * (max(m + len(w) for m, w in MENUS.items()))
    for start, menu in sorted(MENUS.items()):
        for k, w in enumerate(menu):
            assert words[start + k] == 0, 'menus overlap at word %d' % (start + k)
            words[start + k] = w
    return b''.join(struct.pack('>I', w) for w in words)


# ---- art

GREY, DARK, WHITE = (150, 150, 160), (40, 40, 50), (255, 255, 255)
ORANGE = (255, 156, 49)                 # TextDrawer's colour for the highlighted font


def car_body(width):
    """Anchor at the car's top left. Frame 0 is replaced by the rims' frame, 1 is the shadow
    (its width is the car's), 2..10 the body in each pose. Palette: 1 shadow, 2 trim stripe,
    16 paint; entries 0..15 come from the trim file, the rest from the paint file."""
    frames = [frame(width, 8, 0, 22, 3), frame(width, 4, 0, 28, 1)]
    frames += [frame(width, 18, 0, 6, 16) for _ in range(9)]
    frames.append(frame(width, 2, 0, 12, 2))
    palette = [(0, 0, 0), DARK, GREY, (60, 60, 60)] + [(0, 0, 0)] * 12 + [(200, 30, 30)] * 16
    return sprite_set(frames, palette)


def car_animations():
    """58 animations: move m (0..28), and m + 29 for paints 6 and up. 0 and 29 idle (looping),
    the others play once. Parts: rims (0), body pose, trim stripe (11)."""
    anims = []
    for k in range(58):
        m = k % 29
        pose = 2 + min(m, 8)
        if m == 0:
            anims.append(anim(True, (500, [(0, 0, 0, 0), (pose, 0, 0, 0), (11, 0, 0, 0)])))
        else:
            anims.append(anim(False, (150, [(0, 0, 0, 0), (pose, 0, -3, 0), (11, 0, -3, 0)]),
                              (150, [(0, 0, 0, 0), (pose, 0, 0, 0), (11, 0, 0, 0)])))
    return anim_table(anims)


PAINT_RGB = [(120, 120, 110), (20, 20, 25), (235, 235, 235), (200, 30, 30), (30, 60, 200), (30, 150, 50),
             (230, 20, 60), (20, 110, 250), (40, 220, 90), (250, 245, 230), (220, 180, 40), (140, 40, 200)]
TRIM_RGB = [GREY, (220, 220, 235), (230, 190, 60), (250, 250, 250), (250, 120, 20)]
RIM_RGB = [(110, 110, 110), (210, 210, 220), (190, 190, 200), (220, 220, 230),
           (230, 190, 60), (200, 200, 210), (230, 190, 60), (240, 240, 255)]


def main():
    os.makedirs(OUT, exist_ok=True)

    # pack 1
    write(1026, stat_tables())
    write(1027, menu_words())
    # 1028 bars and icons: 0 lock, 1..4 bar pieces (full cap, full, empty cap, empty), 5 money,
    # 6..8 title bar end (drawn plain on the left, mirrored on the right), 9 its 1-pixel middle,
    # 10 equipped, 11 owned, 12 over the header while a car slides in (nothing)
    write(1028, sprite_set([frame(7, 8, 0, 0, 1), frame(2, 5, 0, 0, 2), frame(1, 5, 0, 0, 2),
                            frame(2, 5, 0, 0, 3), frame(1, 5, 0, 0, 3), frame(8, 8, 0, 0, 4),
                            frame(15, 16, -15, 0, 5), frame(0, 0), frame(0, 0), frame(1, 16, 0, 0, 5),
                            frame(8, 8, -8, 0, 6), frame(8, 8, -8, 0, 1), frame(0, 0)],
                           [(0, 0, 0), GREY, (240, 200, 40), (70, 70, 80), (60, 200, 60), (130, 20, 20),
                            (250, 160, 40)]))
    # 1029 list scroll arrow (pointing down; drawn flipped for up), animated by 1024
    write(1029, sprite_set([frame(7, 4, -3, 0)], [(0, 0, 0), WHITE]))
    write(1024, anim_table([anim(True, (300, [(0, 0, 0, 0)]), (300, [(0, 0, 1, 0)]))]))
    # 1030 cursor arrow (pointing right, left of its anchor; mirrored on the right), animated by 1025
    write(1030, sprite_set([frame(5, 7, -5, -3)], [(0, 0, 0), ORANGE]))
    write(1025, anim_table([anim(True, (120, [(0, 0, 0, 0)]), (120, [(0, -1, 0, 0)]),
                                 (120, [(0, -2, 0, 0)]), (120, [(0, -1, 0, 0)]))]))
    # 1031 small font (fontSmall with colours 1041, fontLarge with 1043), 1032 title font. Where
    # TextDrawer puts accents and cedillas fits capitals from row 1 (1031) and row 0 (1032).
    write(1031, font(10, 1, 3, WHITE))
    write(1041, colours((0, 0, 0), WHITE))
    write(1043, colours((0, 0, 0), ORANGE))
    write(1032, font(12, 0, 4, (255, 230, 120), tall=True))
    # menu header: title text at y 108, car at y 67; the code blacks out a strip above y 130
    write(1034, png(176, 130, [[1] * 176] * 120 + [[2] * 176] * 10, [(0, 0, 0), (30, 30, 60), (0, 0, 0)]))
    write(1037, plain(128, 64, (90, 20, 20)))       # loading screen logo

    # pack 2: intro
    write(2051, plain(176, 220, (20, 40, 70)))      # intro picture, full screen
    write(2049, sprite_set([frame(120, 40, -60, -20)], [(0, 0, 0), (200, 60, 20)]))
    write(2048, anim_table([anim(False, *[(400, [(0, 0, y, 0)]) for y in (60, 40, 20, 0)])]))

    # pack 3: cars
    for car, width in enumerate((60, 64, 68)):
        write(BODY + car, car_body(width))
        write(BODY_ANIM + car, car_animations())
    for k, rgb in enumerate(RIM_RGB):
        # two frames (turning); the rims' animation picks them by its first part
        write(RIM_SETS + k, sprite_set([frame(48, 8, 6, 22, 1), frame(48, 8, 6, 22, 2)],
                                       [(0, 0, 0), rgb, tuple(c * 3 // 4 for c in rgb)]))
        write(RIM_ANIMS + k, anim_table([anim(True, (120, [(0, 0, 0, 0)]), (120, [(1, 0, 0, 0)]))]))
    for k, rgb in enumerate(PAINT_RGB):
        write(PAINT_COLOURS + k, colours(*[(0, 0, 0)] * 16 + [rgb] * 16))
    for k, rgb in enumerate(TRIM_RGB):
        write(TRIM_COLOURS + k, colours((0, 0, 0), DARK, rgb, (60, 60, 60), *[(0, 0, 0)] * 12))
    # 3088 objectives: 0..2 bronze, silver, gold, 3 not reached, 4..7 cursor (4 sets the cell
    # height), 8 single goal; drawn centred on the cell
    write(OBJECTIVE_ICONS, sprite_set([frame(14, 14, -7, -7, 1), frame(14, 14, -7, -7, 2),
                                       frame(14, 14, -7, -7, 3), frame(14, 14, -7, -7, 4),
                                       frame(36, 18, -18, -9, 5), frame(0, 0), frame(0, 0), frame(0, 0),
                                       frame(14, 14, -7, -7, 6)],
                                      [(0, 0, 0), (180, 110, 50), (200, 200, 210), (240, 200, 40),
                                       (70, 70, 80), (120, 40, 40), (60, 160, 220)]))

    # files named by path
    write('target.png', png(37, 10, [[1] * 37] * 5 + [[2] * 37] * 5,
                            [(0, 0, 0), (200, 200, 200), (170, 170, 170)]))
    silent = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
              + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')
    for name in ['menu.mid', 't0.mid', 't1.mid', 't2.mid', 't3.mid']:
        write(name, silent)


if __name__ == '__main__':
    main()
