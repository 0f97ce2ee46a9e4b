#!/usr/bin/env python3
"""Writes the pinball MIDlet's data files, in their plainest working form, next to this script:
  MATH.pak FONT.pak TEXT.pak SPRITE.pak ANIM.pak VIDEO_LOGO.pak VIDEO_MENU.pak VIDEO_BASIC.pak
  VIDEO_BASIC2.pak VIDEO_OPTIONAL.pak VIDEO_LCHANCE.pak BGM.pak splash.png igaparts.png
Run from any directory:   python3 src/main/resources/make_paks.py      (stdlib only)

Pak container: u16 LE N, N x u32 LE offsets relative to the data start (2+4N), then the data.
Entry i runs from offset[i] to offset[i+1]; the last offset is an end marker, so N = entries + 1.
All images are indexed PNGs split the way loadImageFromPak joins them: head (signature + IHDR),
frame (PLTE, one per palette variant), tail (tRNS + IDAT + IEND).
Content is placeholder: strings are "T<i>" (TEXT entry 0, menus), "G<i>" (entry 1, in game),
"C<i>" (entry 2, credits) except where the code parses them; glyphs are plain filled cells; the
table picture (SPRITE entry 0) is a plain placeholder of the map's size.
"""
import math, os, struct, zlib

OUT = os.path.dirname(os.path.abspath(__file__))
u16 = lambda v: struct.pack('<H', v)
u32 = lambda v: struct.pack('<I', v & 0xFFFFFFFF)

def pak(entries):
    offs, pos = [], 0
    for e in entries:
        offs.append(pos); pos += len(e)
    offs.append(pos)
    return u16(len(offs)) + b''.join(u32(o) for o in offs) + b''.join(entries)

def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

# ---------------------------------------------------------------- PNG ----
def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)

def png_parts(rows, pals, trns):
    """rows: palette indices; pals: one or more palettes of equal length. -> head, frames, tail"""
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', len(rows[0]), len(rows), 8, 3, 0, 0, 0))
    frames = [chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in p)) for p in pals]
    tail = (chunk(b'tRNS', bytes(trns)) if trns else b'') + chunk(b'IDAT', zlib.compress(
        b''.join(b'\0' + bytes(r) for r in rows), 9)) + chunk(b'IEND', b'')
    return head, frames, tail

def png(rows, pal, trns=None):
    h, f, t = png_parts(rows, [pal], trns)
    return h + f[0] + t

def sprite_entry(rows, pals, trns=(0,)):
    """SPRITE.pak image: u16 headLen, u16 tailLen, u16 frameLen, head, tail, u16 frames, frames."""
    h, fr, t = png_parts(rows, pals, list(trns))
    return u16(len(h)) + u16(len(t)) + u16(len(fr[0])) + h + t + u16(len(fr)) + b''.join(fr)

def canvas(w, h, v=0):
    return [[v] * w for _ in range(h)]

def fill(img, x, y, w, h, v):
    for yy in range(y, y + h):
        for xx in range(x, x + w):
            img[yy][xx] = v

# ------------------------------------------------------------ glyphs ----
# A glyph is a plain filled cell of 3x5 units of s pixels, so text shows as a row of blocks.
def glyph(img, ch, x, y, s, v):
    fill(img, x, y, 3 * s, 5 * s, v)

# ------------------------------------------------- animation tables ----
class Anim:
    """FrameDataLoader format. rect = 6-byte record (flags bit7 = drawn, sx, sy, w, h, 0);
    part = 4-byte record (rect index, dx, dy); frame = run of parts (1-byte counts);
    cell = 5-byte record (frame index | flips << 13, hold, dx, dy), frame 8191 = jump to cell
    'hold' of the sequence; sequences = runs of cells (1-byte counts).
    Every frame here has one part; a world offset is split between the part and the cell so
    that offsets up to +-255 fit the two signed bytes."""
    def __init__(self):
        self.rects, self.frames, self.cells, self.seqs = [], [], [], []

    def cell(self, rect, dx=0, dy=0, hold=0):
        if rect not in self.rects:
            self.rects.append(rect)
        px, py = max(-128, min(127, dx)), max(-128, min(127, dy))
        f = (self.rects.index(rect), px, py)
        if f not in self.frames:
            self.frames.append(f)
        return struct.pack('<Hbbb', self.frames.index(f), hold, dx - px, dy - py)

    def seq(self, *cells):
        self.cells += cells; self.seqs.append(len(cells))

    def loop(self, *cells):          # cells, then a jump back to the first one
        self.seq(*(cells + (struct.pack('<HBbb', 8191, 0, 0, 0),)))

    def data(self):
        return (u16(len(self.rects)) + b''.join(bytes([0x80, x, y, w, h, 0]) for x, y, w, h in self.rects)
                + u16(len(self.frames)) + b''.join(struct.pack('<Hbb', *f) for f in self.frames)
                + u16(len(self.frames)) + bytes([1] * len(self.frames))
                + u16(len(self.cells)) + b''.join(self.cells)
                + u16(len(self.seqs)) + bytes(self.seqs))

