package app.game;

import model.Unit;
import app.model.Unit2;
import app.model.UnitDef;

import system.AppConfig;
import app.game2.ButtonDrawer;
import game.unit.BattleUnit;
import game.unit.MapUnit;
import unit.Tile;
import game.unit.TileMap;
import java.util.Vector;

import ralrarex.android.io.BitOps;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.ResourceTree;
import ralrarex.android.math.Interpolation;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.SpriteBank;
import ralrarex.android.ui.TextBlock;

public final class GameScreen {
    public static String authParams = "uid=1&sid=PL91";
    public static String baseUrl2 = null;
    public static int[] SCORE_STEPS = {0, 1, 6, 7, 10, 14};

    public ResourceTree state;

    public SpriteBank panelLeft;

    public Unit2[] units;

    public Unit[] stages;

    public int phase;

    public SpriteBank mainSprites;

    public SpriteBank effectSprites;

    public Vector activeTexts = new Vector();

    public UnitDef[] groups = new UnitDef[0];

    public TileMap[] maps = new TileMap[2];

    public Vector drawOps = new Vector();

    public void assignTargets(MapUnit source) {
        UnitDef skill = source.type;
        Vector attackers = maps[0].effectsByLayer[1];
        int maxHp = source.getMaxHealth();
        BattleUnit protect = null;
        Vector candidates = new Vector();
        for (int i = 0; i < attackers.size(); i++) {
            BattleUnit attacker = (BattleUnit) attackers.elementAt(i);
            Unit def = attacker.getBoard();
            // This unit is held outside the candidate list and always takes one of the skill's
            // action slots.
            if (def.hasFlag(256) && phase == 3) {
                // The last such unit is always given the source.
                protect = attacker;
                continue;
            }
            if (attacker.mass != 0 || attacker.owner != -1 || def.hasFlag(32 | 256 | 512)) {
                continue;
            }
            if (attacker.counter < skill.getMinCounter() || attacker.target == null || attacker.carried != null || attacker.canAct(260)) {
                continue;
            }
            MapUnit c = attacker.target;
            int dx = c.tile.column - source.tile.column;
            int dy = c.tile.row - source.tile.row;
            int dz = Math.abs(source.tile.layer - c.tile.layer);
            // Each level of height difference counts as 12 tiles.
            int dist = (dx * dx + dy * dy) + dz * 12 * 12;
            // The counter is turned into a percentage of the source's maximum health and clamped
            // to 0..200, so the multiplier applied below runs from 3x (at 0) down to 1x (at 200).
            int life = clampInt(attacker.counter * 100 / maxHp, 0, 200);
            // For example, dx=3, dy=4 and dz=1 give 9+16+144=169, and life 50 turns that into
            // 250*169/100=422.
            dist = (300 - life) * dist / 100;
            // A candidate standing on the source's own tile would otherwise weigh 0 and could
            // never be picked by the weighted draw.
            if (dist <= 0)
                dist = 1;
            candidates.addElement(new int[]{i, dist});
        }
        // Sort candidates by ascending weight.
        for (int i = 0; i < candidates.size() - 1; i++) {
            for (int j = candidates.size() - 1; j > i; j--) {
                int[] a = (int[]) candidates.elementAt(j - 1);
                int[] b2 = (int[]) candidates.elementAt(j);
                if (a[1] > b2[1]) {
                    candidates.setElementAt(b2, j - 1);
                    candidates.setElementAt(a, j);
                }
            }
        }
        // Any candidates beyond the front 10 are ignored.
        while (candidates.size() > 10) {
            candidates.removeElementAt(candidates.size() - 1);
        }
        int count = skill.actionCount;
        // The protect unit uses up one of actionCount's slots. If actionCount is 1, no candidate
        // is chosen at all.
        if (protect != null) {
            protect.carried = source;
            count--;
        }
        // Each chosen candidate is removed, so no unit is assigned twice. The loop also stops
        // early once there are fewer candidates than slots.
        for (int i = 0; i < count && candidates.size() > 0; i++) {
            int total = 0;
            for (int j = 0; j < candidates.size(); j++) {
                total += ((int[]) candidates.elementAt(j))[1];
            }
            // Choose a target from the candidates with weighted random choice.
            int r = randomInt(total);
            int j = 0;
            int sum = 0;
            while (j < candidates.size()) {
                sum += ((int[]) candidates.elementAt(j))[1];
                if (r < sum)
                    break;
                j++;
            }
            if (j >= candidates.size()) {
                j = r;
            }
            ((BattleUnit) attackers.elementAt(((int[]) candidates.elementAt(j))[0])).carried = source;
            candidates.removeElementAt(j);
        }
    }

