/*
 * Holds the game's shared static state and rules: text tables for music, credits, guide and story
 * screens, a 100-slot inventory, the player's vitals, level and coins, and the formulas for player
 * and enemy stats. Items enter the inventory through addSlotItem and leave through useSlotItem,
 * applySlotItem or clearSlot. Each removal runs compactSlots, so occupied entries stay packed at
 * the front. Player stats come from level, stage, the bonuses table and the one marked item, and
 * addExp can raise several levels at once. clearSlots must run before the inventory is used,
 * because a fresh slot array reads as occupied by item type 0.
 */
package main;

public final class GameData {
    static String[] musicTracks = new String[] { "cg", "gate", "menu" };

    static String[] creditTexts = {
            "Tên Game:", "Đao vũ giang hồ",
            "Nhà phát triển:", "Example Studio",
            "(SAMPLE)", "",
            "Example Publisher", "Đại lý phát hành",
            "Example Publisher", "Là một dịch vụ trên thế giới",
            "Game thủ, để cung cấp", "Mạng lưới cờ và mạng điện thoại di động",
            "Play dựa trên mạng tích hợp", "Mạng lưới dịch vụ giải trí", "Kinh doanh. Thêm Trò chơi Come",
            "Vào trạm điện thoại chính thức: wap.", "wap.example  ", "",
            "24-giờ Đường dây nóng Dịch vụ khách hàng", "Đường dây: (000) 0000000",
            "Dịch vụ E-mail:", "support@", "wap.example", "",
            "Example Studio", "Hồ của bản quyền phần mềm",
            "Example Studio cấp giấy phép Example Publisher",
            "Thế giới ở Trung Quốc từ", "Các hoạt động thương mại trong game",
            "Example Publisher", "Chịu trách nhiệm về hoạt động của trò chơi",
            "Dịch vụ khách hàng liên quan đến kinh doanh", "Và hỗ trợ kỹ thuật"
    };

    static String[] guideTexts = {
            "Game mô tả:", "Nhà Minh, triều đình đen tối",
            "ah, vị hoàng đế ngu ngốc, để", "Phím 4", "Tham lam , làm cho giang hồ hỗn loạn",
            "Dân chúng nhân gian sống khó khăn.", "Hồ thượng, một vị võ công cao",
            "Cường đích sát thủ, nhân yếm phiền",
            "Một xã hội bẩn thỉu", "Hoàn cảnh, kim bồn tẩy thủ,", "Thoái ẩn giang hồ, sống nghèo khổ",
            "Dân chúng , đang sống , ông", "Trong một năm bình thường", "Thị trấn với một sự lạc quan,",
            "Gặp người phụ nữ bán trà", ". Hai người chung tình", "Và kết hôn. nhưng",
            "Khi bàn tay của kẻ giết người này", "Tất cả mọi người trên giang hồ",
            "Đô tưởng có được đích vạn ma nhận", "Lập tức đưa tới phần đông giang",
            "Hồ cao thủ đích tập kích, tại", "Bắc Triều Tiên trong vấn đề kiểm soát quyền lực nhà nước",
            "Đó là các thái giám tuyệt vời", ", Sẽ gửi cho bí mật",
            "Sai lầm của người vợ bị bắt cóc", "Vì cứu lại thê tử, sát", "Bất lực giao ma nhận",
            "Để các thái giám, muốn thay đổi", "Trả về cho vợ, nhưng những người từng nghĩ",
            "Đại thái giám vô tín,", "Tìm được bảo nhận cũng không trả lại",
            "Sát thủ thê tử, vì thế,", "Vì cứu lại thê tử, đoạt lấy", "Hồi bảo nhận, sát thủ bắt đầu",
            "Một cuộc đẫm máu", "Adventure.", "Hướng dẫn:", "Mũi tên trái, 4-chính:", "Còn lại di cư.",
            "Ngay các phím mũi tên, 6 chính:", "di cư",
            "Nhấn đúp chuột vào phím mũi tên: chạy", "Các phím mũi tên, 2 phím:", "Toát ra",
            "Liên tục ấn hai lần1,2,3", "Các con số có thể nhảy Sec",
            "Theo các phím hướng, 8 phím:", "Ngồi xổm.", "1: Nhảy về phía trái.",
            "3: Nhảy về phía bên phải.", "Trung kiện: Công kích."
    };