# ------------------------------------------------------ the table map ----
# World: 176 x 296 pixels (x 0..175, y 0..295; the screen shows x+1, y-cameraY+29). The map is
# read per pixel at the ball's centre (checkTile, isBlocked, computeSteering, the slope test).
# Tile ids (bytes) and what the code does with them:
#   0  open space
#   1  wall (checkTile code 1 -> push out along computeSteering, bounceBall hit code 1)
#   2  left flipper at rest, 3 left flipper raised, 4 area the left flipper sweeps (flipperState[0]):
#      pressed this frame (1): any of 2/3/4 -> code 2 = flipper shot from flipperPivots[0] (51,260);
#      held (2): 3 -> code 10 (flipperContact -2), 2/4 open; idle (0): 2 -> wall; released (-1, ball
#      rising) -> code 9. Same for 5/6/7 with flipperState[1] (codes 3, 10, 8) and flipperPivots[2]
#      (112,260). Tiles 3 and 6 under a held flipper also brake the ball (slope test, 5 px below).
#   8  open space that puts the ball back on layer 0 / team 0 (used in layers 1..3 only)
#  12  drain: queued event 12 -> runCommands case 12 (ball lost)
#  13  plunger-lane gate: rising ball on screen 8 -> setPage(9) (skill shot), first rising contact
#      nudges it 3 px up-left and sets flags[85]; a falling ball hits it as a wall and is moved to
#      layer 3 / team 1 (in layer 3 the gate is wall 1 and open space is 8, back to layer 0)
#  30/63  right/left slingshot (solid, code 6: kicked sideways, event 30/63 scores 4240)
#  31  standup target (solid, code 5: bounced back at half speed, event 31 scores 31340)
#  36, 37  orbit sensors: 36 arms flags[13], a following 37 pays rampScore (events 36/37)
#  38, 39, 40  top rollover lanes (events toggle targetHit[0..2], lamps 54..56)
#  44, 45, 46  target sensors in front of a wall (events light lamps 29..31, score 17820)
#  49  new-ball spot in the plunger lane: setPage(10) (ball frozen while screen 10 shows)
#  50  plunger: event 50 (also when repeated) launches the ball with -index; clears flags[85]
#  57, 58, 59  pop bumpers (solid, code 4: speed 5760/8960 and a random deflection; lamps 77/76/78)
#   9, 10  ramp mouths: onto layer 1 (9) or layer 2 (10; layerMode, never set, picks 2); on those
#      layers the ramp is a walled lane of floor 21 with its events, and everything else is 8
#  11  floor of layer 3 just above the gate 13: keeps a ball that fell on the gate there (team 1)
#  14  left orbit top: turns a rising ball +40 once (flags[84]), on along the top arc
#  21  ramp floor (layers 1, 2): the ball's ballAnim shows sequence 4, once a visit (flags[81])
#  27  kickout hole (90,60): 1st event pulls the ball here, puts it at (71,98) and kicks it; the
#      2nd removes the ball and starts mode 1
#  28  under each ramp mouth: a wall unless the ball rises faster than 3840 (flags[63])
#  32, 35  left lane (y 112, 88): 32 sets holdState 1 (lamp 18), a following 35 fires the ball up
#  33, 41, 34, 42  right lane (y 106, 98, 86, 60): 33 sets holdState 0 (lamp 19) and 34 fires the
#      ball up; 41 arms flags[6] and 42 then counts a lock
#  43  lap counter (115,124), under a wall cap: a wall (code 7) while flags[10] is clear, each hit
#      a lap (lamp 44); with flags[10] the ball passes and is caught at (115,124), rampMode acts
#  47  scoop (71,98): the ball is held there (holdBall) and kicked out, orbit awards (lamp 45)
#  51  (25,136), where its award sparkles: slows the ball (/50)
#  52  hole (8,283) at the foot of the left outlane: holds the ball, puts it back at (115,132) to
#      be kicked out (bonus stages, bonusMode 15)
#  53, 54  ramp on layer 2, entrance then top (flags[25]/[26]); 55, 56 ramp on layer 1 (flags[11],
#      56 = ramp made: lights the jackpot flags[12] and every 3rd the bounty flags[17])
#  60  centre target (100,106): counts hits up to centerHitsNeeded (lamp 46) and starts mode 4 (insert 1)
#  61, 62  left/right inlanes on the guides (advanceMode, lamps 33/34)
# The plunger box (x 165..168, y 270..276) snaps the ball to (167,272); resetBall puts a new
# ball at (155,266) on tile 49, from where it slides down the lane floor into the box.
W, H = 176, 296