    public void addMarker(BattleUnit source) {
        drawOps.addElement(new int[]{4, source.armor, 0});
    }

    public void drawMarkers(Canvas g) {
        for (int i = 0; i < drawOps.size(); i++) {
            int[] op = (int[]) drawOps.elementAt(i);
            if (op[0] == 7 && op[2] >= 0) {
                // The number rises from 236 as op[2] advances.
                int y = 236 - Interpolation.interpolate(0, 6, 4, op[2], 100) - 2;
                drawNumberString(g, 11, String.valueOf(op[1]), 234, y, 0, 68);
            }
        }
    }

    public void drawEvents(Canvas g, int offset) {
        drawList(g, offset, false);
    }

    /** Draws the queued effects; op[0] selects the kind of each entry. */
    public void drawEventEffects(Canvas g, int ox, int oy) {
        for (int i = 0; i < drawOps.size(); i++) {
            int[] op = (int[]) drawOps.elementAt(i);
            int kind = op[0];
            if (kind == 4) {
                BattleUnit eu = findEntryById(maps[0], op[1]);
                if (eu == null || !eu.canPerformOrder()) {
                    continue;
                }
                if ((eu.map.tileAt(eu.floor, eu.posX, eu.posY).flags & 0x400) == 0) {
                    continue;
                }
                int x = eu.dirty - ox;
                int y = eu.dragOffset - TileMap.toPixels(eu.floor) - oy - 4;
                mainSprites.draw(g, x, y, 91, op[2]);
                continue;
            }
            if (kind == 5) {
                BattleUnit eu = findEntryById(maps[0], op[1]);
                if (eu == null || !eu.canPerformOrder()) {
                    continue;
                }
                if ((eu.map.tileAt(eu.floor, eu.posX, eu.posY).flags & 0x400) == 0) {
                    continue;
                }
                int x = eu.dirty - ox - 5;
                int y = eu.dragOffset - TileMap.toPixels(eu.floor) - Interpolation.interpolate(2, 10, 4, op[2], 100) - 18 - oy - 5;
                mainSprites.draw(g, x, y, 92, 1);
                continue;
            }
            if (kind == 6) {
                BattleUnit eu = findEntryById(maps[0], op[1]);
                if (eu == null || !eu.canPerformOrder()) {
                    continue;
                }
                if ((eu.map.tileAt(eu.floor, eu.posX, eu.posY).flags & 0x400) == 0) {
                    continue;
                }
                int x = eu.dirty - ox + 2;
                // The vertical term is a parabola in op[2]. It gives 0 at op[2]=0, -10 at op[2]=10
                // (the highest point) and 0 again at op[2]=20.
                int y = eu.dragOffset - 22 - TileMap.toPixels(eu.floor) +
                        ((op[2] - 10) * (op[2] - 10) - 100) / 10 - 10 - oy;
                mainSprites.draw(g, x, y, 47, 0);
                continue;
            }
            if (kind != 7) {
                TileMap map = maps[op[1]];
                // Cells are indexed [op[4]][op[3]], so the row comes first. A tile occupied by
                // another is tested through the occupying tile's flags.
                Tile eu = map == null ? null : map.layers[op[2]].cells[op[4]][op[3]];
                if (eu == null || ((eu.isOccupiedByOther() ? eu.getTile().tile :
                        eu).flags & 0x400) == 0) {
                    continue;
                }
                if ((kind == 0)) {
                    int val = op[8];
                    // In this mode the value is shown divided by 100.
                    if (state.ints[13] == 1) {
                        val /= 100;
                    }
                    // Count trailing zero groups that are replaced by a unit sprite.
                    int dec = -1;
                    int check = 100;
                    if (val > 0) {
                        for (int j = 0; j < 7; j++) {
                            if (val % check == 0) {
                                check *= 10;
                                dec++;
                            } else {
                                break;
                            }
                        }
                    }
                    int chop = 0;
                    if (dec != -1) {
                        // chop is the number of digits dropped (2+dec), plus one separator for
                        // every three of them. For 5000: 2+1+3/3 = 4 characters.
                        chop = 2 + dec + (2 + dec) / 3;
                    }
                    // The width is measured on the unchopped value. The extra 9 pixels are for the
                    // leading sign sprite drawn at x.
                    int dispW = 8 * String.valueOf(val).length() + 9;
                    int x = op[5] - dispW / 2 - ox;
                    int y = op[6] - Interpolation.interpolate(2, 10, 4, op[7], 100)
                            - 2 - oy;
                    String str = formatNumber(val);
                    str = str.substring(0, str.length() - chop);
                    if (state.ints[13] == 0) {
                        mainSprites.sheets[59].draw(g, x, y, mainSprites.image, 11);
                    } else {
                        mainSprites.sheets[59].draw(g, x, y, mainSprites.image, 12);
                    }
                    x += 9;
                    boolean after_first_comma = false;
                    for (int j = 0; j < str.length(); j++) {
                        char c = str.charAt(j);
                        // A comma gets no glyph of its own. Frame 10 is overlaid 2 px to the left
                        // of the digit that follows it.
                        if (c == ',') {
                            after_first_comma = true;
                            continue;
                        }
                        mainSprites.sheets[59].draw(g, x, y, mainSprites.image, c - '0');
                        if (after_first_comma) {
                            mainSprites.sheets[59].draw(g, x - 2, y, mainSprites.image, 10);
                            after_first_comma = false;
                        }
                        x += 8;
                    }
                    if (dec != -1) {
                        mainSprites.sheets[60].draw(g, x, y, mainSprites.image, dec);
                    }
                } else if (kind == 1) {
                    int x = op[5] - ox;
                    int y = op[6] - Interpolation.interpolate(2, 10, 4, op[7], 100)
                            - 2 - oy;
                    mainSprites.draw(g, x - 4 - 1, y + 6, 30, 0);
                    drawNumberFormatted(g, 11, "", op[8], "", x + 2, y, 0, 1);
                } else if (kind == 2) {
                    // Kind 2 positions are stored in thousandths of a pixel.
                    int x = op[5] / 1000 - ox;
                    int y = op[6] / 1000 - oy;
                    effectSprites.draw(g, x, y, 78, op[8]);
                } else if (kind == 3) {
                    int x = op[5] - ox;
                    int y = op[6] - oy;
                    // The effect advances one frame for every two ticks of op[7].
                    effectSprites.draw(g, x, y, 81, op[7] / 2);
                }
            }
        }
    }