    /**
     * Two story passages, each held as one string with no line breaks in it.
     */
    static String[] storyTexts = {
            "Tống mạt năm gian, trong chốn võ lâm một thần bí môn phái đột nhiên xuất hiện, theo thần bí môn phái xuất hiện trong chốn võ lâm truyền lưu có nói sáu câu: Bàn long sơn trung tiềm long cốc, nguyên là thiên địa ngũ hành lô, nếu là đi qua ngũ hành trận, thần binh lợi khí quy quân chúc, như năng sấm quá bát quái môn, nên trường sinh nhập tiên đồ. Vi này sáu câu hư vô mờ mịt làm nhiều người đồn đãi, vô số người võ lâm quan tâm, mà tiến đến sấm trận đích nhân lại toàn bộ vì đó vẫn mệnh. Mà này hết thảy chính là một cái truyền thuyết ? Này rốt cuộc là một phen cơ duyên, hay là một hồi âm mưu? Không ai nói năng đích rõ ràng. Thiếu Lâm tự làm thái sơn bắc đẩu Trung Nguyên  , liên hợp võ lâm các đại môn phái, quyết tâm triệt tra tiềm long cốc, làm vô số  người võ lâm chết . Vì thế, một hồi kịch liệt đích chiến đấu bởi vậy rớt ra duy mạc.",
            "Diễm chính mình cố gắng cứu tiểu điệp từ tay tào công công, lúc sau hai người  ẩn cư núi rừng không màng thế sự. Nhưng sự tình sẽ chấm dứt? Diễm dù sao giết triều đình đích cầm quyền nhân, triều đình hội như vậy buông tha hắn ư? Phong vân đột biến, thế sự khó liệu. Thần bí tổ chức đích đầu lĩnh chúng ta đích diễn viên: Diễm, thần bí quen biết đích luyến còn nhỏ điệp, rất nhiều nghi đoàn không có cởi bỏ, hết thảy đích hết thảy còn đều là không biết chi sổ."
    };

    public static int[] bonusIds = new int[] { 10, 11, 12, 13, 14, 15, 16 };
    public static int[] tierIds = new int[] { 3, 4, 5, 6, 7, 8, 9 };
    public static int[] effectStates = new int[] { 0, 1, 2, 3 };
    /** Spare slots of the actor pool for the landing dust (kind 63). */
    public static int[] effectSlots = new int[] { 60, 61, 62, 63 };

    // each slot: {state (-1 = empty), item type, count, mark (2 = in use)}
    public static int[][] slots = new int[100][4];

    /**
     * Columns used here: 1 is the sell price, 2 the buy price, 4 HP restored, 5 mana restored and
     * 7 the equipment value read by getDefense.
     */
    private static int[][] itemTable = new int[][] {
            { 0, 35, 70, -1, -1, 15, -1, -1 },
            { 1, 75, 150, -1, -1, 30, -1, -1 },
            { 2, 150, 300, -1, -1, 50, -1, -1 },
            { 3, 20, 40, -1, 20, -1, -1, -1 },
            { 4, 35, 70, -1, 40, -1, -1, -1 },
            { 5, 60, 120, -1, 100, -1, -1, -1 },
            { 6, 250, 500, -1, -1, -1, -1, 10 },
            { 7, 750, 1500, -1, -1, -1, -1, 20 },
            { 8, 1250, 2500, -1, -1, -1, -1, 50 }
    };

    /**
     * Alternates name and description for item ids 0 to 8, so an id's name sits at index 2*id and
     * its description at 2*id+1; for example id 4 uses entries 8 and 9.
     */
    private static String[] itemDescriptions = new String[] {
            "Sơ cấp hồi thể cao", "Khôi phục thể lực+15, cần70 vàng.",
            "Trung cấp hồi thể cao", "Khôi phục thể lực+30, cần150 vàng.",
            "Cao cấp hồi thể cao", "Khôi phục thể lực+50, cần300 vàng.",
            "Sơ cấp hồi huyết lộ", "Khôi phục khí huyết+20, cần40 vàng.",
            "Trung cấp hồi huyết lộ", "Khôi phục khí huyết+40, cần70 kim tệ.",
            "Cao cấp hồi huyết lộ", "Khôi phục khí huyết+100, cần120 vàng.",
            "Sơ cấp phi phong",
            "Tăng 10 phòng thủ, bạn cần 500 đồng tiền vàng.", "Trung cấp phi phong",
            "Tăng 20 phòng thủ, bạn cần 1500 đồng vàng.", "Cao cấp phi phong",
            "Tăng 50 phòng thủ, bạn cần 2500 đồng vàng." };