def build_map():
    g = canvas(W, H)

    def paint(v, pred, x0=0, x1=W - 1, y0=0, y1=H - 1, only=None):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                if pred(x, y) and (only is None or g[y][x] in only):
                    g[y][x] = v

    def seg_d(px, py, ax, ay, bx, by):
        dx, dy = bx - ax, by - ay
        t = max(0.0, min(1.0, ((px - ax) * dx + (py - ay) * dy) / float(dx * dx + dy * dy)))
        return math.hypot(px - ax - t * dx, py - ay - t * dy)

    line = lambda v, a, b, r, **k: paint(v, lambda x, y: seg_d(x, y, a[0], a[1], b[0], b[1]) <= r, **k)
    disc = lambda v, c, r: paint(v, lambda x, y: math.hypot(x - c[0], y - c[1]) <= r)
    def tri(v, a, b, c):
        s = lambda p, q, x, y: (q[0] - p[0]) * (y - p[1]) - (q[1] - p[1]) * (x - p[0])
        paint(v, lambda x, y: (s(a, b, x, y) >= 0) == (s(b, c, x, y) >= 0) == (s(c, a, x, y) >= 0))
    # flippers: pivot, rest / raised angle (256 per turn), 26 px long
    def flipper(p, rest, up, t_rest, t_up, t_sweep):
        end = lambda a: (p[0] + 26 * math.cos(a * math.pi / 128), p[1] + 26 * math.sin(a * math.pi / 128))
        lo, span = min(rest, up), abs(rest - up)
        paint(t_sweep, lambda x, y: math.hypot(x - p[0], y - p[1]) <= 28 and
              (math.atan2(y - p[1], x - p[0]) * 128 / math.pi - lo) % 256 <= span)
        line(t_up, p, end(up), 2.2)
        line(t_rest, p, end(rest), 2.2)
    flipper((51, 260), 22, -22, 2, 3, 4)
    flipper((112, 260), 106, 150, 5, 6, 7)
    # outer walls (rows 0-1 stay open so a push-out upwards always ends), top arcs
    paint(1, lambda x, y: 2 <= y <= 7 or x <= 5 or x >= 170 or y >= 290)
    paint(1, lambda x, y: x < 36 and y < 36 and math.hypot(x - 36, y - 36) > 30)
    paint(1, lambda x, y: x > 140 and y < 36 and math.hypot(x - 140, y - 36) > 30)
    # plunger lane (x 152..169): divider with a sloped top, gate, new-ball spot, plunger, floor
    paint(1, lambda x, y: 146 <= x <= 151 and y >= 67 + (151 - x))
    line(13, (152, 67), (169, 50), 1.6, only=(0,))
    paint(49, lambda x, y: 152 <= x <= 158 and 254 <= y <= 270)
    paint(50, lambda x, y: 159 <= x <= 169 and 262 <= y <= 284)
    paint(1, lambda x, y: 152 <= x <= 169 and y >= 268 + 0.75 * (x - 155))
    # playfield: top lanes, bumpers, target bank, standup target, orbit sensors, slings
    for x in (38, 62, 86, 110):
        paint(1, lambda xx, y: x <= xx <= x + 3 and 14 <= y <= 32)
    for i, x in enumerate((42, 66, 90)):
        paint(38 + i, lambda xx, y: x <= xx <= x + 19 and 22 <= y <= 23)
    for v, c in ((57, (50, 78)), (58, (96, 72)), (59, (120, 84))):
        disc(v, c, 7)
    disc(27, (90, 60), 3); disc(47, (71, 98), 3); disc(60, (100, 106), 3)
    disc(51, (25, 136), 5)
    paint(1, lambda x, y: 107 <= x <= 123 and 117 <= y <= 121)
    paint(43, lambda x, y: 109 <= x <= 121 and 122 <= y <= 126)
    # lanes: left (14 at the orbit top, 35, 32), right (walled: 42, 34, 41, 33)
    for v, y0, y1 in ((14, 38, 42), (35, 88, 89), (32, 112, 113)):
        paint(v, lambda x, y: 6 <= x <= 30 and y0 <= y <= y1, only=(0,))
    paint(1, lambda x, y: 132 <= x <= 135 and 50 <= y <= 112)
    for v, y in ((42, 60), (34, 86), (41, 98), (33, 106)):
        paint(v, lambda x, yy: 136 <= x <= 145 and y <= yy <= y + 1)
    # ramp mouths (a wall cap, the mouth, 28 under it); the lanes are on layers 1 and 2
    for v, x0 in RAMPS:
        paint(1, lambda x, y: x0 - 2 <= x <= x0 + 14 and 146 <= y <= 148)
        paint(v, lambda x, y: x0 <= x <= x0 + 12 and 149 <= y <= 153)
        paint(28, lambda x, y: x0 <= x <= x0 + 12 and 154 <= y <= 155)
    paint(1, lambda x, y: 6 <= x <= 9 and 116 <= y <= 170)
    for i in range(3):
        paint(44 + i, lambda x, y: 10 <= x <= 11 and 120 + 16 * i <= y <= 133 + 16 * i)
    paint(31, lambda x, y: 124 <= x <= 132 and 128 <= y <= 140)
    paint(37, lambda x, y: 6 <= x <= 30 and 46 <= y <= 47, only=(0,))
    paint(36, lambda x, y: 10 <= x <= 24 and 176 <= y <= 177, only=(0,))
    tri(63, (14, 182), (14, 208), (34, 214))
    tri(30, (131, 182), (131, 208), (111, 214))
    # inlane guides to the flipper pivots, dead space below them filled, pivots solid; left of the
    # left one, behind a divider, the outlane down to the hole 52 at (8,283)
    line(1, (16, 224), (49, 258), 2)
    line(1, (145, 222), (114, 258), 2)
    paint(1, lambda x, y: 13 <= x <= 49 and y > 224 + (x - 16) * 34 / 33.0 or 13 <= x <= 16 and y >= 208)
    paint(1, lambda x, y: x <= 12 and y >= 287)
    disc(52, (8, 283), 3)
    paint(1, lambda x, y: 114 <= x <= 145 and y > 222 + (145 - x) * 36 / 31.0)
    disc(1, (51, 260), 3); disc(1, (112, 260), 3)
    paint(12, lambda x, y: 50 <= x <= 114 and 282 <= y <= 289, only=(0,))
    paint(61, lambda x, y: 35 <= x <= 36 and 214 <= y <= 246, only=(0,))
    paint(62, lambda x, y: 132 <= x <= 133 and 212 <= y <= 240, only=(0,))
    return g

