#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources/bin/ (read at run time as "/bin/...").

- uidata.bin: the UI layout GameUi.loadUiData reads (sub-image rows, then groups of
  states of frames, all big-endian shorts). Frames hold triples (sub-image, dx, dy);
  marker sub-images (negative id, width in [4], height in [5]) give the layout rects.
- The PNGs GameUi.loadImages names and the unit sprite sheets.
- music.wav: a short silent track.

All art is PLACEHOLDER: every image is one plain colour at the size the code relies on.
Run: python3 tools/make_resources.py   (standard library only)
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'bin')

# ---------------------------------------------------------------- images
# name: (width, height, colour). Slot numbers are GameUi.images indices.
IMAGES = {
    'hetu.png': (240, 320, 0x34445c),              # slot 5: backgrounds, boxes (dark blue-grey)
    'shizi03.png': (240, 320, 0xd8a83c),           # slot 21: highlights, buttons, arrows (gold)
    'fengmmianbeijing.png': (240, 320, 0x203048),  # slot 7 (not used by the layout)
    'aw-2.png': (240, 320, 0x283850),              # slot 9 (not used by the layout)
    'ddd.png': (240, 320, 0x182838),               # slot 8 (not used by the layout)
    'gameui.png': (240, 64, 0x303c34),             # slot 3: HUD plates
    'hp.png': (60, 6, 0xe03030),                   # slot 15: energy bar
    'hp1.png': (60, 6, 0xf0f0f0),                  # slot 16: energy bar, blink
    'zhuangdang.png': (60, 6, 0xe0c040),           # slot 17: reload bar
    'planetime.png': (60, 6, 0x40c0e0),            # slot 18: plane charge bar
    'shizi01.png': (88, 10, 0xf0f0c0),             # slot 19: digits 0-9 and ':', 8 px cells
    'shizi02.png': (88, 10, 0xf0f0c0),             # slot 20: same, for the timer
    'black-star.png': (4, 4, 0x900000),            # slot 22: hostile (256) on the mini-map
    'red-star.png': (4, 4, 0xffe020),              # slot 23: civilian (64) on the mini-map
    'over.png': (240, 320, 0x101018),              # slot 24: ending background
    # unit sprite sheets
    'hero.png': (32, 16, 0x2050ff),
    'tank.png': (32, 16, 0x60a0ff),
    'ally.png': (20, 10, 0x30c030),
    'civilian.png': (20, 10, 0xe0d020),
    'soldier.png': (20, 10, 0xe02020),
    'ufo.png': (40, 12, 0xa030e0),
    'fortress.png': (64, 32, 0x802020),
    'effects.png': (12, 6, 0xff9020),
}
SLOT_FILE = {5: 'hetu.png', 21: 'shizi03.png', 3: 'gameui.png'}
BG, ACC, HUD = 5, 21, 3


def png(w, h, rgb):
    """An 8-bit RGB (colour type 2) PNG filled with one colour."""
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    row = b'\x00' + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def wav(seconds=0.5, rate=8000):
    """Silent PCM WAV, mono, 8-bit unsigned."""
    data = b'\x80' * int(seconds * rate)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


# ---------------------------------------------------------------- sub-images
subs = []  # rows: drawable [slot, sx, sy, w, h]; marker [id<0, 0, 0, 0, w, h]


def _row(row):
    if row not in subs:
        subs.append(row)
    return subs.index(row)


def sub(slot, w, h):
    return _row([slot, 0, 0, w, h])


def marker(w, h):
    found = [i for i, r in enumerate(subs) if r[0] < 0 and r[4:] == [w, h]]
    return found[0] if found else _row([-1 - sum(r[0] < 0 for r in subs), 0, 0, 0, w, h])


def size(index):
    r = subs[index]
    return (r[4], r[5]) if r[0] < 0 else (r[3], r[4])


def part(index, left, top):
    """Triple placing a sub-image's top-left corner at (left, top) from the frame centre."""
    w, h = size(index)
    return [index, left + (w >> 1), top + (h >> 1)]