    // #region Draw helpers
    public void drawNumberIcon(Canvas g, int x, int y, int k) {
        if (k < 100) {
            mainSprites.draw(g, x, y, (state.ints[13] == 0) ? 15 : 129, k);
        } else {
            int k2 = k % 100;
            mainSprites.draw(g, x, y, (state.ints[13] == 0) ? 15 : 129, 27);
            g.setClip(x + 2, y + 2, 12.0F, 12.0F);
            drawDecor(g, x + 9, y + 12, k2, 0, 0);
            g.resetClip();
        }
    }

    public void drawFrame(Canvas g, int left, int top, int w, int h) {
        drawPanel(g, left, top, w, h, 0);
    }

    public void drawPanel(Canvas g, int left, int top, int w, int h, int type) {
        // The w and h parameters arrive as right and bottom edges. Here they become the width and
        // height.
        w -= left;
        h -= top;
        g.setColor(Canvas.rgb(0xFF, 0xFF, 0xFF));
        g.fillRect(left, top, w, h);
        g.setColor(Canvas.rgb(0x9A, 0xDC, 0xFC));
        g.drawRect(left, top, w - 1, h - 1);
        g.setColor(Canvas.rgb(0x85, 0xCF, 0xF2));
        g.drawRect(left + 1, top + 1, w - 2 - 1, h - 2 - 1);
        // The four corner sprites are frames type+0..type+3, in the order top-left, top-right,
        // bottom-right, bottom-left.
        mainSprites.sheets[3].draw(g, left, top, mainSprites.image, 0 + type);
        mainSprites.sheets[3].draw(g, left + w, top, mainSprites.image, 1 + type);
        mainSprites.sheets[3].draw(g, left + w, top + h, mainSprites.image, 2 + type);
        mainSprites.sheets[3].draw(g, left, top + h, mainSprites.image, 3 + type);
    }