# ramps: mouth tile and left edge of the 13 px wide lane, straight up from the mouth to y 44
RAMPS = ((9, 42), (10, 56))

def ramp_layer(x0, first, last):
    """Layer 1 or 2: open space 8, the ramp's lane (floor 21) walled from y 40 to 160, its two
    events near the bottom and the top; a ball leaving the lane at either end is back on layer 0."""
    g = canvas(W, H, 8)
    for y in range(40, 161):
        for x in list(range(x0 - 4, x0)) + list(range(x0 + 13, x0 + 17)):
            g[y][x] = 1
    for y in range(44, 156):
        for x in range(x0, x0 + 13):
            g[y][x] = first if 140 <= y <= 141 else last if 56 <= y <= 57 else 21
    return g

def map_layer(g):
    """u16 layer record: s16 originX, s16 originY, u16 width, u16 height, u16 mapLen, u16 dataLen,
    mapLen x u16 offsets (row y, tile t at y*(width/16+1)+t), then the tile data: per 16-pixel
    tile of a row, u8 run count + runs of (length-1, value); identical tiles are stored once."""
    per_row, data, seen, tmap = W // 16 + 1, b'', {}, []
    for y in range(H):
        row = g[y] + [0] * (per_row * 16 - W)
        for t in range(per_row):
            px, runs = row[t * 16:t * 16 + 16], []
            for v in px:
                if runs and runs[-1][1] == v:
                    runs[-1][0] += 1
                else:
                    runs.append([1, v])
            tile = bytes([len(runs)] + [b for n, v in runs for b in (n - 1, v)])
            if tile not in seen:
                seen[tile] = len(data); data += tile
            tmap.append(seen[tile])
    tmap.append(tmap[-1])            # spare entry: a read past the last tile stays inside
    return (struct.pack('<hhHHHH', 0, 0, W, H, len(tmap), len(data))
            + b''.join(u16(o) for o in tmap) + data)


def bbox(g, v):
    pts = [(x, y) for y in range(H) for x in range(W) if g[y][x] == v]
    xs, ys = [p[0] for p in pts], [p[1] for p in pts]
    return min(xs), min(ys), max(xs) - min(xs) + 1, max(ys) - min(ys) + 1

