/*
 * Builds the game's resources in memory and writes them to three files. Atlas collects coloured
 * cells and renders them to PNG bytes. The tile, part, frame and group helpers append to shared
 * static lists and return list positions, so later calls can refer to earlier items by index. main
 * first builds every frame set, terrain tile and group, which fills both atlases. It then streams
 * the body with offsets measured from its start, rebases those offsets behind the table header,
 * and only then renders the atlases, so no cell can be added after its image is drawn.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder named by the first argument: /res.png (a
 * DataInputStream file, not an image), /resimg.png (the images, each behind a 2-byte length) and
 * /menu.png. Every write mirrors a read in MainCanvas or Board, in the same order. The art is a
 * placeholder: plain coloured boxes on two atlas images.
 */
public class ResWriter {
    // ---- images: atlas cells of 32 x 32 pixels, 8 to a row ----
    static final int CELL = 32;
    /**
     * Atlas images are ROW * CELL = 256 pixels wide, and cell i sits at column i % 8 and row i / 8
     * of the grid.
     */
    static final int ROW = 8;
    /** The digit strip of image 0 sits below its cells, at a fixed place so that tiles can point at it early. */
    static final int STRIP_Y = 7 * CELL;
    /** Image 0 holds what the screens draw (frame sets 0-5), image 1 what the levels draw. */
    static final Atlas UI = new Atlas(0);
    /**
     * Both atlases are static singletons that every helper below adds cells to. Their index values
     * 0 and 1 are the numbers that tiles, frame sets and levels name.
     */
    static final Atlas GAME = new Atlas(1);

    /** A cell is filled in the quarters set in its mask (bit q: top-left, top-right, bottom-right, bottom-left of 24 x 24), or whole with mask 15. */
    static final class Atlas {
        /**
         * Stored in bits 24 and up of every tile's first int and written in the image lists of
         * frame sets and levels.
         */
        final int index;
        /**
         * Each entry is {colour, mask}, and its list position is the cell number that sets its
         * place in the grid.
         */
        final List<int[]> cells = new ArrayList<>();
        /**
         * Set only on UI, in main, before png() runs; it reserves the 8 pixel rows at STRIP_Y for
         * the digit glyphs.
         */
        boolean digitStrip;

        Atlas(int index) {
            this.index = index;
        }

        /**
         * A linear search makes equal colour and mask pairs share one cell. For example, asking
         * twice for (0x805020, 15) returns 0 both times on an empty atlas and adds only one entry.
         */
        int cell(int colour, int mask) {
            for (int i = 0; i < cells.size(); i++) {
                if (cells.get(i)[0] == colour && cells.get(i)[1] == mask) {
                    return i;
                }
            }
            cells.add(new int[]{colour, mask});
            return cells.size() - 1;
        }