    public void drawTile(Canvas g, int x, int y, int dir, int keyframe, int frame, Unit map) {
        drawSpriteLayer(g, x, y, dir, keyframe, frame, map, 0, -1, -1, 0);
    }

    public void drawTileScaled(Canvas g, int x, int y, int dir, int keyframe, int frame, Unit map, int zoom) {
        drawSpriteLayer(g, x, y, dir, keyframe, 1, map, 0, -1, -1, 0);
    }

    public void drawUnit(Canvas g, int x, int y, int dir, int mirror, BattleUnit u) {
        int flags = 0;
        if (BitOps.testBits(u.flags, 1)) {
            flags |= 4;
        }
        drawSpriteLayer(g, x, y, dir, mirror, u.direction, u.getBoard(), flags, u.attackOffset, u.command, u.baseAttack);
    }

    public void drawCaption(Canvas g, int w, int h, int oy, String msg) {
        msg = LocaleStrings.translate(msg);
        // Reformat the text before the last space
        int pSpace = msg.lastIndexOf(' ');
        if (pSpace != -1) {
            String msg1 = msg.substring(0, pSpace);
            String msg2 = LocaleStrings.formatText(msg1);
            // This is a reference comparison. The text is rebuilt only when formatText returns a
            // different object.
            if (msg1 != msg2) {
                msg = msg2 + msg.substring(pSpace);
            }
        }
        Font oldFont = g.getFont();
        // The box is centred on x=120 of the 240-pixel layout.
        int left = 120 - w / 2;
        int top = 120 - h / 2 + oy;
        // Shadow
        g.setColor(Canvas.rgb(0, 12, 95));
        g.drawRect(left - 1, top - 2, w + 1, h + 2);
        // Fill
        g.setColor(Canvas.rgb(184, 232, 254));
        g.fillRect(left, top - 1, w, h);
        // Top shadow
        g.setColor(Canvas.rgb(153, 204, 255));
        g.drawRect(left, top - 1, w - 1, 17.0F);
        // Header strip
        drawStrip(g, left + 1, top, mainSprites.sheets[10], mainSprites.image, 0, 1000, 1000, w - 2, -1);
        // Fill
        g.setColor(Canvas.rgb(204, 237, 253));
        g.drawRect(left, top - 1 + 18, w - 1, h - 18);
        // Bottom shadow
        g.setColor(Canvas.rgb(151, 213, 243));
        g.fillRect(left, top - 1 + h, w, 1.0F);
        g.fillRect(left + w - 1, top - 1 + 18, 1.0F, h - 18);
        // Message text
        g.setColor(Canvas.rgb(245, 255, 241));
        g.drawString(msg, 120.0F - oldFont.stringWidth(msg) / 2.0F, 120 - h / 2 - 1 + oy + 3);
    }

    public void drawLevelBadge(Canvas g, int x, int y, boolean selected, int cur, boolean clear, int flip, int timer) {
        drawItem(g, groups[138], x, y, cur, true, false);

        if (flip != -1) {
            // Sprites listed in the unit's size entry
            Unit2 ig = units[flip];
            int[][] szi = UnitDef.SIZE_DATA[ig.terrainMods[0][0]];
            for (int i = 1; i < szi.length; i++) {
                int mi = 42 - 2;
                int ai = (x + 22 - 4);
                int aj = (y + 11 - mi);
                drawEffectSprite(g, ai + szi[i][0] - 24, aj + szi[i][1] + 8, szi[i][2], 73,
                        (timer / szi[0][0]) % effectSprites.sheets[73].getFrameCount());
            }
            // Blend level cycles every 40 frames
            int val = timer;
            int[][] cs = new int[][]{new int[]{0, 128, 220}, new int[]{20, 160, 200}, new int[]{40, 128, 220}};
            // Each 40-frame cycle has two 20-frame halves. ai falls from 100 to 0 across each half
            // and blends between successive cs entries.
            int ci = (val % 40 < 20) ? 0 : 1;
            int ai = Interpolation.interpolate(100, 0, cs[ci + 1][0] - cs[ci + 0][0], (val % 40) - cs[ci + 0][0], 0);
            int[] rgb = new int[2];
            rgb[0] = clampInt((cs[ci + 0][1] * ai + cs[ci + 1][1] * (100 - ai)) / 100, 0, 255);
            rgb[1] = clampInt((cs[ci + 0][1] * ai + cs[ci + 1][1] * (100 - ai)) / 100, 0, 255);
            g.setBlend(1, rgb[0], rgb[1]);

            effectSprites.draw(g, x, y, 76, 1);
            g.setBlend(0, 0xFF, 0);
        } else {
            effectSprites.draw(g, x, y, 76, 0);
            effectSprites.draw(g, x, y, 75, 0);
            effectSprites.draw(g, x, y, 75, 1);
        }
    }