    /**
     * Scratch index used only by addSlotItem's stacking mode; it is set back to -1 once the slot
     * is written.
     */
    private static int selectedSlot = -1;
    /**
     * Starting purse; resetState sets it to 0.
     */
    static int coins = 10000;
    /**
     * Single-element holders for the player's vitals and progress; the accessors that take an
     * unused argument always read index 0.
     */
    public static int[] hp = new int[1];
    public static int[] mana = new int[1];
    public static int[] exp = new int[1];
    public static int[] level = new int[1];
    /**
     * Stat bonuses added on top of the level-based values: column 0 max HP, 1 max mana, 2 attack,
     * 3 defense (row 0 only) and 4 critical chance; column 5 is not read here.
     */
    public static int[][] bonuses = new int[3][6];
    /**
     * Stage counter starting at 1; getAttack passes it to computeCompoundValue, so each stage
     * raises attack.
     */
    public static int stage = 1;
    static String[] nameSlots = new String[] { "", "", "", "", "", "" };

    /**
     * Sets GameScreen's boss arena flag when GameState's level id is one of five fixed values; any
     * other level leaves the flag as it was.
     */
    public static void initStage() {
        if (GameState.levelId == 306 || GameState.levelId == 407 || GameState.levelId == 606
                || GameState.levelId == 905 || GameState.levelId == 706) {
            GameScreen.bossArenaPending = true;
        }

    }

    /**
     * Level is set to 1 before HP is filled because getMaxHp derives from the level; at level 1
     * with no HP bonus, HP becomes 135. Calling addHp after the fill still leaves HP at the
     * maximum, since addHp clamps.
     */
    static void resetState() {
        coins = 0;
        fill(level, 1);
        fill(hp, getMaxHp(0));
        addHp(0, getMaxHp(0));
        fill(mana, 0);
        fill(exp, 0);
        fill(bonuses[0], 0);
        fill(bonuses[1], 0);
        fill(bonuses[2], 0);
    }

    private static void fill(int[] arr, int value) {
        for (int idx = 0; idx < arr.length; idx++)
            arr[idx] = value;

    }

    /**
     * Adding the full maximum to any current value lands exactly on the cap, because addHp and
     * addMana clamp.
     */
    static void restoreVitals() {
        addHp(0, getMaxHp(0));
        addMana(0, getMaxMana(0));
    }

    public static String getItemName(int id) {
        return itemDescriptions[id << 1];
    }

    static String getItemDescription(int id) {
        return itemDescriptions[(id << 1) + 1];
    }

    /**
     * Returns the live array, so any write a caller makes changes the inventory directly.
     */
    public static int[][] getSlots() {
        return slots;
    }

    /**
     * Sets every slot to state -1, type -1, count 0 and mark 0. addSlotItem finds free slots by
     * type -1 and adds onto the count, so it depends on this reset.
     */
    public static void clearSlots() {
        for (int slot = 0; slot < slots.length; slot++) {
            slots[slot][0] = -1;
            slots[slot][1] = -1;
            slots[slot][2] = 0;
            slots[slot][3] = 0;
        }

    }

    public static int[][] getItemTable() {
        return itemTable;
    }

    public static int getSlotItem(int slot) {
        return slots[slot][1];
    }

    public static int getSlotCount(int slot) {
        return slots[slot][2];
    }

    /**
     * Reads the same count column as getSlotCount.
     */
    public static int getSlotValue(int slot) {
        return slots[slot][2];
    }