# ------------------------------------------------------------- files ----
def math_pak():
    # angle a: 256 per turn, 0 = +x, 64 = +y (down). Entry 0 = cos (cosOf), entry 1 = sin
    # (sinOf), both 64 * value, stored x4 because the loader keeps v << 6 >> 8. Entry 2 is
    # read into spriteW but never used (given 64*tan over 0..45 degrees). Entry 3: 16*sqrt(i),
    # which sqrtOf shifts so that sqrtOf(n) ~ sqrt(n).
    tab = lambda f: b''.join(struct.pack('<i', 4 * int(round(64 * f(i)))) for i in range(257))
    return pak([tab(lambda i: math.cos(i * math.pi / 128)), tab(lambda i: math.sin(i * math.pi / 128)),
                tab(lambda i: math.tan(i * math.pi / 1024)),
                b''.join(struct.pack('<i', int(round(16 * math.sqrt(i)))) for i in range(256))])

CODES = list(range(33, 127))         # glyph k of every font = character 33 + k; space uses metrics[2]

def font_pak():
    out = b''
    for spacing, height, blank in ((1, 12, 4), (1, 12, 4), (1, 6, 2)):
        out += u16(len(CODES)) + u16(255) + u16(spacing) + u16(height) + u16(blank)
        out += b''.join(u16(c) for c in CODES)
    return pak([out])

def text_pak():
    t0 = ['T%d' % i for i in range(240)]          # menu strings (loadTexts(0))
    t1 = ['G%d' % i for i in range(240)]          # in-game strings (loadTexts(1))
    t2 = ['C%d' % i for i in range(90)]           # credits (loadTexts(2), rows tileIndex 0..79, 81)
    # table guide (states 81-86): entries 50..64 and the sub-entries are name#lamp|cameraY[$]
    spot = lambda i: 'T%d#%d|%d%s' % (i, 9 + i % 60, (i * 13) % 108, '$' if i % 3 == 0 else '')
    for i in range(50, 65):
        t0[i] = spot(i)
    offs = [67, 31, 68, 70, 73, 76, 79, 81, 84, 87, 91, 94, 98, 102, 105, 113, 117, 120, 124, 128,
            130, 133, 136, 144, 148]               # PinballCanvas.menuOffsets
    for k in range(2, len(offs)):                  # list rows title#count, then count sub-entries
        n = (offs[k + 1] if k + 1 < len(offs) else 152) - offs[k] - 1
        t0[offs[k]] = 'T%d#%d' % (offs[k], n)
        for j in range(1, n + 1):
            t0[offs[k] + j] = spot(offs[k] + j)
    t0[152] = '#CT152'                             # drawScreen title -> drawTextBlock
    # in-game strings that reach drawTextBlock as the start of a line need the #C header; the
    # ones handed to addMessage bare also carry a message prefix ("@_")
    for i in (1, 30, 32, 34, 36, 38, 40, 42, 64, 104, 109, 113, 124, 125, 136, 137, 148, 149, 150,
              151, 152, 155, 157, 160, 161, 162, 163, 165, 166, 167, 168, 175, 179, 185, 189, 190,
              191, 192, 193, 194, 198, 204, 218, 219, 228, 229, 230):
        t1[i] = '#CG%d' % i
    for i in (181, 187, 188):
        t1[i] = '@_#CG%d' % i
    tab = lambda t: u16(len(t)) + b''.join(u16(len(s)) + s.encode('ascii') for s in t)
    return pak([tab(t0), tab(t1), tab(t2)])

