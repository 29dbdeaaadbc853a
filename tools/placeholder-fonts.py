#!/usr/bin/python3
# Makes the two font assets the question views load (fonts/Noto-Sans-SC-*.otf) as tiny
# placeholder fonts: the real Noto Sans SC files are not in the tree. Needs Debian's
# python3-fonttools. Usage: tools/placeholder-fonts.py src/main/assets/fonts
import sys
from fontTools.fontBuilder import FontBuilder
from fontTools.pens.ttGlyphPen import TTGlyphPen


def build(path, style):
    fb = FontBuilder(1000, isTTF=True)
    fb.setupGlyphOrder([".notdef", "space"])
    fb.setupCharacterMap({0x20: "space"})
    pen = TTGlyphPen(None)
    pen.moveTo((100, 0)); pen.lineTo((100, 700)); pen.lineTo((500, 700)); pen.lineTo((500, 0)); pen.closePath()
    fb.setupGlyf({".notdef": pen.glyph(), "space": TTGlyphPen(None).glyph()})
    fb.setupHorizontalMetrics({".notdef": (600, 100), "space": (300, 0)})
    fb.setupHorizontalHeader(ascent=880, descent=-120)
    fb.setupNameTable({"familyName": "Leaf Placeholder", "styleName": style})
    fb.setupOS2(sTypoAscender=880, sTypoDescender=-120, usWinAscent=880, usWinDescent=120)
    fb.setupPost()
    fb.save(path)


for style in ("Regular", "Medium"):
    build("%s/Noto-Sans-SC-%s.otf" % (sys.argv[1], style), style)