    public void drawNumber(Canvas g, int bank, long n, int x, int y, int ofs, int mode) {
        drawNumberFormatted(g, bank, "", n, "", x, y, ofs, 4);
    }

    public void drawNumberLabel(Canvas g, int bank, String a, long n, String b, int x, int y) {
        drawNumberFormatted(g, bank, a, n, b, x, y, 0, 1);
    }

    public void drawNumberFormatted(Canvas g, int bank, String a, long n, String b, int x, int y,
                                    int ofs, int align) {
        int[] xywh = mainSprites.sheets[bank].getFrameRect(0, 0);
        int dchar = xywh[4];

        // digit ends up as 10^(ddigit-1). For example, n=305 gives ddigit=3 and digit=100. Zero
        // still yields a single digit.
        long digit = 1;
        long ddigit = 1;

        long c = n;
        while (c / 10 > 0) {
            ddigit++;
            digit *= 10;
            c /= 10;
        }

        long len = a.length() + ddigit + b.length();
        // The spacing ofs is placed between characters only, so one ofs is taken back off the end.
        len = len * (dchar + ofs) - ofs;

        // Bit 2 of align centres the text on x and bit 4 right-aligns it. Otherwise x is the left
        // edge.
        if (BitOps.testBits(align, 2)) {
            x -= len / 2;
        } else if (BitOps.testBits(align, 4)) {
            x -= len;
        }

        for (int i = 0; i < a.length(); i++) {
            char c2 = a.charAt(i);
            if (c2 != ' ') {
                // Frames are picked by their offset from '0', so only characters that have a glyph
                // at that offset in the bank can be used.
                mainSprites.sheets[bank].draw(g, x, y, mainSprites.image, c2 - '0');
            }
            x += dchar + ofs;
        }

        for (int i = 0; i < ddigit; i++) {
            // Leading digits come first. n is reduced to its remainder after each digit is drawn.
            mainSprites.sheets[bank].draw(g, x, y, mainSprites.image, (int) (n / digit));
            n %= digit;
            digit /= 10;
            x += dchar + ofs;
        }

        for (int i = 0; i < b.length(); i++) {
            char c2 = b.charAt(i);
            if (c2 != ' ') {
                mainSprites.sheets[bank].draw(g, x, y, mainSprites.image, c2 - '0');
            }
            x += dchar + ofs;
        }
    }