def sprite_and_anim_paks():
    g = build_map()
    T = [0xFF00FF]                                  # palette index 0: transparent everywhere
    img, anim = {}, {}
    # image 0 (entry 0): the table picture, a plain placeholder of the map's size
    img[0] = sprite_entry(canvas(len(g[0]), len(g)), [[0x101830]], ())
    # image 1 (entry 1) + ANIM 0 (loader 10): the 3x4 overlay cells of 58x73 redrawn over the ball
    img[1] = sprite_entry(canvas(174, 292), [T + [0]])
    a = Anim()
    for s in range(12):
        c, r = s % 3, s // 3
        a.seq(a.cell((c * 58, r * 73, 58, 73), c * 58 - 89, r * 73 - 151))
    anim[0] = a
    # image 2 (entry 2) + ANIM 2 (loader 1): cells 1..120 drawn at world (89,150): flippers 2..7,
    # plunger 8, lamps, boxCursor 117/119, the figure 121..124
    im2, x = canvas(128, 48), 0
    flip = {}
    for t in (2, 3, 5, 6):
        bx, by, bw, bh = bbox(g, t)
        for yy in range(bh):
            for xx in range(bw):
                if g[by + yy][bx + xx] == t:
                    im2[yy][x + xx] = 1
        flip[t] = ((x, 0, bw, bh), bx - 89, by - 150); x += bw + 1
    fill(im2, 0, 32, 3, 3, 2); fill(im2, 4, 32, 10, 10, 3); fill(im2, 16, 32, 6, 6, 4)
    fill(im2, 24, 32, 6, 6, 5); fill(im2, 32, 32, 4, 4, 6)
    a = Anim()
    special = {54: (51, 37), 55: (75, 37), 56: (99, 37), 29: (16, 126), 30: (16, 142), 31: (16, 158),
               76: (96, 72), 77: (50, 78), 78: (120, 84), 79: (22, 200), 80: (123, 200), 53: (128, 134),
               18: (24, 116), 19: (140, 116), 33: (31, 232), 34: (128, 226), 44: (115, 131), 45: (71, 105),
               46: (100, 113)}
    grid = 0
    for s in range(125):
        if s in (2, 3, 4, 5, 6, 7):
            r, dx, dy = flip[{2: 2, 3: 2, 4: 3, 5: 5, 6: 5, 7: 6}[s]]
            a.seq(a.cell(r, dx, dy))
        elif s == 8:
            a.seq(a.cell((4, 32, 10, 10), 164 - 89, 283 - 150))
        elif s in (117, 119):
            a.seq(*[a.cell((24, 32, 6 - k, 6 - k), 150 - 89, 40 - 150, 2) for k in range(3)])
        elif s >= 121:
            f = [a.cell((16, 32, 6, 6), 118 - 89, 44 - 150, 4), a.cell((32, 32, 4, 4), 119 - 89, 45 - 150, 4)]
            (a.loop if s in (121, 123) else a.seq)(*f)
        else:
            if s in special:
                cx, cy = special[s]
            else:
                cx, cy = 26 + (grid % 12) * 9, 122 + (grid // 12) * 6; grid += 1
            a.seq(a.cell((0, 32, 3, 3), cx - 1 - 89, cy - 1 - 150))
    anim[2] = a
    img[2] = sprite_entry(im2, [T + [0xF0F0F0, 0xFFE040, 0xC0C0C0, 0xE040E0, 0x40E0E0, 0xFF9020]])
    # image 3 (entry 3) + ANIM 3 (loader 2): HUD digits 5..14 (0-9) and 15..24 (0-9, second set),
    # 25 '+', 26 'x', 27 ',', 28 menu marker, 30..33 value arrows, 37 bonus bar (10 cells),
    # 0..4 ball counter; other sequences show a small dot
    im3 = canvas(176, 56)
    for d in range(10):
        glyph(im3, str(d), d * 10, 0, 3, 1); glyph(im3, str(d), d * 10, 16, 3, 2)
    glyph(im3, '+', 100, 0, 3, 2); glyph(im3, 'X', 110, 0, 3, 2); glyph(im3, ',', 120, 0, 2, 2)
    glyph(im3, '<', 130, 0, 2, 1); glyph(im3, '>', 137, 0, 2, 1)
    glyph(im3, '<', 130, 16, 2, 4); glyph(im3, '>', 137, 16, 2, 4)
    fill(im3, 144, 0, 8, 6, 3); fill(im3, 144, 8, 8, 6, 1); fill(im3, 0, 48, 176, 6, 3)
    a = Anim()
    for s in range(40):
        if 5 <= s <= 24:
            a.seq(a.cell(((s - 5) % 10 * 10, 0 if s < 15 else 16, 9, 15)))
        elif s < 5:
            a.seq(a.cell((max(s - 1, 0) * 10, 16, 9, 15), 2, 2))
        elif s in (25, 26, 27):
            a.seq(a.cell(((s - 15) * 10, 0, 9 if s < 27 else 6, 15)))
        elif s == 28:
            a.loop(a.cell((144, 0, 8, 6), 4, -3, 3), a.cell((144, 8, 8, 6), 4, -3, 3))
        elif 30 <= s <= 33:
            a.seq(a.cell((130 + (s % 2) * 7, 0 if s < 32 else 16, 6, 10), 0, 0))
        elif s == 37:
            a.seq(*[a.cell((0, 48, 17 * (k + 1), 6), 0, 1, 2) for k in range(10)])
        else:
            a.seq(a.cell((144, 0, 4, 4)))
    anim[3] = a
    img[3] = sprite_entry(im3, [T + [0xFFE040, 0xFF9020, 0xFFD080, 0x806040]])
    # SPRITE entry 4: lamp groups (loadStage 3): u8 groups; per group u8 frames; per frame u8 n +
    # n cells. Groups 0..39 (code uses up to 34, 24+side, 30+side); group 20 has 16 frames because
    # gameState 6 waits for its frame count - 15. Cells 9..80 (updateAnimation clears below 81).
    grp = bytes([40])
    for k in range(40):
        n = 16 if k == 20 else 4
        grp += bytes([n]) + b''.join(bytes([2, 9 + (k * 3 + f) % 72, 9 + (k * 3 + f + 36) % 72]) for f in range(n))
    img[4] = grp
    # images 5, 6, 7 (entry 5, frames 0..2 = colours 5, 6, 7) + ANIM 5 (loader 6): fonts.
    # Font 0 and 1 glyphs are 6x10 (3x5 shapes at x2), font 2 glyphs 3x5; cell k of sequence f is
    # the glyph of character 33 + k of font f.
    im5 = canvas(112, 106)
    a, big, small = Anim(), [], []
    for k, c in enumerate(CODES):
        x, y = (k % 16) * 7, (k // 16) * 11
        glyph(im5, chr(c), x, y, 2, 1); big.append(a.cell((x, y, 6, 10)))
        x, y = (k % 16) * 4, 70 + (k // 16) * 6
        glyph(im5, chr(c), x, y, 1, 1); small.append(a.cell((x, y, 3, 5)))
    a.seq(*big); a.seq(*big); a.seq(*small)
    anim[5] = a
    img[5] = sprite_entry(im5, [T + [0xFFF0C0], T + [0xFFA030], T + [0xA06040]])
    # image 4 (entry 6) + ANIM 4 (loader 0): arrows 0/1 left/right, 2/3 up/down, 4/5 left/right lit
    im4 = canvas(48, 12)
    for k, ch in enumerate('<>^V<>'):
        glyph(im4, ch, k * 8, 0, 2, 1 if k < 4 else 2)
    a = Anim()
    for k in range(6):
        a.seq(a.cell((k * 8, 0, 6, 10), -3, -1))
    anim[4] = a
    img[6] = sprite_entry(im4, [T + [0xC08040, 0xFFE040]])
    # image 12 (entry 7) + ANIM 6 (loader 11): menu backdrop, sequence 0 cells 0 and 1 (blank)
    img[7] = sprite_entry(canvas(176, 136), [T + [0]])
    a = Anim(); a.seq(a.cell((0, 0, 176, 136)), a.cell((0, 0, 176, 136))); anim[6] = a
    # image 17 (entry 11, 16 colour frames for loadWorldSprite) + ANIM 10 (loader 8): the ball
    # (sequences 0, 1, 4; centred on the ball position) and arrowCursor's one-shots 2 and 3
    im17 = canvas(32, 8)
    for y in range(7):
        for x in range(7):
            if (x - 3) ** 2 + (y - 3) ** 2 <= 11:
                im17[y][x], im17[y][x + 8] = 1, 2
    fill(im17, 16, 1, 5, 5, 1); fill(im17, 24, 2, 3, 3, 1)
    a = Anim()
    ball, alt = a.cell((0, 0, 7, 7), -3, -3), a.cell((8, 0, 7, 7), -3, -3)
    shrink = [a.cell((0, 0, 7, 7), -3, -3, 2), a.cell((16, 1, 5, 5), -2, -2, 2), a.cell((24, 2, 3, 3), -1, -1, 2)]
    a.seq(ball); a.seq(ball); a.seq(*shrink); a.seq(*shrink[::-1]); a.seq(alt)
    anim[10] = a
    img[11] = sprite_entry(im17, [T + [0xF0F0F0 - 0x0F0F * k, 0xFF6060] for k in range(16)])
    # image 18 (entry 12) + ANIM 11 (loader 9, bonusSprite): ten sequences of one small block
    im18 = canvas(8, 8, 1)
    a = Anim()
    for s in range(10):
        a.seq(a.cell((0, 0, 8, 8)))
    anim[11] = a
    img[12] = sprite_entry(im18, [T + [0xFFD040]])
    # images 13, 14 (entries 13, 14): loading-screen art; entries 8, 9, 10: unused, 1x1
    img[13] = sprite_entry(canvas(100, 40, 1), [T + [0x302040]])
    img[14] = sprite_entry(canvas(80, 20, 1), [T + [0x203040]])
    for e in (8, 9, 10):
        img[e] = sprite_entry(canvas(1, 1), [T + [0]])
    for i in (1, 7, 8, 9):                          # entry 1 is the map; 7..9 are never loaded
        if i not in anim:
            anim[i] = Anim(); anim[i].seq(anim[i].cell((0, 0, 1, 1)))
    # layers 1, 2: the ramps. Layer 3: the same table, open space 8 (back to layer 0) and the gate
    # 13 a wall, so a ball that falls onto the gate (moved to layer 3) is pushed off it along a
    # real normal; just above the gate the floor is 11, which keeps it there while it rolls off
    l3 = [[{0: 8, 13: 1}.get(v, v) for v in row] for row in g]
    for x in range(146, 170):
        for y in range(61 - (x - 152), 67 - (x - 152)):
            if g[y][x] == 0:
                l3[y][x] = 11
    layers = [g, ramp_layer(RAMPS[0][1], 55, 56), ramp_layer(RAMPS[1][1], 53, 54), l3]
    anim_entries = [anim[i].data() for i in range(12)]
    anim_entries[1] = u16(len(layers)) + b''.join(map_layer(l) for l in layers)
    return pak([img[i] for i in range(15)]), pak(anim_entries)

# --------------------------------------------------------- scripts ----
# VIDEO_*.pak entry 0: u32 stepsLen, u32 drawLen, steps, draw. A step table at offset o: u8 count,
# count x u32 draw offsets, s8 step to loop back to (<0: end, flags[111]). A draw block: u16
# command count, u16 columns, u16 rows, commands: 1 = fill (u8 colour), 2 = RLE (u16 n, n bytes
# colour<<6 | run). One command runs per advanceScript call; a grid cell is 2x1 at a 2x2 step.
def video_pak(tables, cols, rows):
    """tables: {offset: (step count, commands per step, loop)}"""
    draw = b''
    def block(ncmd, k):
        nonlocal draw
        cmds = []
        for c in range(ncmd):
            if c % 2 == 0:
                cmds.append(bytes([1, 0]))
            else:
                runs = []
                for r in range(rows):
                    colour = 1 + (r + k + c) % 3 if (r + k + c) % 4 == 0 else 0
                    left = cols
                    while left:
                        n = min(63, left); runs.append(colour << 6 | n); left -= n
                cmds.append(bytes([2]) + u16(len(runs)) + bytes(runs))
        off = len(draw)
        draw += u16(ncmd) + u16(cols) + u16(rows) + b''.join(cmds)
        return off
    ends = sorted((o, o + 4 * t[0] + 2) for o, t in tables.items())
    assert all(a[1] <= b[0] for a, b in zip(ends, ends[1:])), 'step tables overlap'
    steps = bytearray(ends[-1][1])
    for o, (n, ncmd, loop) in sorted(tables.items()):
        steps[o] = n
        for k in range(n):
            steps[o + 1 + 4 * k:o + 5 + 4 * k] = u32(block(ncmd, k))
        steps[o + 1 + 4 * n] = loop & 0xFF
    return pak([u32(len(steps)) + u32(len(draw)) + bytes(steps) + draw])

def bgm_pak():
    songs = []
    for i in range(23):
        ev = b'\x00\xFF\x51\x03\x07\xA1\x20' + bytes([0, 0xC0, i % 8 * 8])
        for k, step in enumerate((0, 4, 7, 12)[:2 + i % 3]):
            n = 48 + (i * 5) % 24 + step
            ev += bytes([0, 0x90, n, 100, 0x30, 0x80, n, 64])
        ev += b'\x00\xFF\x2F\x00'
        songs.append(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev)
    return pak(songs)

def main():
    save('MATH.pak', math_pak())
    save('FONT.pak', font_pak())
    save('TEXT.pak', text_pak())
    sprite, anim = sprite_and_anim_paks()
    save('SPRITE.pak', sprite)
    save('ANIM.pak', anim)
    # BASIC2: the HUD animations (32..50, 62, 88) and the cut-scenes that setPendingAction names
    # (10 .. 134), which updateScenes plays in the HUD strip; OPTIONAL 18..36: the scene videos
    hud = dict.fromkeys((10, 16, 32, 38, 44, 50, 56, 72, 82, 88, 94, 112, 118, 134), (1, 1, -1))
    for name, tables, cols, rows in (
            ('VIDEO_LOGO', {0: (1, 30, -1), 6: (1, 2, -1)}, 88, 24),
            ('VIDEO_MENU', {0: (1, 2, -1), 6: (1, 4, 0), 12: (2, 4, 0)}, 88, 20),
            ('VIDEO_OPTIONAL', {0: (1, 30, -1), 6: (1, 30, -1), 12: (1, 20, -1),
                                **dict.fromkeys((18, 24, 30, 36), (1, 20, -1))}, 86, 12),
            ('VIDEO_LCHANCE', {0: (6, 8, 5)}, 86, 12),
            ('VIDEO_BASIC', {0: (4, 20, 0), 62: (3, 10, -1)}, 86, 12),
            ('VIDEO_BASIC2', {**hud, 62: (2, 10, -1)}, 86, 12)):
        save(name + '.pak', video_pak(tables, cols, rows))
    save('BGM.pak', bgm_pak())
    save('splash.png', png(canvas(176, 220), [0x181028]))
    img = canvas(56, 68); fill(img, 0, 55, 56, 13, 1)
    save('igaparts.png', png(img, [0x000000, 0xE0A020], [0]))

if __name__ == '__main__':
    main()
