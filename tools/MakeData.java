import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the six data files the game reads into src/main/resources, in the layouts their readers
 * expect: word.bin (MainGameCanvas.loadStrings), item.bin (GameScreen constructor), png.bin and
 * pal.bin (MainGameCanvas.loadSprite), anime.bin (AnimationSet.load) and map.bin
 * (GameMap.loadMap). Art is flat colour. Run from the project root: java tools/MakeData.java
 */
public class MakeData {
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        write("word.bin", words());
        write("item.bin", items());
        write("png.bin", images());
        write("pal.bin", palettes());
        write("anime.bin", animations());
        write("map.bin", maps());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }

    // ---- word.bin: groups 0-12, 359 entries ----

    static final String[] PREFIX = {"木", "铜", "铁", "钢", "银", "金", "玉", "玄铁", "寒铁", "赤金",
        "紫金", "青玉", "白玉", "龙鳞", "凤羽", "天蚕", "雷霆", "烈焰", "神木", "圣光"};
    // codes 1-20 helmets, 21-40 bracelets (the reader adds the word), 41-60 armour, 61-80
    // necklaces, 81-120 weapons
    static final String[] SUFFIX = {"盔", "", "甲", "项链", "剑", "刀"};

    static String itemName(int code) {
        switch (code) {
            case 0: return "无";
            case 102: return "狼牙棒";
            case 103: return "血刃";
            case 104: return "尸骨杖";
            case 112: return "狼王牙";
            case 113: return "血魔剑";
            case 114: return "王者之杖";
        }
        // Code 0 is answered above because (code - 1) would index -1. Otherwise code 85 gives
        // PREFIX[84 % 20] = "银" and SUFFIX[84 / 20] = "剑", so "银剑". Codes 101-120 end in "刀"
        // unless the switch names them.
        return PREFIX[(code - 1) % 20] + SUFFIX[(code - 1) / 20];
    }

    static final String[] TITLE = {
        // 0-3 the four figures on map 0
        "师父", "商人", "技能大师", "魔石使者",
        // 4-9
        "接受新任务!", "任务未完成", "任务完成!", "怪物出现了", "你被击败了", "战士",
        // 10-14 ranks
        "勇士", "武士", "武将", "武圣", "武神",
        // 15 new game loading, 16-19 loading after a duel
        "踏上征程", "返回武馆", "返回武馆", "返回武馆", "返回武馆",
        // 20-22 soft keys, 23 form title, 24
        "确定", "返回", "继续", "魔石试炼", "称号",
        // 25-27 fade titles, 28-30 first goal hints
        "魔物四起", "武馆弟子", "奉命除魔", "右软键开菜单", "选择", "5键攻击怪物",
        // 31-34
        "物品栏已满", "魔石", "进度已保存", "请输入角色名",
        // 35-39 right menu, 40-42 left menu
        "物品", "装备", "状态", "技能", "任务信息", "继续游戏", "游戏帮助", "保存退出",
        // 43-45 names of maps 9-11, 46 map loading
        "血池", "尸王墓", "武神庙", "载入中",
        // 47-57
        "技能", "升级还需经验", "新游戏", "将开始", "是否", "等级", "生命", "魔法", "攻击", "防御", "金钱",
        // 58, 59 cancel, 60-64 seal levels
        "还没有学会技能", "取消", "一", "二", "三", "四", "五",
        // 65-78
        "升级", "恢复生命", "伤害", "减少", "破除结界", "类技能", "不", "消耗", "已启用", "被动技能",
        "不足", "删除存档", "需要", "花费",
        // 79-92
        "栏", "物品", "装备", "卖出", "丢弃", "不符", "没有", "售价", "购买", "买", "现有", "生命",
        "药水", "空间",
        // 93-97
        "翻页", "离开", "等级提升!", "魔物变得更强了", "获得"};

    static final String[] HINT = {
        "魔物又出现在四方", "武馆需要你的力量", "先去东郊消灭灰狼", "完成后回来找我",
        "欢迎光临小店", "要买点什么吗?", "想学新的技能吗?", "学费可不便宜哦",
        "魔石可以试炼宝物", "要试试运气吗?", "你已学会所有技能", "我没什么可教的了",
        "任务还没有完成", "快去吧", "做得好!", "这是你应得的", "下一个任务", "已经准备好了",
        "你赢得了对决", "真正的武者!", "武神在庙中等你", "去挑战他吧",
        "你的实力提升了", "从今天起", "你有了新的称号", "继续努力吧",
        "宝物已经集齐", "武神庙的封印", "已经解开了", "去击败真武神!",
        "你竟然打败了我", "不愧是武者", "武神庙今后", "随时欢迎挑战", "每次挑战", "我都会更强",
        "回去吧", "年轻的武者"};

    static final String[] HELP = {
        "魔物四起民不聊生", "武馆弟子奉师命", "踏上除魔之路", "历经试炼晋升称号", "最终挑战真武神",
        "击败怪物获得经验", "经验满后等级提升", "怪物会掉落物品", "药水和魔石", "物品可装备或卖出",
        "完成师父的任务", "就能获得新任务", "部分地图有结界", "学会破印术才能", "进入被封印之地",
        "方向键:移动", "5键:攻击或对话", "7键:使用技能", "9键:打开物品栏", "1键:喝生命药水",
        "3键:喝魔法药水", "左软键:系统菜单", "右软键:游戏菜单", "菜单中用上下键", "选择,5键确定",
        "商店可买药水", "也可卖出物品", "技能大师处", "可以学习技能", "魔石可去试炼",
        "本游戏为单机", "角色扮演游戏", "魔石试炼需要", "连接网络", "会产生流量费用",
        "有问题请查看", "游戏帮助", "版本 1.0", "感谢您的支持", "祝您游戏愉快"};

    static final String[][] SMALL_GROUPS = {
        {"魔物横行", "武者出征", "魔石闪耀", "武神现世"},
        {"新游戏", "继续游戏", "游戏帮助", "退出游戏"},
        // bonus A and bonus B of each item type
        {"防御", "攻击", "防御", "攻击", "攻击"},
        {"魔法", "魔法", "生命", "生命", "防御"},
        {"头盔", "手镯", "铠甲", "项链", "武器"},
        // equipment slots, which take types 0, 4, 2, 3, 1
        {"头部", "武器", "身体", "颈部", "手腕"},
        // each skill: name, then the words before and after its effect
        {"回春术", "恢复生命", "点", "猛击", "伤害增加", "%", "铁布衫", "伤害减少", "%", "破印术", "破除", "级结界"},
        // monster kinds 0-10, then where each lives
        {"灰狼", "白狼", "狼王", "小血妖", "血妖", "血妖王", "僵尸", "铁僵尸", "毒僵尸", "僵尸王", "真武神"},
        {"东郊", "西郊", "幽谷", "荒原", "血林", "血池", "古墓", "墓道", "尸洞", "尸王墓", "武神庙"}};

    static byte[] words() throws IOException {
        List<String> all = new ArrayList<>();
        for (int code = 0; code <= 120; code++) {
            all.add(itemName(code));
        }
        add(all, TITLE, 98);
        add(all, HINT, 38);
        add(all, HELP, 40);
        // The nine small groups hold 62 entries. With 121 item names, 98 titles, 38 hints and 40
        // help lines that makes the 359 in the heading. A group of the wrong size would shift
        // every later index.
        int[] sizes = {4, 4, 5, 5, 5, 5, 12, 11, 11};
        for (int g = 0; g < sizes.length; g++) {
            add(all, SMALL_GROUPS[g], sizes[g]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is a short count, then one length byte per string, then all the characters as
        // two-byte UTF-16 units in list order. A length counts chars, so a string past 255 chars
        // would wrap.
        out.writeShort(all.size());
        for (String s : all) {
            out.writeByte(s.length());
        }
        for (String s : all) {
            out.writeChars(s);
        }
        return bytes.toByteArray();
    }

    static void add(List<String> all, String[] group, int size) {
        // Checking each group's length keeps a missing or extra string from silently moving all
        // later entries.
        if (group.length != size) {
            throw new IllegalStateException("group of " + group.length + ", expected " + size);
        }
        for (String s : group) {
            all.add(s);
        }
    }

    // ---- item.bin: byte bonusA, short bonusB, byte level for codes 0-120 ----

    static byte[] items() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Code 0, the empty slot, is all zeros.
        out.writeByte(0);
        out.writeShort(0);
        out.writeByte(0);
        // Each code takes four bytes, 484 in all. With tier = (code - 1) % 20, code 45 (tier 4)
        // gets bonus A 3, bonus B 25 and level 9. Code 101 (tier 0) gets 1, 0 and 5, four levels
        // above the codes of the same tier below 101.
        for (int code = 1; code <= 120; code++) {
            int tier = (code - 1) % 20;
            boolean weapon = code > 80;
            out.writeByte(tier / 2 + 1);
            out.writeShort(weapon ? tier / 4 : 5 * (tier + 1));
            out.writeByte(code > 100 ? 2 * tier + 5 : 2 * tier + 1);
        }
        return bytes.toByteArray();
    }

    // ---- png.bin and pal.bin ----

    // width, height and colour of images 0-18
    static final int[][] IMAGES = {
        {42, 28, 0xE0E0E0}, // 0 death frames
        {32, 16, 0x8B5A2B}, // 1 button frame
        {64, 11, 0x5A3A1A}, // 2 dialog corners
        {16, 8, 0xC08040},  // 3 title ornament
        {128, 27, 0x3A2A1A}, // 4 HUD
        {96, 24, 0xA06030}, // 5 intro panel
        {20, 20, 0x6A9A4A}, // 6 tileset: grass
        {20, 20, 0xB09060}, // 7 tileset: earth
        {20, 20, 0x7A5A8A}, // 8 tileset: swamp
        {20, 20, 0x707070}, // 9 tileset: stone
        {100, 20, 0x4A6A9A}, // 10 tileset and splash
        {18, 29, 0xF0C060}, // 11 figure on map 0
        {50, 7, 0xFFFFFF},  // 12 digits
        {30, 30, 0x808080}, // 13 sprite sheet, section 0
        {30, 30, 0x808080}, // 14 sprite sheet, section 1
        {30, 30, 0x808080}, // 15 sprite sheet, section 2
        {30, 30, 0x3050C0}, // 16 sprite sheet, section 3 (hero)
        {20, 20, 0xE0C040}, // 17 title emblem
        {120, 40, 0x804020}}; // 18 title banner

    static byte[] images() throws IOException {
        List<byte[]> pngs = new ArrayList<>();
        for (int[] image : IMAGES) {
            pngs.add(png(image[0], image[1], palette(image[2])));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Offsets count from the first image after the table, not from the file start. The table
        // ends with the total size, so image i spans offset[i] to offset[i + 1]. writeShort keeps
        // only 16 bits, so together the images must stay under 64 KiB.
        int offset = 0;
        for (byte[] png : pngs) {
            out.writeShort(offset);
            offset += png.length;
        }
        out.writeShort(offset);
        for (byte[] png : pngs) {
            out.write(png);
        }
        return bytes.toByteArray();
    }

    /** 16 colours: the flat colour first, then darker shades of it. */
    static byte[] palette(int rgb) {
        byte[] colours = new byte[48];
        for (int i = 0; i < 16; i++) {
            int scale = 16 - i;
            // Colour i is scaled by (16 - i) / 16. For 0x808080, colour 0 is 128 per channel,
            // colour 8 is 64 and colour 15 is 8.
            colours[3 * i] = (byte) (((rgb >> 16) & 255) * scale / 16);
            colours[3 * i + 1] = (byte) (((rgb >> 8) & 255) * scale / 16);
            colours[3 * i + 2] = (byte) ((rgb & 255) * scale / 16);
        }
        return colours;
    }

    /** A 4-bit paletted PNG, every pixel colour 0, with PLTE straight after IHDR. */
    static byte[] png(int width, int height, byte[] colours) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        // Bit depth 4, colour type 3 (indexed), then default compression, filter and interlace.
        h.write(new byte[]{4, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "PLTE", colours);
        // Each row is a filter byte plus two pixels per byte, rounded up, so a 42-wide image needs
        // 22 bytes per row. All zeros means filter None and palette index 0 everywhere.
        byte[] raw = new byte[height * (1 + (width + 1) / 2)];
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // A single deflate call returns only what fits in this buffer. The slack covers deflate's
        // overhead on input this small and uniform.
        byte[] packed = new byte[raw.length + 64];
        int length = deflater.deflate(packed);
        byte[] data = new byte[length];
        System.arraycopy(packed, 0, data, 0, length);
        chunk(out, "IDAT", data);
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        // The CRC covers the type and data but not the length, as PNG requires.
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt(crc(type, data));
    }

    static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        return (int) crc.getValue();
    }

    // monster palettes 1-8, then the hero's ranks 9-12
    static final int[] PALETTES = {0x707070, 0xD0D0D0, 0xA02020, 0xE04040, 0x802080, 0x40A040,
        0x607030, 0x205020, 0x30A0C0, 0xC0A030, 0xE0E0F0, 0xC03030};

    static byte[] palettes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int rgb : PALETTES) {
            byte[] colours = palette(rgb);
            out.write(colours);
            // Each entry is 52 bytes, laid out exactly like the data and CRC that png writes for
            // its PLTE chunk.
            out.writeInt(crc("PLTE", colours));
        }
        return bytes.toByteArray();
    }

    // ---- anime.bin ----

    static byte[] animations() throws IOException {
        // Sections sit at these fixed byte offsets, with zeros between them. A section is 204
        // bytes, less than each gap. The padding only ever adds, so a section that grew past its
        // gap would push the next one late.
        int[] starts = {0, 725, 1867, 3080};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int start : starts) {
            while (bytes.size() < start) {
                bytes.write(0);
            }
            bytes.write(section());
        }
        return bytes.toByteArray();
    }

    /**
     * A 20 x 30 figure (rect 0) standing on its tile, whose draw point is the tile's bottom
     * centre, and a 10 x 10 weapon (rect 1). Frames 0 and 1 are the figure at rest and raised a
     * pixel; frames 2-5 the weapon for facings right, up, left, down.
     */
    static byte[] section() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two source rects as x, y, width and height: the figure at (0, 0) and the weapon to its
        // right at (20, 0).
        out.writeShort(2);
        out.write(new byte[]{0, 0, 20, 30, 20, 0, 10, 10});
        // Each frame gives a rect index, then x and y from the draw point. Rect 0 at (-10, -30)
        // puts the 20 x 30 figure centred above the tile's bottom centre.
        int[][] frames = {{0, -10, -30}, {0, -10, -31}, {1, 8, -22}, {1, -5, -40}, {1, -18, -22}, {1, -5, -10}};
        out.writeShort(frames.length);
        for (int[] frame : frames) {
            out.writeByte(1);
            out.write(new byte[]{(byte) frame[0], 0, (byte) frame[1], (byte) frame[2]});
        }
        // facing * 5 + action: stand, walk, strike, follow-up, struck; then 20-23 the weapon
        int[][] steps = {{0, 0}, {0, 1}, {1, 0}, {0, 1}, {1, 1}};
        // 4 facings times 5 actions, plus 4 weapon entries. This count must follow the loops
        // below.
        out.writeShort(24);
        for (int facing = 0; facing < 4; facing++) {
            for (int[] action : steps) {
                out.writeByte(2);
                out.write(new byte[]{(byte) action[0], 3, (byte) action[1], 3});
            }
        }
        for (int facing = 0; facing < 4; facing++) {
            out.writeByte(2);
            out.write(new byte[]{(byte) (2 + facing), 3, (byte) (2 + facing), 3});
        }
        // attack boxes (x, w, y, h from the draw point), one per facing
        out.write(new byte[]{8, 14, -18, 14, -7, 14, -30, 12, -22, 14, -18, 14, -7, 14, -4, 12});
        // body boxes: the figure's own tile
        for (int facing = 0; facing < 4; facing++) {
            // An x of -10 with width 20 centres the box on the draw point. A y of -20 with height
            // 20 covers the tile above it.
            out.write(new byte[]{-10, 20, -20, 20});
        }
        // draw point from the tile's corner
        for (int facing = 0; facing < 4; facing++) {
            // Half the 20-pixel tile across and its full height down, matching a draw point at the
            // bottom centre.
            out.write(new byte[]{10, 20});
        }
        return bytes.toByteArray();
    }

    // ---- map.bin ----

    static final short FLOOR = 0x60;  // tileset A column 0, drawn as is
    static final short EXIT = 0x09;   // colour 9, open
    static final short WALL = (short) 0x8005; // colour 5, blocking
    static final short ROCK = (short) 0x8006; // colour 6, blocking

    static final class Area {
        final int width, height, background, tileset, monsterKind;
        final short[][] tiles;
        final String name;
        final List<int[]> exits = new ArrayList<>();
        final List<int[]> spawns = new ArrayList<>();

        Area(String name, int width, int height, int background, int tileset, int monsterKind) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.background = background;
            this.tileset = tileset;
            this.monsterKind = monsterKind;
            // Tiles are indexed [col][row], and record writes them out row by row. The border
            // starts as wall, so an exit on the edge opens a gap in it.
            tiles = new short[width][height];
            for (int col = 0; col < width; col++) {
                for (int row = 0; row < height; row++) {
                    boolean edge = col == 0 || row == 0 || col == width - 1 || row == height - 1;
                    tiles[col][row] = edge ? WALL : FLOOR;
                }
            }
        }

        Area exit(int col, int row, int map, int toCol, int toRow) {
            tiles[col][row] = EXIT;
            // Each exit is five bytes in the record: its tile, the target map and the landing
            // tile. Every value must therefore fit in a byte.
            exits.add(new int[]{col, row, map, toCol, toRow});
            return this;
        }

        Area rock(int col, int row) {
            tiles[col][row] = ROCK;
            return this;
        }

        /** A monster with its two spawn tiles. */
        Area monster(int col1, int row1, int col2, int row2) {
            spawns.add(new int[]{0, col1, row1, col2, row2});
            return this;
        }
    }

    static byte[] maps() throws IOException {
        Area[] areas = new Area[9];
        // The hub: the four figures stand at the map pixels in GameMap.figurePositions.
        areas[0] = new Area("武馆", 16, 15, 0, 0, -1)
            .exit(3, 0, 1, 4, 8).exit(8, 0, 2, 4, 8).exit(12, 0, 3, 4, 8)
            .exit(0, 4, 4, 4, 8).exit(0, 10, 5, 4, 8).exit(15, 4, 6, 4, 8)
            .exit(15, 10, 7, 4, 8).exit(4, 14, 8, 4, 8).exit(10, 14, 11, 4, 8)
            .rock(5, 3).rock(2, 7).rock(11, 7).rock(12, 12);
        // Each entry is where that map's way back lands in the hub, one tile inside the hub exit.
        // The hub exit at (3, 0) leads to map 1, which returns to (3, 1).
        int[][] back = {null, {3, 1}, {8, 1}, {12, 1}, {1, 4}, {1, 10}, {14, 4}, {14, 10}, {4, 13}};
        String[] names = {null, "东郊", "西郊", "血林", "幽谷", "荒原", "尸洞", "古墓", "墓道"};
        int[] kinds = {0, 0, 1, 4, 2, 3, 8, 6, 7};
        for (int map = 1; map <= 8; map++) {
            // Map 7 is 20 wide so that its extra exit at column 19 and its fifth monster fit. The
            // others are 12 x 10. Background equals the map number here, and tileset cycles 1, 2,
            // 3, 4, 0.
            Area area = new Area(names[map], map == 7 ? 20 : 12, 10, map % 12, map % 5, kinds[map]);
            // the way back first: for maps 9-11, which reuse record 8, the game replaces it
            area.exit(4, 9, 0, back[map][0], back[map][1]);
            area.rock(6, 4).rock(7, 4).rock(2, 3);
            int monsters = map == 8 ? 2 : map == 4 ? 3 : 4;
            // All spots lie in the 10 x 8 interior of a 12 x 10 area and clear of the rocks above.
            int[][] spots = {{9, 2, 10, 7}, {8, 7, 2, 6}, {10, 4, 5, 2}, {3, 2, 9, 6}};
            for (int i = 0; i < monsters; i++) {
                area.monster(spots[i][0], spots[i][1], spots[i][2], spots[i][3]);
            }
            areas[map] = area;
        }
        // the ways to maps 9 and 10; GameMap sends their first exits back to these spots
        areas[4].exit(0, 8, 9, 4, 8);
        // (19, 5) is map 7's right edge, which exists only because that map is 20 wide.
        areas[7].exit(19, 5, 10, 4, 8).monster(15, 2, 17, 7);

        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int[] offsets = new int[9];
        for (int map = 0; map < 9; map++) {
            // Offsets count from the first record, after the nine-short table.
            offsets[map] = records.size();
            records.write(record(areas[map], map));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int offset : offsets) {
            out.writeShort(offset);
        }
        out.write(records.toByteArray());
        return bytes.toByteArray();
    }

    static byte[] record(Area area, int map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Width and height are single bytes, so an area wider or taller than 255 would wrap.
        out.writeByte(area.width);
        out.writeByte(area.height);
        for (int row = 0; row < area.height; row++) {
            for (int col = 0; col < area.width; col++) {
                out.writeShort(area.tiles[col][row]);
            }
        }
        // writeUTF puts a two-byte length before the modified UTF-8 bytes.
        out.writeUTF(area.name);
        out.writeByte(area.background);
        out.writeByte(area.tileset);
        out.writeByte(0);
        out.writeByte(-1);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(area.exits.size());
        for (int[] exit : area.exits) {
            for (int value : exit) {
                out.writeByte(value);
            }
        }
        // Map 0 has no monster part at all, not an empty one, so a reader has to know the hub by
        // its index.
        if (map > 0) {
            out.writeByte(area.monsterKind);
            out.writeByte(area.spawns.size());
            for (int[] spawn : area.spawns) {
                for (int value : spawn) {
                    out.writeByte(value);
                }
            }
        }
        return bytes.toByteArray();
    }
}