    public void drawList(Canvas g, int lo, boolean draw) {
        ButtonDrawer bd = ButtonDrawer.getInstance();
        int[] r = new int[activeTexts.size()];
        // w starts at lo and has the visible row heights subtracted. The second pass walks the
        // rows in reverse and adds each height back to place them.
        int w = lo;
        // Row heights shrink while an entry slides in or out.
        for (int i = 0; i < activeTexts.size(); i++) {
            int[] event = (int[]) ((Object[]) activeTexts.elementAt(i))[1];
            if (event[4] <= 0) {
                int val = event[0];
                int len = 16 + event[2];
                // The first row is 21 px high and the others are 19 px.
                r[i] = ((i != 0) ? 19 : 21);
                if (event[5] == 1) {
                    if (val <= 8) {
                        // A sliding row grows over its first 8 frames and shrinks over its last 8.
                        // For example, a height of 21 at frame 4 gives 21*4/8=10.
                        r[i] = r[i] * val / (8 - 0);
                    } else if (val >= len - (8 - 0) + 1) {
                        r[i] = r[i] * (len - val + 1) / (8 - 0);
                    }
                }

                if (r[i] > 0) {
                    w -= r[i];
                }
            }
        }
        int w2 = maxOf(bd.getScreenWidth(), bd.getMargin() * 2 + 240);
        int offset = lo - w + 20;
        Canvas subG = beginOffscreen(g);
        // The left inset applies only in layout mode 2. The right inset always applies.
        int l = (AppConfig.getInstance().getLayoutMode() == 2) ? bd.getMargin() : 0;
        int r2 = w2 - bd.getMargin();
        // This is the factor from the 240-pixel design width to the usable width.
        double scale = (w2 - 2 * bd.getMargin()) / 240.0;
        LocaleStrings.isJapanese();
        for (int i = activeTexts.size() - 1; i >= 0; i--) {
            Object[] obj = (Object[]) activeTexts.elementAt(i);
            int[] event = (int[]) obj[1];
            if (event[4] <= 0) {
                int val = event[1];
                TextBlock str = (TextBlock) obj[0];
                if (r[i] > 0) {
                    if (!draw) {
                        drawSliced(subG, l, w, 10, -1, mainSprites.sheets[20], val, 0, -1, 10, -1);
                        drawSliced(subG, r2 - 10 * 4, w, 10 * 4, -1, mainSprites.sheets[20], val, 10 * 20, -1, 10 *
                                4, -1);
                        drawSliced(subG, l + 10, w, r2 - l - 5 * 10, -1, mainSprites.sheets[20], val, 10, -1, 19 * 10, -1);
                        if (val == 3) {
                            Unit info = stages[event[6]];
                            subG.getFont();
                            subG.setClip(l, w + 2, w2, 18.0F);
                            drawTile(subG, l + (int) (scale * 228), w + 20, 0, 0, 1, info);
                            subG.resetClip();
                            int[] sc = (int[]) obj[2];
                            int ofsX = 8;
                            int ofs2 = 3;
                            String s2 = info.unitName;

                            subG.setColor(Canvas.rgb(30, 30, 30));
                            subG.drawString(s2, l + ofsX + 42, w + 6, 2);
                            subG.setColor(Canvas.rgb(60, 100, 200));
                            subG.drawString("\uff8c\uff67\uff9d\u6570",
                                    (int) (10 * 10 * scale) + l + ofsX, w + 6);
                            drawNumberFormatted(subG, 44, ";", sc[0], "",
                                    (int) (10 * 10 * scale) + l + ofsX + 30 + ofs2, w + 7, 0, 1);
                            subG.setColor(Canvas.rgb(60, 100, 200));
                            subG.drawString("\u5408\u8a08",
                                    (int) (15 * 10 * scale) + l + ofsX, w + 6);
                            subG.setColor(Canvas.rgb(30, 30, 30));
                            subG.drawString(String.valueOf(info.currentDef),
                                    l + ofsX + (int) (15 * 10 * scale) + 42,
                                    w + 6, 4);
                        } else if (val == 4) {
                            Unit info = stages[event[6]];
                            subG.setClip(l, w + 2, w2, 18.0F);
                            drawTile(subG, r2 - (int) (12 * scale), w + 20, 0, 0, 1, info);
                            subG.resetClip();
                            str.draw(subG, l + 6, w + 6);
                        } else {
                            str.draw(subG, l + 6, w + 6);
                        }
                    } else {
                        if (val == 3) {
                            int val2 = event[0];
                            boolean blink = true;
                            // The marker stays hidden while the row is sliding in or out.
                            if (event[5] == 1) {
                                int len = 16 + event[2];
                                if (val2 > 8) {
                                    len -= (8 - 0);
                                    if (val2 >= len + 1) {
                                        blink = false;
                                    }
                                } else {
                                    blink = false;
                                }
                            }

                            if (blink) {
                                mainSprites.draw(subG, r2 - (int) (16 * scale),
                                        w + 20 - 15 - ((val2 - 8) / 14) % 2, 72);
                            }
                        }
                    }
                    w += r[i];
                }
            }
        }

        endOffscreen(subG, offset);
    }
    // #endregion

    public void drawItem(Canvas g, UnitDef item, int x, int y, boolean selected, int id, boolean shop) {
        drawItem(g, item, x, y, id, shop, true);
    }

    public void drawItemSimple(Canvas g, UnitDef item, int x, int y, boolean selected, boolean shop) {
        // A negative level is drawn as 0.
        drawItem(g, item, x, y, false, maxOf(item.level, 0), shop);
    }
}