# Parts drawn into a rect: coordinates from the rect centre.
def fill(slot, w, h, dx=0, dy=0):
    return part(sub(slot, w, h), dx - w // 2, dy - h // 2)


def outline(slot, w, h, dx=0, dy=0, t=2):
    left, top = dx - w // 2, dy - h // 2
    return (part(sub(slot, w, t), left, top) + part(sub(slot, w, t), left, top + h - t)
            + part(sub(slot, t, h), left, top) + part(sub(slot, t, h), left + w - t, top))


def pips(slot, n, dx=0, dy=0):
    """n small squares in a row (tells the main-menu items apart)."""
    return sum((fill(slot, 6, 6, dx - 5 * (n - 1) + 10 * j, dy) for j in range(n)), [])


def arrow(right, heights):
    """Three strips, shortest at the tip (left or right)."""
    return sum((fill(ACC, 4, h, 4 - 4 * j if right else 4 * j - 4) for j, h in enumerate(heights)), [])


# Parts drawn full screen (drawFrameClipped, centre 120,160): screen coordinates, top-left.
def box(slot, x, y, w, h):
    return part(sub(slot, w, h), x - 120, y - 160)


def frame_box(slot, x, y, w, h):
    return outline(slot, w, h, x + w // 2 - 120, y + h // 2 - 160)


def rects(*rs):
    """Markers, in rect-index order, each given as screen (x, y, w, h)."""
    return sum((part(marker(w, h), x - 120, y - 160) for x, y, w, h in rs), [])


# ---------------------------------------------------------------- layout (240x320)
sub(BG, 240, 320)  # sub-image 0: full background; also the one-short filler of unused frames
FILLER = [0]
BTN_L, BTN_R = (4, 294, 60, 24), (176, 294, 60, 24)    # soft-key buttons, bottom corners
LBL_L, LBL_R = (4, 298, 60, 16), (176, 298, 60, 16)    # their labels
TITLE, PANEL = (20, 36, 200, 24), (16, 108, 208, 160)  # spare rects some screens keep
BANNERS = box(BG, 0, 0, 240, 64) + box(ACC, 0, 64, 240, 2) + box(BG, 0, 284, 240, 36) + box(ACC, 0, 282, 240, 2)


ui = {}  # frame 0-21 of group 0, state 0
ui[0] = box(BG, 0, 0, 240, 320)                          # main menu / results background
ui[1] = ui[2] = ui[21] = BANNERS                         # level select, settings/help, pause
ui[3] = fill(BG, 200, 40)                                # level slot
ui[4] = ui[5] = ui[19] = fill(ACC, 8, 8)                 # not used by the code
ui[6] = outline(ACC, 204, 44)                            # settings row highlight
ui[7], ui[8] = arrow(False, (4, 10, 16)), arrow(False, (8, 14, 20))  # left arrow, pressed
ui[9], ui[10] = arrow(True, (4, 10, 16)), arrow(True, (8, 14, 20))   # right arrow, pressed
ui[11] = fill(ACC, 24, 24) + fill(BG, 12, 12)            # vibration row icon
ui[12] = fill(ACC, 24, 24)                               # sound row icon
ui[13] = fill(BG, 160, 30)                               # pause item
ui[14] = outline(ACC, 164, 34)                           # pause item highlight
ui[15] = fill(BG, 200, 120) + outline(ACC, 200, 120)     # dialog box
ui[16] = ui[17] = fill(ACC, 60, 24)                      # left / right soft-key button
ui[18] = fill(ACC, 24, 24)                               # HUD part blinking when the plane is ready
ui[20] = fill(ACC, 160, 28) + fill(BG, 152, 20)          # chapter title plate

group0 = [
    [ui[i] for i in range(22)],
    [outline(ACC, 204 + 2 * k, 44 + 2 * k) for k in (0, 1, 2, 1)],  # 1: level highlight (loops)
    [fill(ACC, w, 28) for w in (40, 80, 112, 128)],                  # 2: menu highlight, grows wide
    [fill(ACC, 128, h) for h in (8, 16, 24, 28)],                    # 3: menu highlight, grows tall
    [pips(BG, i + 1) for i in range(6)],                             # 4: item overlays
]

# 65536 main menu: [0-5] item slots (highlight), [6-11] the same slots (overlay)
items = [(60, 98 + 30 * i, 120, 24) for i in range(6)]
main_menu = (box(ACC, 40, 36, 160, 40)
             + sum((frame_box(ACC, *r) + pips(ACC, i + 1, r[0] + 60 - 120, r[1] + 12 - 160)
                    for i, r in enumerate(items)), [])
             + rects(*(items + items)))

# 131072 help/about: [2] text (short, so the about text scrolls), [5] back label, [10] back button; the rest spare
help_rects = rects(TITLE, PANEL, (20, 130, 200, 48), BTN_L, LBL_L, LBL_R,
                   (20, 76, 200, 24), (212, 108, 8, 8), (212, 260, 8, 8), (20, 272, 200, 8), BTN_R)

# 196608 settings: rows at y 138 (sound), 188 (vibration), 238 (difficulty)
def row(cy):
    return dict(row=(20, cy - 20, 200, 40), icon=(30, cy - 12, 56, 24), left=(110, cy - 10, 16, 20),
                opt=(128, cy - 12, 60, 24), right=(190, cy - 10, 16, 20))
s, v, d = row(138), row(188), row(238)
settings_rects = rects(TITLE, BTN_L, BTN_R, PANEL, s['row'], v['row'], s['icon'], v['icon'],
                       s['left'], v['left'], s['right'], v['right'], s['opt'], v['opt'], LBL_L, LBL_R,
                       d['row'], d['icon'], d['left'], d['opt'], d['right'])

# 262144 level select: [1-4] slots, [7] chapter title, [8-11] names, [12-15] stars, [18]/[19] arrows
level_rects = rects((20, 70, 200, 190), *([(20, 70 + 50 * i, 200, 40) for i in range(4)]
                    + [BTN_L, BTN_R, (40, 22, 160, 28)]
                    + [(24, 82 + 50 * i, 100, 16) for i in range(4)]
                    + [(136, 82 + 50 * i, 80, 16) for i in range(4)]
                    + [LBL_L, LBL_R, (14, 26, 16, 20), (210, 26, 16, 20)]))

# 458752 results: [0] title, [1-8] labels, [9] time, [10-15] values, [16] stars (first star at its x)
results = (frame_box(ACC, 12, 48, 216, 212)
           + rects((60, 24, 120, 20), *([(20, 56 + 26 * i, 110, 16) for i in range(8)]
                   + [(140, 56 + 26 * i, 80, 16) for i in range(7)] + [(160, 238, 80, 16)])))

# 524290 dialog: [0] box, [1] title, [2] body, [3]/[4] buttons, [5] "press any key", [6]/[7] labels
dialog_rects = rects((20, 100, 200, 120), (30, 108, 180, 16), (30, 132, 180, 56),
                     BTN_L, BTN_R, (30, 196, 180, 16), LBL_L, LBL_R)
# 524291 task brief: [0] panel, [1] title, [2] scrolling text
brief = frame_box(ACC, 8, 38, 224, 244) + rects((10, 40, 220, 240), (20, 44, 200, 24), (20, 76, 200, 196))

# 589824-589828 battle HUD (slot 3 only)
top_bar = box(HUD, 0, 0, 72, 34) + rects((6, 5, 60, 6), (6, 15, 60, 6), (6, 25, 60, 6))
middle = box(HUD, 204, 66, 36, 36) + rects((208, 70, 28, 28))
mini_map = frame_box(HUD, 176, 0, 64, 64) + rects((178, 2, 60, 60))
timer = box(HUD, 0, 38, 60, 14) + rects((2, 40, 56, 10))
counter = box(HUD, 0, 54, 36, 14) + rects((2, 56, 32, 10))

# 655360 pause menu: [0-3] items, [4-7] labels, [8]/[9] buttons, [10]/[11] button labels
pause_rects = rects(*([(40, 113 + 38 * i, 160, 30) for i in range(4)]
                      + [(40, 120 + 38 * i, 160, 16) for i in range(4)] + [BTN_L, BTN_R, LBL_L, LBL_R]))

groups = [
    group0,
    [[main_menu]],                                         # 1
    [[help_rects]],                                        # 2
    [[settings_rects]],                                    # 3
    [[level_rects]],                                       # 4
    [[FILLER]], [[FILLER]],                                # 5, 6: unused
    [[results]],                                           # 7
    [[FILLER, FILLER, dialog_rects, brief]],               # 8
    [[top_bar, middle, mini_map, timer, counter]],         # 9
    [[pause_rects]],                                       # 10
]


def uidata():
    vals = [len(subs)]
    for r in subs:
        vals += [len(r)] + r
    vals.append(len(groups))
    for g in groups:
        vals.append(len(g))
        for st in g:
            vals.append(len(st))
            for fr in st:
                vals += [len(fr)] + fr
    return struct.pack('>%dh' % len(vals), *vals)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    files = {'uidata.bin': uidata(), 'music.wav': wav()}
    files.update((name, png(*spec)) for name, spec in IMAGES.items())
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-22s %6d bytes' % (name, len(data)))