    /**
     * Mode 0 scans in order and stops at the first slot already holding itemType or the first
     * empty slot, whichever comes first. Because compactSlots keeps occupied slots packed at the
     * front, an empty slot means no match lies beyond it. Mode 1 fills amount separate empty slots
     * with itemType, each with count -1, so those entries never stack. Any other mode does
     * nothing.
     */
    public static void addSlotItem(int mode, int itemType, int amount) {
        switch (mode) {
            case 0: {
                boolean foundExisting = false;
                for (int idx = 0; idx < slots.length; idx++) {
                    if (slots[idx][1] == itemType) {
                        selectedSlot = idx;
                        foundExisting = true;
                        break;
                    }
                    if (slots[idx][1] == -1) {
                        selectedSlot = idx;
                        break;
                    }
                }
                if (foundExisting) {
                    slots[selectedSlot][2] += amount;
                    selectedSlot = -1;
                } else {
                    // The count is added to rather than set, which gives the right total only
                    // because clearSlots left it at 0; adding 3 of type 4 to an empty slot gives
                    // count 3.
                    slots[selectedSlot][0] = 0;
                    slots[selectedSlot][1] = itemType;
                    slots[selectedSlot][2] += amount;
                    slots[selectedSlot][3] = 0;
                    selectedSlot = -1;
                }
            }
                break;
            case 1:
                for (int count = 0; count < amount; count++) {
                    for (int idx = 0; idx < slots.length; idx++) {
                        if (slots[idx][1] == -1) {
                            slots[idx][0] = 0;
                            slots[idx][1] = itemType;
                            slots[idx][2] = -1;
                            slots[idx][3] = 0;
                            break;
                        }
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Types 0 to 5 lose amount from their count. The slot is emptied once the count would reach 0
     * or less: count 3 minus 2 leaves 1, but minus 3 empties it. Types 6 and up are emptied whole
     * whatever the amount. Emptying compacts the list, so any slot indices the caller holds shift
     * afterwards.
     */
    static void useSlotItem(int slot, int amount) {
        if (slots[slot][1] < 6) {
            if (slots[slot][2] - amount > 0) {
                slots[slot][2] -= amount;
            } else {
                slots[slot][0] = -1;
                slots[slot][1] = -1;
                slots[slot][2] = 0;
                slots[slot][3] = 0;
                compactSlots();
            }
        } else {
            slots[slot][0] = -1;
            slots[slot][1] = -1;
            slots[slot][2] = 0;
            slots[slot][3] = 0;
            compactSlots();
        }
    }

    /**
     * Types 6 and up first have every such slot reset to count 0 and mark 0. Then the chosen slot
     * alone gets mark 2, which getDefense looks for, and false is returned. Types 0 to 2 add
     * column 5 to mana and types 3 to 5 add column 4 to HP, then one unit is used up.
     */
    static boolean applySlotItem(int slot, int extra) {
        if (slots[slot][1] >= 6) {
            for (int idx = 0; idx < slots.length; idx++) {
                if (slots[idx][1] > 5) {
                    slots[idx][2] = 0;
                    slots[idx][3] = 0;
                }
            }

            slots[slot][2] = 0;
            slots[slot][3] = 2;
            return false;
        } else {
            switch (slots[slot][1]) {
                case 0:
                case 1:
                case 2:
                    addMana(0, itemTable[slots[slot][1]][5]);
                    System.out.println("1111111111");
                    break;
                case 3:
                case 4:
                case 5:
                    addHp(0, itemTable[slots[slot][1]][4]);
                    System.out.println("2222222");
                    break;
                default:
                    break;
            }
            // Returns true only when the last unit was used and the slot removed, telling the
            // caller the list was compacted; count 1 empties the slot, while count 4 drops to 3
            // and returns false.
            if (slots[slot][2] - 1 <= 0) {
                slots[slot][0] = -1;
                slots[slot][1] = -1;
                slots[slot][2] = 0;
                slots[slot][3] = 0;
                compactSlots();
                return true;
            }
            slots[slot][2]--;
            return false;
        }
    }

    static void clearSlot(int slot) {
        slots[slot][0] = -1;
        slots[slot][1] = -1;
        slots[slot][2] = 0;
        slots[slot][3] = 0;
        compactSlots();
    }

    /**
     * Copies every slot whose state is not -1 into a fresh array in original order, clears all
     * slots, then writes the kept ones back from index 0; occupied slots 0, 3 and 5 end up at 0, 1
     * and 2.
     */
    private static void compactSlots() {
        int[][] kept = new int[100][4];
        int count = 0;
        for (int idx = 0; idx < slots.length; idx++) {
            if (slots[idx][0] != -1) {
                kept[count][0] = slots[idx][0];
                kept[count][1] = slots[idx][1];
                kept[count][2] = slots[idx][2];
                kept[count][3] = slots[idx][3];
                count++;
            }
        }

        clearSlots();
        for (int idx = 0; idx < count; idx++) {
            for (int col = 0; col < slots[0].length; col++)
                if (kept[idx][0] != -1)
                    slots[idx][col] = kept[idx][col];
        }

    }

    /**
     * Kind 0 counts occupied slots of types 0 to 5 and kind 1 those of types 6 and up; any other
     * kind gives 0. The result is the size findSlotsByType needs.
     */
    public static int countSlotsByType(int kind) {
        int count = 0;
        for (int slot = 0; slot < slots.length; slot++) {
            switch (kind) {
                case 0:
                    if (slots[slot][0] == 0 && slots[slot][1] <= 5)
                        count++;
                    break;
                case 1:
                    if (slots[slot][0] == 0 && slots[slot][1] > 5)
                        count++;
                    break;
            }
        }

        return count;
    }

    /**
     * Lists matching slot indices in inventory order. size must be at least
     * countSlotsByType(kind), or the write past the end throws. Entries beyond the matches stay 0.
     */
    public static int[] findSlotsByType(int kind, int size) {
        int[] found = new int[size];
        int count = 0;
        for (int slot = 0; slot < slots.length; slot++) {
            switch (kind) {
                case 0:
                    if (slots[slot][0] == 0 && slots[slot][1] <= 5) {
                        found[count] = slot;
                        count++;
                    }
                    break;
                case 1:
                    if (slots[slot][0] == 0 && slots[slot][1] > 5) {
                        found[count] = slot;
                        count++;
                    }
                    break;
            }
        }

        return found;
    }

    static void addCoins(int amount) {
        coins += amount;
    }

    /**
     * Subtracts without any floor; hasCoins(amount) is the check for whether the purse covers the
     * cost.
     */
    static void spendCoins(int amount) {
        coins -= amount;
    }

    static boolean hasCoins(int amount) {
        if (coins >= amount)
            return true;
        return false;
    }

    public static int getStage() {
        return stage;
    }

    public static void nextStage() {
        stage++;
    }

    /**
     * Equals 500 times the stage number: stage 1 needs 500 and stage 3 needs 1500.
     */
    static int getStageGoal(int stageNo) {
        return (stageNo - 1) * 500 + 500;
    }

    public static int getHp(int unused) {
        return hp[0];
    }

    static int getExp(int unused) {
        return exp[0];
    }

    static int getLevel(int unused) {
        return level[0];
    }

    /**
     * Grows with the square of the level: level 1 needs 100, level 2 needs 310 and level 3 needs
     * 660.
     */
    static int getExpToNextLevel(int index) {
        return level[index] * level[index] * 70 + 30;
    }

    /**
     * Calls itself after each gain, so one large award can raise several levels. At level 1 with
     * 450 exp, it spends 100 to reach level 2, then 310 to reach level 3. It stops there with 40
     * left, since level 3 needs 660. Each gain refills vitals, places actor 3 on actor 0's
     * position, and locks input and pauses the screen.
     */
    private static void levelUp(int index) {
        if (exp[index] >= getExpToNextLevel(index)) {
            exp[index] = exp[index] - getExpToNextLevel(index);
            level[index]++;
            restoreVitals();
            GameState.actors[3].flags[3] = true;
            GameState.actors[3].flipDirection(false);
            GameState.actors[3].posX = GameState.actors[0].posX;
            GameState.actors[3].posY = GameState.actors[0].posY;
            GameScreen.inputLocked = true;
            GameScreen.paused = true;
            GameScreen.resetInput(25);
            levelUp(index);
        }
    }

    static int getMaxHp(int index) {
        int bonus = 0;
        switch (index) {
            case 0:
                // The missing break is needed: case 0 falls into default, where its level term is
                // added, while any other index gets only its bonus. 50*level<<1 is 100*level, so
                // level 1 gives 135 before the bonus.
                bonus = (50 * level[index] << 1) + 35;
            default:
                return 0 + bonus + bonuses[index][0];
        }

    }

    private static int getMaxMana(int index) {
        int bonus = 0;
        switch (index) {
            case 0:
                // Level 1 gives 25 before the mana bonus, and each level adds 5.
                bonus = 5 * (level[index] + 1) + 15;
            default:
                return 0 + bonus + bonuses[index][1];
        }

    }

    static int getAttack(int index) {
        int bonus = 0;
        switch (index) {
            case 0:
                // Level 1 at stage 1 gives 15 + 100 = 115 before the attack bonus, as
                // computeCompoundValue(100, 1) is 100.
                bonus = level[index] * 6 + 9;
            default:
                return 0 + bonus + computeCompoundValue(100, stage) + bonuses[index][2];
        }

    }

    static int getDamageRoll(int unused) {
        // The attack doubles when the roll is at or below getCritical(0).
        int multiplier = unnamed.Rng.nextInt(100) <= getCritical(0) ? 2 : 1;
        return getAttack(0) * multiplier;
    }

    /**
     * Always uses row 0: five per level, plus column 7 of the first slot of type 6 or above
     * carrying mark 2, plus bonus column 3. Level 2 with item 7 marked gives 10 + 20 = 30.
     */
    static int getDefense(int unused) {
        int bonus = 0;
        switch (0) {
            case 0:
                bonus = level[0] * 5;
            default:
                int total = 0 + bonus;
                int found = -1;
                for (int slot = 0; slot < slots.length; slot++) {
                    if (slots[slot][1] > 5 && slots[slot][3] == 2) {
                        found = slot;
                        break;
                    }
                }

                return total + (found == -1 ? 0 : itemTable[slots[found][1]][7]) + bonuses[0][3];
        }

    }

    /**
     * Two points per level plus bonus column 4, capped at 100; level 1 gives 2, which is the limit
     * getDamageRoll compares its roll against.
     */
    static int getCritical(int index) {
        int bonus = 0;
        switch (index) {
            case 0:
                bonus = level[index] << 1;
            default:
                int total = 0 + bonus + bonuses[index][4];
                if (total > 100)
                    total = 100;
                return total;
        }

    }

    /**
     * Tier 2 gives 10 * (4 + 10) + 260 = 400; the boolean is not used.
     */
    static int getEnemyHp(int tier, boolean unused) {
        return 10 * (tier * tier + tier * 5) + 260;
    }

    /**
     * Tier 3 gives 18.
     */
    static int getEnemyAttack(int tier, boolean unused) {
        return 2 * (tier * tier);
    }

    /**
     * Without the flag the result is 0; tier 4 with the flag gives 42.
     */
    static int getEnemyDefense(int tier, boolean flag) {
        int bonus = 0;
        if (flag)
            bonus = tier * 3 + 30;
        return bonus;
    }

    /**
     * Tier 3 gives 21 normally and 550 with the flag. The award goes through addExp, so it can
     * trigger level gains at once.
     */
    static void rewardExp(int tier, boolean flag) {
        int amount = tier * tier + 12;
        if (flag)
            amount = tier * 150 + 100;
        addExp(amount);
    }

    static void addExp(int amount) {
        exp[0] += amount;
        levelUp(0);
    }

    /**
     * A negative id returns -1 in place of a price; otherwise column 2 is read, e.g. 500 for item
     * 6, twice its sell price.
     */
    static int getItemBuyPrice(int id) {
        if (id < 0)
            return -1;
        return itemTable[id][2];
    }

    static int getItemSellPrice(int id) {
        if (id < 0)
            return -1;
        return itemTable[id][1];
    }

    /**
     * Each step past the first adds 5 percent plus 1, and integer division rounds each step down:
     * for value 100, times 1 gives 100, 2 gives 106 and 3 gives 112. Negative values give 0, and
     * times below 2 returns the value unchanged.
     */
    static int computeCompoundValue(int value, int times) {
        if (value < 0)
            return 0;
        int abs = Math.abs(value);
        if (times > 1) {
            int previous = computeCompoundValue(abs, times - 1);
            return previous + previous * 5 / 100 + 1;
        }
        return abs;
    }

    /**
     * Caps at max HP but sets no floor; damageHp is the call that stops at 0.
     */
    static void addHp(int unused, int amount) {
        hp[0] += amount;
        if (hp[0] > getMaxHp(0))
            hp[0] = getMaxHp(0);
    }

    static void damageHp(int unused, int amount) {
        hp[0] -= amount;
        if (hp[0] < 0)
            hp[0] = 0;
    }

    static void addMana(int unused, int amount) {
        mana[0] += amount;
        if (mana[0] > getMaxMana(0))
            mana[0] = getMaxMana(0);
    }

    /**
     * Builds "name:", then "lớp" with the tier and a comma when the tier is positive. Then comes
     * the description for mode 0, or "Giá bán:" with the sell price for any other mode. A negative
     * id returns a fixed no-item message. Item 6 at tier 0 in mode 1 gives "Sơ cấp phi phong:Giá
     * bán:250."
     */
    static String describeItem(int id, int tier, int mode) {
        if (id < 0)
            return "Không có mặt hàng.";
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer(String.valueOf(itemDescriptions[id << 1])).append(":").toString());
        if (tier > 0)
            buffer.append(new StringBuffer("lớp").append(tier).append(",").toString());
        if (mode == 0)
            buffer.append(new StringBuffer(String.valueOf(getItemDescription(id))).toString());
        else
            buffer.append(new StringBuffer("Giá bán:").append(getItemSellPrice(id)).append(".").toString());
        return buffer.toString();
    }
}