        byte[] png() throws IOException {
            // Rounds the cell count up to whole rows of 32 pixels: 9 cells give (9 + 7) / 8 = 2
            // rows, or 64 pixels.
            int height = (cells.size() + ROW - 1) / ROW * CELL;
            if (digitStrip) {
                // Cells may use at most the 7 rows above the strip, 56 cells in all, because any
                // more would be overdrawn by the glyphs.
                if (height > STRIP_Y) {
                    throw new IllegalStateException("too many cells above the digit strip");
                }
                // The strip is 8 rows tall, but the glyphs use only its top 7, so the image is 232
                // pixels high whatever the cell count.
                height = STRIP_Y + 8;
            }
            BufferedImage image = new BufferedImage(ROW * CELL, height, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < cells.size(); i++) {
                // Forcing alpha to 0xFF makes every drawn pixel opaque. Pixels never set keep the
                // zero value of a new ARGB image, which is transparent.
                int colour = cells.get(i)[0] | 0xFF000000;
                int mask = cells.get(i)[1];
                int x0 = i % ROW * CELL;
                int y0 = i / ROW * CELL;
                for (int y = 0; y < CELL; y++) {
                    for (int x = 0; x < CELL; x++) {
                        // The 24 x 24 area splits at 12 pixels: x < 12 and y < 12 gives quarter 0,
                        // x >= 12 and y < 12 gives 1, both >= 12 gives 2, and y >= 12 with x < 12
                        // gives 3.
                        int quarter = y < 12 ? (x < 12 ? 0 : 1) : (x < 12 ? 3 : 2);
                        // Mask 15 fills all 32 x 32 pixels, which lets box tiles reach the full
                        // cell. Any other mask paints only its quarters and never goes beyond 24 x
                        // 24.
                        if (mask == 15 || x < 24 && y < 24 && (mask >> quarter & 1) != 0) {
                            image.setRGB(x0 + x, y0 + y, colour);
                        }
                    }
                }
            }
            if (digitStrip) {
                // '0'..'<' at 5 px steps, 5 x 7 each: a dark box with one light dot per unit.
                for (int c = 0; c < 13; c++) {
                    for (int y = 0; y < 7; y++) {
                        for (int x = 0; x < 5; x++) {
                            // Lit pixels sit where x is 0, 2 or 4 and y is 1, 3 or 5, so the dot
                            // number runs 0 to 8 across three columns and three rows.
                            int dot = x / 2 + (y - 1) / 2 * 3;
                            // Glyph c lights dots 0 to c - 1, so glyph 4 lights (0,1), (2,1),
                            // (4,1) and (0,3). Glyphs 10 to 12 are lit over the whole box.
                            boolean lit = c > 9 || x % 2 == 0 && y % 2 == 1 && dot < c;
                            image.setRGB(c * 5 + x, STRIP_Y + y, lit ? 0xFFFFFFFF : 0xFF203040);
                        }
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The PNG bytes are stored in resimg.png behind a 2-byte length, so each encoded image
            // must stay below 65536 bytes.
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
    }

    // ---- tiles (spriteData), composites (frameTable) and frame groups ----
    static final List<int[]> tiles = new ArrayList<>();
    static final List<int[]> composites = new ArrayList<>();
    static final List<Integer> groupFlags = new ArrayList<>();
    static final List<int[][]> groupSets = new ArrayList<>();

    static int tile(Atlas atlas, int sx, int sy, int transform, int w, int h) {
        // Source x and y are offset by 2048 so that values from -2048 to 2047 fit their 12-bit
        // fields. Width and height also take 12 bits each, and the atlas index and transform take
        // the top byte of each int.
        int[] t = {atlas.index << 24 | (sx + 2048) << 12 | (sy + 2048), transform << 24 | w << 12 | h};
        // Equal tiles are shared, so a box of the same colour and size asked for many times adds
        // one tile only.
        for (int i = 0; i < tiles.size(); i++) {
            if (tiles.get(i)[0] == t[0] && tiles.get(i)[1] == t[1]) {
                return i;
            }
        }
        tiles.add(t);
        return tiles.size() - 1;
    }

    /** A tile of w x h at the top left of the cell of colour and mask, turned by transform (1-3 rotate, 4/5 flip). */
    static int cellTile(Atlas atlas, int colour, int mask, int transform, int w, int h) {
        int c = atlas.cell(colour, mask);
        // Turns the cell number into its pixel corner: cell 9 lies at (32, 32).
        return tile(atlas, c % ROW * CELL, c / ROW * CELL, transform, w, h);
    }

    /** A plain box of one colour. */
    static int box(Atlas atlas, int colour, int w, int h) {
        return cellTile(atlas, colour, 15, 0, w, h);
    }

    /** A 24 x 24 cell filled in the quarters of mask, turned by transform. */
    static int quarters(Atlas atlas, int colour, int mask, int transform) {
        return cellTile(atlas, colour, mask, transform, 24, 24);
    }

    static int part(int tile, int x, int y) {
        // Offsets x and y are biased by 512 into 10 bits each, so they must lie in -512 to 511.
        // The tile index starts at bit 20, and bit 31 stays clear while the index is below 2048,
        // which keeps a plain part distinct from a composite reference.
        return tile << 20 | (x + 512) << 10 | (y + 512);
    }

    /** One frame: a single part as it is, several parts as a composite in frameTable. */
    static int frame(int... parts) {
        // A single part needs no frameTable entry, so the packed part itself is the frame.
        if (parts.length == 1) {
            return parts[0];
        }
        composites.add(parts);
        // Composites are not shared: every call appends a new entry, and its position, with bit 31
        // set, becomes the frame value.
        return 0x80000000 | composites.size() - 1;
    }

    static int group(int kind, int speed, int halfWidth, int halfHeight, int[][] sets) {
        // Example: the bullet group (kind 3, speed 3, half size 2 x 2) packs to 48 + 3072 + 131072
        // + 33554432, which is 0x02020C30.
        groupFlags.add(kind << 4 | speed << 10 | halfWidth << 16 | halfHeight << 24);
        groupSets.add(sets);
        return groupSets.size() - 1;
    }

    /** Frames of a box growing from size to size + 4 * (count - 1), for hits and endings. */
    static int[] burst(int colour, int size, int count) {
        int[] frames = new int[count];
        for (int i = 0; i < count; i++) {
            // With size 6 and count 3 this makes boxes of 6, 10 and 14 pixels, all centred at (0,
            // 0).
            frames[i] = part(box(GAME, colour, size + 4 * i, size + 4 * i), 0, 0);
        }
        return frames;
    }

    // ---- the 12 directions, counter-clockwise from east, y down ----
    static final int[][] DIRECTIONS = {{2, 0}, {2, -1}, {1, -2}, {0, -2}, {-1, -2}, {-2, -1},
        {-2, 0}, {-2, 1}, {-1, 2}, {0, 2}, {1, 2}, {2, 1}};

    /** The 30 sets of a plane: 0-2 endings, 3 waiting, 4-27 direction * 2 + variant, 28-29 dive. */
    static int[][] planeSets(int body, int nose, int belly) {
        // All three plane groups share this layout, so a set number means the same thing for
        // player and cats.
        int[][] sets = new int[30][];
        int bodyTile = box(GAME, body, 14, 6);
        sets[0] = burst(0xFF8000, 6, 3);
        sets[1] = burst(0xC04000, 6, 3);
        sets[2] = burst(0x804000, 6, 3);
        sets[3] = new int[]{frame(part(bodyTile, 0, 0), part(box(GAME, 0x404040, 4, 3), 0, 4))};
        for (int d = 0; d < 12; d++) {
            for (int v = 0; v < 2; v++) {
                // The nose sits along the direction vector scaled by 4 in x and 3 in y. Direction
                // 1, {2, -1}, puts it at (8, -3).
                int noseX = DIRECTIONS[d][0] * 4;
                int noseY = DIRECTIONS[d][1] * 3;
                // The variant shows as a mark above (0) or below (1) the body.
                sets[4 + d * 2 + v] = new int[]{frame(part(bodyTile, 0, 0), part(box(GAME, nose, 4, 4), noseX, noseY),
                    part(box(GAME, belly, 6, 2), 0, v == 0 ? -4 : 4))};
            }
        }
        // Each dive set has two frames, each of one plain part, rather than one composite frame.
        // Set 28 sits at x = -9 and set 29 at x = 9.
        sets[28] = new int[]{part(box(GAME, 0x606060, 6, 6), -9, -4), part(box(GAME, 0x909090, 4, 4), -9, -5)};
        sets[29] = new int[]{part(box(GAME, 0x606060, 6, 6), 9, -4), part(box(GAME, 0x909090, 4, 4), 9, -5)};
        return sets;
    }

    /** Sets 0 standing, 1 hit, 2 ruin of a nest. */
    static int[][] nestSets(int colour) {
        return new int[][]{{frame(part(box(GAME, colour, 18, 14), 0, 3), part(box(GAME, 0x202020, 6, 6), 0, 2))},
            burst(0xFFA000, 8, 3), {part(box(GAME, 0x403020, 18, 6), 0, 7)}};
    }

    /** Sets 0 moving, 1 dying, 2 wreck of a rat. */
    static int[][] ratSets(int colour) {
        int body = box(GAME, colour, 16, 8);
        int wheel = box(GAME, 0x202020, 4, 4);
        // The two moving frames differ only in the wheel offset, -5 then 5, so cycling between
        // them shows a rolling wheel.
        return new int[][]{{frame(part(body, 0, 4), part(wheel, -5, 9)), frame(part(body, 0, 4), part(wheel, 5, 9))},
            burst(0xFFA000, 8, 3), {part(box(GAME, 0x403020, 14, 4), 0, 9)}};
    }

    // ---- frame sets for loadFrameSet: image indices, then frames ----
    static final List<int[]> frameSets = new ArrayList<>();

    static void frameSet(int... frames) {
        // The list position is the frame set number that main writes into table [4], so the call
        // order in main fixes sets 0 to 5.
        frameSets.add(frames);
    }

    static void writeShorts(DataOutputStream out, int... values) throws IOException {
        // Every list starts with a 2-byte count. writeShort keeps only the low 16 bits, so counts
        // and values must stay within 16 bits.
        out.writeShort(values.length);
        for (int v : values) {
            out.writeShort(v);
        }
    }

    static void writeInts(DataOutputStream out, int... values) throws IOException {
        out.writeShort(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
    }

    static void writeStrings(DataOutputStream out, String... values) throws IOException {
        out.writeShort(values.length);
        for (String v : values) {
            out.writeUTF(v);
        }
    }

    /**
     * Used for the PNG images and sound blobs alike, so each array must be shorter than 65536
     * bytes.
     */
    static void writeBytes(DataOutputStream out, byte[] values) throws IOException {
        out.writeShort(values.length);
        out.write(values);
    }

    // ---- the labels, Chinese like the game's own exit text ----
    static final String[] LABELS = {
        "继续游戏\n新游戏\n帮助\n关于\n退出",
        "继续\n%0\n帮助\n关于\n主菜单",
        "6 加速  4 减速\n2 8 转向\n1 翻转\n5 射击  3 投弹\n* 隐藏状态栏\n左软键 菜单",
        "保卫基地\n驾驶飞机起飞，消灭来犯的猫、狗和老鼠，守住我们的基地。\n老鼠会开向基地，别让它们靠近。\n每一关结束时按击落的敌人计分。\n版本 1.0",
        "载入中 %0\n按任意键\n没有存档，开始新游戏\n无法开始游戏",
        "确定\n返回\n\n关闭",
        "恭喜你完成了全部任务！基地安全了。",
        "返回主菜单？",
        "敌人正在逼近我们的基地，起飞迎战吧！",
        "声音：开\n声音：关",
        "基地危险！",
        "游戏结束",
        "任务完成",
        "游戏通关",
    };

    /** Level 0's text header: the dialog before each stage, two lines each. */
    static final String[] DIALOGS = {
        "第一关：保卫基地\n先消灭所有的猫，再摧毁它们的窝。",
        "第二关：山谷\n山谷里藏着更多的窝。",
        "第三关：高墙\n小心墙壁，不要撞上。",
        "第四关：飞船来袭\n击落十艘飞船，别让七艘逃走。",
        "第五关：迷雾\n敌人的据点就在前方。",
        "第六关：峡谷\n穿过峡谷，清除所有敌人。",
        "第七关：最后的防线\n守住基地，清除敌人。",
        "终极一战\n击落敌人的旗舰！",
    };

    static final String HINTS = "按6加速，按2起飞\n按2或8转向\n按1翻转，按4减速\n按3投弹，按5射击";

    // ---- levels ----
    /** Grid cell fields: tile bits 0-7, overlay 8-11, sprite 12-19, type id 20-27. */
    static final byte[] LAYOUT = {0, 0, 8, 12, 20, 0, 24, 0, 24, 0, 24, 24};
    /**
     * Written as five raw ints after LAYOUT. The first four are as wide as the four cell fields
     * listed above: 8, 4, 8 and 8 bits.
     */
    static final int[] MASKS = {255, 15, 255, 255, 0};
    /** Terrain characters; tile id = index + 1. */
    static final String TERRAIN = "#Wulrd1234";
    /**
     * Entry k belongs to TERRAIN character k and to terrain[k]. The walls '#' and 'W' use 15, the
     * half tiles use two bits each and '1' to '4' one bit each.
     */
    static final int[] BLOCKED = {15, 15, 3, 9, 6, 12, 1, 2, 4, 8};
    /** Sprite characters; grid sprite = index into spriteTypes[1] + 1. */
    static final Map<Character, Integer> SPRITES = new LinkedHashMap<>();

    static {
        // Each value is the position of the group in stageTypes plus one, so 'D' → 6 points at
        // stageTypes[5], the dog.
        SPRITES.put('D', 6);  // dog
        SPRITES.put('a', 7);  // rat, kind 6
        SPRITES.put('b', 8);  // rat, kind 12
        SPRITES.put('P', 9);  // nest, kind 7
        SPRITES.put('B', 10); // the player's base, kind 8
        SPRITES.put('N', 11); // nest of cats, kind 11
        SPRITES.put('M', 12); // nest of cats, kind 18
        SPRITES.put('T', 13); // decoration
        SPRITES.put('t', 13); // decoration with type id 1, hidden by a flag event
        SPRITES.put('Q', 16); // nest, kind 13
        SPRITES.put('K', 17); // nest, kind 14
    }

    static int event(int trigger, int index, int action, int bits) {
        // Trigger, index and action take 4 bits each at bits 28, 24 and 20, which leaves 20 bits
        // for the action's data.
        return trigger << 28 | index << 24 | action << 20 | bits;
    }

    static int warp(int trigger, int index, int level, int col, int row, int dir) {
        // The data packs dir into 2 bits, row into 5, col into 5 and level from bit 12. warp(0, 1,
        // 5, 3, 8, 0) gives 20480 + 384 + 32 = 20896 and becomes 0x011051A0.
        return event(trigger, index, 1, level << 12 | col << 7 | row << 2 | dir);
    }

    static int setFlag(int trigger, int index, int level, int entry, int flag) {
        // setFlag(1, 0, 2, 1, 2) packs 2 << 10 | 2 << 5 | 1 = 2113 and uses action 8, giving
        // 0x10800841.
        return event(trigger, index, 8, level << 10 | flag << 5 | entry);
    }

    static void writeLevel(DataOutputStream out, String name, String[] texts, int[] ints, byte[] types0, byte[] types1,
            String[] rows) throws IOException {
        // The write order must match the reader's: name, image list, texts, ints, layout, masks,
        // terrain table, both type lists, an empty list, size, then cells.
        out.writeUTF(name);
        writeShorts(out, GAME.index);
        writeStrings(out, texts);
        writeInts(out, ints);
        // Written raw with no length, so the reader must expect exactly 12 bytes.
        out.write(LAYOUT);
        for (int m : MASKS) {
            out.writeInt(m);
        }
        // Tile id k: [2k-2] the tile drawn, [2k-1] its blocked quarters.
        out.writeShort(TERRAIN.length());
        for (int k = 0; k < TERRAIN.length(); k++) {
            // Reads the static terrain array, which main fills before any level is written; called
            // earlier it would throw a NullPointerException.
            out.writeShort(terrain[k]);
            out.writeShort(BLOCKED[k]);
        }
        writeBytes(out, types0);
        writeBytes(out, types1);
        // A count of zero: the list that follows the type lists is always empty here.
        out.writeShort(0);
        // Width comes from row 0 and is written as one byte, so every row must be that long and
        // both sizes must stay below 256. Stage 1 is 40 x 12.
        out.writeByte(rows[0].length());
        out.writeByte(rows.length);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                // Characters outside TERRAIN, such as '.', give indexOf -1 and so tile 0, an empty
                // cell.
                int cell = TERRAIN.indexOf(ch) + 1;
                if (SPRITES.containsKey(ch)) {
                    // A sprite cell replaces the terrain value, so it has no tile under it. 't'
                    // also sets type id 1 in bits 20 to 27.
                    cell = SPRITES.get(ch) << 12 | (ch == 't' ? 1 << 20 : 0);
                }
                // Clouds on the parallax layer of the stages, every seventh column of row 1.
                if (r == 1 && c % 7 == 3 && !name.equals("menu")) {
                    // On a stage, the cells of row 1 at columns 3, 10, 17, 24, 31 and 38 get
                    // overlay 1; a '.' cell there is written as 256.
                    cell |= 1 << 8;
                }
                out.writeInt(cell);
            }
        }
    }

    /**
     * Assigned once in main, from the ten terrain tiles in TERRAIN order, before writeLevel reads
     * it.
     */
    static int[] terrain;

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        // Must be set before any png() call so that the strip space is reserved and the cell limit
        // checked.
        UI.digitStrip = true;

        // Frame set 0: splash, 1: title and menu background.
        int[] quad = {0x3060C0, 0xC03030, 0x30A040, 0xE0C020};
        // The four 32-pixel boxes form a 2 x 2 block, with part offsets 32 apart in each
        // direction.
        frameSet(frame(part(box(UI, quad[0], 32, 32), -16, -26), part(box(UI, quad[1], 32, 32), 16, -26),
            part(box(UI, quad[2], 32, 32), -16, 6), part(box(UI, quad[3], 32, 32), 16, 6)));
        int sky = box(UI, 0x5080E0, 32, 32);
        int titleCloud = box(UI, 0xF0F0F0, 28, 10);
        int field = box(UI, 0x206020, 32, 32);
        int[] title = new int[2];
        for (int f = 0; f < 2; f++) {
            // Only the cloud moves between the two frames, 8 pixels to the right in frame 1. Sky,
            // field and the red bar are the same parts in both.
            title[f] = frame(part(sky, -48, -40), part(sky, -16, -40), part(sky, 16, -40), part(sky, 48, -40),
                part(titleCloud, -20 + 8 * f, -30), part(field, -48, 22), part(field, -16, 22),
                part(field, 16, 22), part(field, 48, 22), part(box(UI, 0xC03030, 20, 8), 0, -6));
        }
        frameSet(title);
        // Frame set 2: arrows. 0-6 the menu animation, 1 parts 0-3 the soft-key marks, 2 parts 0-1 the item arrows.
        int mark = box(UI, 0xFFFFFF, 5, 5);
        int ok = box(UI, 0x40E040, 5, 5);
        int back = box(UI, 0xE04040, 5, 5);
        int[] arrows = new int[7];
        for (int f = 0; f < 7; f++) {
            // All seven frames share one deduplicated tile and step 8 pixels, from x = -24 to x =
            // 24.
            arrows[f] = part(box(UI, 0xFFE000, 4, 4), -24 + 8 * f, -2);
        }
        // Frames 1 and 2 of the animation loop are replaced here by composites, so readers find
        // the marks and arrows as parts of those frames.
        arrows[1] = frame(part(mark, 3, -3), part(ok, 3, -3), part(back, -3, -3), part(mark, -3, -3));
        arrows[2] = frame(part(box(UI, 0xFFE000, 3, 5), -2, 0), part(box(UI, 0xFFE000, 3, 5), 2, 0));
        frameSet(arrows);
        // Frame set 3: HUD icons. 0-2 throttle, 3 altitude mark, 4 lives, 6 digit strip, 7 popup corner.
        int[] icons = new int[8];
        for (int s = 0; s < 3; s++) {
            // Widths grow 4, 9, 14, and the x offset 3 + w / 2 (5, 7, 10) keeps each bar's left
            // edge in the same place.
            icons[s] = part(box(UI, 0x40C0FF, 4 + 5 * s, 5), 3 + (4 + 5 * s) / 2, -6);
        }
        icons[3] = part(box(UI, 0xFFFF00, 5, 3), 3, -3);
        int life = box(UI, 0xFF6060, 3, 3);
        icons[4] = frame(part(life, 26, -6), part(life, 30, -6), part(life, 34, -6), part(life, 38, -6));
        icons[5] = part(mark, 0, 0);
        // A 5 x 7 tile at the strip's corner covers glyph '0' only.
        icons[6] = part(tile(UI, 0, STRIP_Y, 0, 5, 7), 0, 3);
        icons[7] = part(box(UI, 0xFFE000, 4, 4), -4, -4);
        frameSet(icons);
        // Frame set 4: the score tally. Frame s has anchors 2i (count) and 2i+1 (points) per row, 6 the total.
        int count = box(UI, 0x30A0FF, 3, 3);
        int points = box(UI, 0xFFC030, 3, 3);
        int[] tally = new int[10];
        for (int s = 0; s < 10; s++) {
            // Frames 0 to 5 have 1 to 6 rows, frames 6 to 8 have 1 to 3, and frame 9 has 3. Frame
            // 4, for example, has 5 rows at y = -52 to 4.
            int rows = s < 6 ? s + 1 : s < 9 ? s - 5 : 3;
            int[] parts = new int[rows * 2 + (s == 9 ? 1 : 0)];
            for (int i = 0; i < rows; i++) {
                parts[2 * i] = part(count, -44, -52 + 14 * i);
                parts[2 * i + 1] = part(points, 0, -52 + 14 * i);
            }
            if (s == 9) {
                // Frame 9 has 3 rows, which fill parts 0 to 5, so index 6 is the one extra slot
                // for the total.
                parts[6] = part(box(UI, 0xFF4040, 3, 3), -20, 40);
            }
            tally[s] = frame(parts);
        }
        frameSet(tally);
        // Frame set 5: the exit screen, 128 x 128 of boxes whose shade steps with each frame.
        int[] exit = new int[2];
        for (int f = 0; f < 2; f++) {
            int[] parts = new int[16];
            for (int i = 0; i < 16; i++) {
                // With four boxes to a row, i and the column share parity, so the shades form
                // vertical stripes and frame 1 swaps them.
                parts[i] = part(box(UI, (i + f) % 2 == 0 ? 0x202060 : 0x303090, 32, 32), -48 + i % 4 * 32, -48 + i / 4 * 32);
            }
            exit[f] = frame(parts);
        }
        frameSet(exit);

        // Terrain tiles: ground, wall, halves turned from the top half, quarters flipped from the top-left.
        int earth = 0x805020;
        // Order matches TERRAIN "#Wulrd1234": two full boxes, the top half under transforms 0, 1,
        // 3 and 2, then the top-left quarter under 0, 4, 2 and 5.
        terrain = new int[]{box(GAME, earth, 24, 24), box(GAME, 0x707070, 24, 24),
            quarters(GAME, earth, 3, 0), quarters(GAME, earth, 3, 1), quarters(GAME, earth, 3, 3), quarters(GAME, earth, 3, 2),
            quarters(GAME, earth, 1, 0), quarters(GAME, earth, 1, 4), quarters(GAME, earth, 1, 2), quarters(GAME, earth, 1, 5)};

        // Groups. Kind in bits 4-9, bullet speed 10-15, half width 16-23, half height 24-31.
        int player = group(0, 0, 7, 4, planeSets(0x1030B0, 0xFFFFFF, 0x80C0FF));
        // Groups are numbered in call order: player 0, cat1 1, cat2 2, bullet 3, ball 4, dog 5,
        // rat6 6, rat12 7, then the nests, decoration 14, ship 15, explosion 16 and cloud 17.
        // These numbers are what the type arrays store.
        int cat1 = group(1, 0, 7, 4, planeSets(0xE08020, 0x000000, 0xFFD080));
        int cat2 = group(2, 0, 7, 4, planeSets(0xB020B0, 0x000000, 0xF0A0F0));
        int bullet = group(3, 3, 2, 2, new int[][]{{part(box(GAME, 0xFFFF40, 3, 3), 0, 0)}, burst(0xFFFFFF, 2, 2)});
        int ballBox = box(GAME, 0x202020, 5, 5);
        int ball = group(4, 0, 3, 3, new int[][]{{part(ballBox, 0, 0)}, {part(ballBox, 0, 0)}, burst(0xFFC000, 6, 3)});
        int[][] dogSets = new int[6][];
        int[] aim = {1, 2, 4, 5};
        // The gun mark follows directions 1, 2, 4 and 5. For a = 0, {2, -1} puts it at (8, 2 - 3)
        // = (8, -1).
        for (int a = 0; a < 4; a++) {
            dogSets[a] = new int[]{frame(part(box(GAME, 0x806040, 14, 10), 0, 6),
                part(box(GAME, 0x202020, 3, 3), DIRECTIONS[aim[a]][0] * 4, 2 + DIRECTIONS[aim[a]][1] * 3))};
        }
        dogSets[4] = burst(0xFFA000, 8, 3);
        dogSets[5] = new int[]{part(box(GAME, 0x403020, 14, 4), 0, 9)};
        int dog = group(5, 0, 7, 6, dogSets);
        int rat6 = group(6, 0, 8, 5, ratSets(0xA0A0A0));
        int rat12 = group(12, 0, 8, 5, ratSets(0x606080));
        int nest7 = group(7, 0, 9, 8, nestSets(0x60A060));
        int base = group(8, 0, 9, 8, nestSets(0xF0F0F0));
        int nest11 = group(11, 0, 9, 8, nestSets(0xE08020));
        int nest18 = group(18, 0, 9, 8, nestSets(0xB020B0));
        int nest13 = group(13, 0, 9, 8, nestSets(0x40A0A0));
        int nest14 = group(14, 0, 9, 8, nestSets(0xA0A040));
        int decoration = group(10, 0, 0, 0, new int[][]{{frame(part(box(GAME, 0x30C030, 12, 12), 0, -4),
            part(box(GAME, 0x604020, 4, 10), 0, 7))}});
        int shipBody = box(GAME, 0xC0C0D0, 30, 10);
        int ship = group(20, 0, 15, 6, new int[][]{{frame(part(shipBody, 0, 0), part(box(GAME, 0xFF2020, 8, 4), -10, -5))},
            burst(0xFF6000, 10, 4)});
        int explosion = group(9, 0, 0, 0, new int[][]{burst(0xFFD000, 4, 4)});
        int cloud = group(10, 0, 0, 0, new int[][]{{frame(part(box(GAME, 0xF0F8FF, 24, 8), 0, 0),
            part(box(GAME, 0xF0F8FF, 12, 6), 4, -6))}});
        // Level 0: digits 0-9 (a dark box with one dot a unit), portrait, speakers, "next" mark, minus.
        byte[] menuTypes = new byte[15];
        int dot = box(GAME, 0xFFFFFF, 2, 2);
        int digitBox = box(GAME, 0x203040, 8, 10);
        // Digit d has d dots on a 3-column grid spaced 3 pixels apart: digit 7 has two full rows
        // of three and one dot on the third row.
        for (int d = 0; d < 10; d++) {
            int[] parts = new int[d + 1];
            parts[0] = part(digitBox, 0, 0);
            for (int i = 0; i < d; i++) {
                parts[i + 1] = part(dot, -3 + i % 3 * 3, -3 + i / 3 * 3);
            }
            // These groups get numbers 18 to 27 in order, so menuTypes[d] is 18 + d. The cast to
            // byte holds because there are only 33 groups in all.
            menuTypes[d] = (byte) group(10, 0, 0, 0, new int[][]{{frame(parts)}});
        }
        int[] portrait = new int[10];
        for (int f = 0; f < 10; f++) {
            // Frames 0 to 7 draw a 3-pixel bar and frames 8 and 9 a 1-pixel one.
            portrait[f] = frame(part(box(GAME, 0xE0B080, 24, 28), 0, 0), part(box(GAME, 0x202020, 14, f < 8 ? 3 : 1), 0, -4));
        }
        menuTypes[10] = (byte) group(10, 0, 0, 0, new int[][]{portrait});
        menuTypes[11] = (byte) group(10, 0, 0, 0, new int[][]{{part(box(GAME, 0x4060C0, 40, 10), 0, 14)}});
        menuTypes[12] = (byte) group(10, 0, 0, 0, new int[][]{{part(box(GAME, 0xE08020, 40, 10), 0, 14)}});
        menuTypes[13] = (byte) group(10, 0, 0, 0, new int[][]{{frame(part(box(GAME, 0xFFE000, 5, 5), -3, -3),
            part(box(GAME, 0x806000, 5, 5), -3, -3))}});
        menuTypes[14] = (byte) group(10, 0, 0, 0, new int[][]{{part(box(GAME, 0xFFFFFF, 6, 2), 0, 0)}});

        // spriteTypes[1] of the stage levels: [0] player, [1]/[2] the cats of kind-11/18 nests,
        // [3] bullet, [4] ball, [13] ship, [14] explosion; the grid's sprites index it too.
        byte[] stageTypes = {(byte) player, (byte) cat1, (byte) cat2, (byte) bullet, (byte) ball, (byte) dog,
            (byte) rat6, (byte) rat12, (byte) nest7, (byte) base, (byte) nest11, (byte) nest18, (byte) decoration,
            (byte) ship, (byte) explosion, (byte) nest13, (byte) nest14};
        // Passed as each stage's first type list, so the single overlay value refers to the cloud
        // group.
        byte[] overlay = {(byte) cloud};

        // ---- res.png, body first: everything after the tables, with offsets counted from its start ----
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bodyBytes);
        // The body opens with its tag string, the label table and an empty int list, in the order
        // the reader takes them.
        body.writeUTF("res");
        writeStrings(body, LABELS);
        writeInts(body);
        body.writeShort(tiles.size());
        for (int[] t : tiles) {
            body.writeInt(t[0]);
            body.writeInt(t[1]);
        }
        body.writeShort(composites.size());
        for (int[] c : composites) {
            writeInts(body, c);
        }
        // The group count goes out as one byte, so at most 255 groups fit; main makes 33.
        body.writeByte(groupFlags.size());
        for (int g = 0; g < groupFlags.size(); g++) {
            body.writeInt(groupFlags.get(g));
            body.writeByte(groupSets.get(g).length);
            for (int[] set : groupSets.get(g)) {
                writeInts(body, set);
            }
        }
        // [1] the direction table: dx and dy columns, whole signed ints.
        int[] animations = {body.size()};
        body.writeShort(2);
        body.writeShort(DIRECTIONS.length);
        body.writeUTF("dx");
        body.writeUTF("dy");
        // The two column descriptors differ only in bits 8 to 15, which hold the column number 0
        // or 1.
        body.writeInt(32 << 24 | 0 << 8 | 1);
        body.writeInt(32 << 24 | 1 << 8 | 1);
        body.writeShort(0);
        body.writeShort(2);
        for (int[] d : DIRECTIONS) {
            body.writeInt(d[0]);
            body.writeInt(d[1]);
        }
        // [2] byte blobs: 0 music, 1 splash sound. The phone's speaker is a stand-in that plays nothing.
        int[] blobs = new int[2];
        // Each blob offset points at its 2-byte length, not at its first data byte.
        blobs[0] = body.size();
        writeBytes(body, new byte[]{2, 74, 58, 64, 4, 0, 27, 32, 80, 5, 0});
        blobs[1] = body.size();
        writeBytes(body, new byte[]{2, 74, 58, 64, 4, 0, 11, 32, 0});
        // [4] frame sets 0-5.
        int[] sets = new int[frameSets.size()];
        for (int i = 0; i < sets.length; i++) {
            // Each frame set is an image list naming UI followed by its frame list, and the offset
            // points at the image list.
            sets[i] = body.size();
            writeShorts(body, UI.index);
            writeInts(body, frameSets.get(i));
        }
        // [5] levels: 0 the menu and dialog level, 1-8 the stages.
        List<Integer> levels = new ArrayList<>();
        levels.add(body.size());
        // The menu level passes menuTypes first and an empty second type list, and its six rows of
        // '.' hold no terrain or sprites.
        writeLevel(body, "menu", DIALOGS, new int[]{0}, menuTypes, new byte[0],
            new String[]{"......", "......", "......", "......", "......", "......"});
        // Cats start two columns left of their nest and know no terrain: that cell, the cells left
        // and up-left of it and the sky between a nest and the runway stay open, with terrain there
        // no higher than the runway row. The kind-11 and kind-18 nests stand apart so their cats
        // seldom meet; on level 1 they stand a row up, out of the way of the rats.
        levels.add(body.size());
        // The single int on each level gives the level a colour value, which differs from stage to
        // stage.
        writeLevel(body, "stage1", new String[]{"1", HINTS}, new int[]{0x6FA8DC}, overlay, stageTypes, new String[]{
            "........................................",
            "........................................",
            "........................................",
            "........................................",
            "...............................d######..",
            "................................l####r..",
            "........................................",
            "....................................W...",
            ".........T..........M...........N..3W4..",
            ".B............D.....#...........#.P#W#ab",
            "########################################",
            "########################################"});
        // Stages 2-8. Rule "0" needs the dogs, rats and plain nests gone, "1" the cats too; stage 4
        // clears at ten ship kills ("2") and stage 8 at one ("3").
        levels.add(body.size());
        // The second int is an event, setFlag(1, 0, 2, 1, 2), worked as 0x10800841 at setFlag.
        writeLevel(body, "stage2", new String[]{"0"}, new int[]{0x6FA8DC, setFlag(1, 0, 2, 1, 2)}, overlay,
            stageTypes, new String[]{
            "..............................",
            "..............................",
            "..............................",
            "......t.......t.......t.......",
            "..............................",
            "......................1##2....",
            ".....................d####d...",
            "...........................W..",
            ".B.......T.W.......N..Q.K..W.a",
            "##############################",
            "##############################"});
        levels.add(body.size());
        writeLevel(body, "stage3", new String[]{"1"}, new int[]{0xA0C8F0}, overlay, stageTypes, new String[]{
            "..............................",
            "..............................",
            "..............................",
            "........................u####u",
            "..............................",
            "............................W.",
            "............................W.",
            "............................W.",
            ".B.....3........M.....N.P...WD",
            "##############################",
            "##############################"});
        levels.add(body.size());
        writeLevel(body, "stage4", new String[]{"2"}, new int[]{0x304070}, overlay, stageTypes, new String[]{
            "........................",
            "........................",
            "........................",
            "........................",
            "........................",
            "........................",
            "........................",
            "..............1##2......",
            ".B..........D.####......",
            "########################",
            "########################"});
        // On the first visit the stage starts over by a warp, and leaving by it sets a flag.
        levels.add(body.size());
        // Two events follow the colour: a warp with trigger 0 to level 5 at column 3, row 8, and a
        // setFlag with trigger 3.
        writeLevel(body, "stage5", new String[]{"0"}, new int[]{0xB0B8C0, warp(0, 1, 5, 3, 8, 0), setFlag(3, 0, 5, 1, 2)},
            overlay, stageTypes, new String[]{
            "............................",
            "............................",
            "............................",
            "........t.........t.........",
            "............................",
            ".........................W..",
            "..................M......W..",
            "................u###u....l..",
            ".B.......T..l.........Q..l.b",
            "############################",
            "############################"});
        levels.add(body.size());
        writeLevel(body, "stage6", new String[]{"1"}, new int[]{0x70B0E0}, overlay, stageTypes, new String[]{
            "..............................",
            "..............................",
            "..............................",
            ".........................1##2.",
            "...............N.........####.",
            ".............3####4.......##..",
            "..............................",
            "..............................",
            ".B....T..D..........K.....a.b.",
            "##############################",
            "##############################"});
        levels.add(body.size());
        writeLevel(body, "stage7", new String[]{"0"}, new int[]{0xE0B080}, overlay, stageTypes, new String[]{
            "..............................",
            "..............................",
            "..............................",
            "........................u####.",
            "..............................",
            "...........................W..",
            "...........................W..",
            "...........................W..",
            ".B.....3........M.....N...DWPQ",
            "##############################",
            "##############################"});
        levels.add(body.size());
        writeLevel(body, "stage8", new String[]{"3"}, new int[]{0x402850}, overlay, stageTypes, new String[]{
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            ".B.....3........M.....N.......",
            "##############################",
            "##############################"});
        // Closing flushes the DataOutputStream, so bodyBytes is complete before it is copied into
        // res.png.
        body.close();

        // ---- the tables, then the body behind them ----
        int[] images = new int[2];
        // Table 0 is empty and table 3 holds image offsets. The images array is filled only later,
        // which works because the table holds a reference to that same array.
        int[][] tables = {{}, animations, blobs, images, sets, levels.stream().mapToInt(Integer::intValue).toArray()};
        // The header is a 4-byte int, then each table's 2-byte count and 4 bytes per entry. With
        // 0, 1, 2, 2, 6 and 9 entries it is 4 + 92 = 96 bytes.
        int head = 4;
        for (int[] t : tables) {
            head += 2 + 4 * t.length;
        }
        for (int t = 1; t < tables.length; t++) {
            // Table 3 points into resimg.png, which has no header, so its offsets must not be
            // moved.
            if (t != 3) {
                for (int i = 0; i < tables[t].length; i++) {
                    tables[t][i] += head;
                }
            }
        }
        // Rendering comes only after the last box call, since a cell added later would have a tile
        // but no pixels.
        byte[][] pngs = {UI.png(), GAME.png()};
        ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
        DataOutputStream imageOut = new DataOutputStream(imageBytes);
        for (int i = 0; i < pngs.length; i++) {
            // Each offset points at the 2-byte length in front of its PNG; the first image starts
            // at 0.
            images[i] = imageOut.size();
            writeBytes(imageOut, pngs[i]);
        }
        imageOut.close();

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "res.png")))) {
            // The top byte holds the table count, 6, and the low 24 bits are zero.
            out.writeInt(tables.length << 24);
            for (int[] t : tables) {
                writeInts(out, t);
            }
            // The body follows the header directly, which is why every offset was moved by exactly
            // head bytes.
            out.write(bodyBytes.toByteArray());
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "resimg.png"))) {
            out.write(imageBytes.toByteArray());
        }
        // menu.png: the strip that slides past the selected menu item.
        BufferedImage strip = new BufferedImage(65, 12, BufferedImage.TYPE_INT_ARGB);
        // Five bands of 13 pixels: x / 13 picks the colour, so x = 26 falls in band 2 and is
        // painted 0xFFFF6060.
        int[] stripColours = {0xFFFFE000, 0xFF40C0FF, 0xFFFF6060, 0xFF40E040, 0xFFFFFFFF};
        for (int x = 0; x < 65; x++) {
            for (int y = 0; y < 12; y++) {
                strip.setRGB(x, y, stripColours[x / 13]);
            }
        }
        // Unlike res.png and resimg.png, menu.png is a real PNG image written straight to its
        // file.
        ImageIO.write(strip, "png", new File(dir, "menu.png"));
    }
}
