/*
 * Keeps lifetime play statistics and persists them as one record of little-endian 4-byte integers
 * in the "dancer4Log" record store. The constructor sizes each array from the GameConfig name
 * tables, reads record 1 if the store holds one, and decodes the arrays and five counters in a
 * fixed order. save encodes the same fields in the same order, writes them back and closes the
 * store. The arrays and counters are public fields, and buildSummary reads them into label/value
 * rows for display.
 */
import java.util.Vector;

/**
 *
 * 永久记录类
 */
public final class GameRecord implements GameConfig {

    /**
     * RecordStore
     */
    private RecordStoreHelper recordStore = new RecordStoreHelper();

    /**
     * 角色使用次数统计表
     */
    public int[] roleUsage;

    /**
     * 歌曲使用次数统计表
     */
    public int[] songUsage;

    /**
     * 难度使用次数统计表
     */
    public int[] levelCounts;

    /**
     * 动画使用次数统计表
     */
    public int[] partCounts;

    /**
     * 每首歌曲玩家达到的最大Combo数
     */
    public int[] maxCombos;

    /**
     * 统计每首歌曲挑战至失败为止所经历的时间，以毫秒为单位
     */
    public int[] failTimes;

    /**
     * 每首歌曲玩家的最高得分
     */
    public int[] maxScores;

    /**
     * 玩家通关的次数
     */
    public int successCount = 0;

    /**
     * 挑战失败的次数
     */
    public int failCount = 0;

    /**
     * 非挑战失败的次数
     */
    public int nonChallengeFailCount = 0;

    /**
     * Stored and restored with the other counters, but not shown by buildSummary.
     */
    private int bonusCount = 0;

    /**
     * 保留字段
     */
    private int reserveCount = 0;

    /**
     * 记录的字段总数
     */
    private int recordSize;

    /**
     * 构造函数，初始化各个属性，并创建或恢复历史纪录
     */
    GameRecord() {

        // roleUsage has two slots, matching the two-way comparison in buildSummary. The other
        // sizes follow the GameConfig name tables, so changing a table changes the record layout.
        roleUsage = new int[2];
        songUsage = new int[GameConfig.songNames.length];
        levelCounts = new int[GameConfig.levelNames.length];
        partCounts = new int[GameConfig.partNames.length];
        maxCombos = new int[GameConfig.songNames.length];
        failTimes = new int[GameConfig.songNames.length];
        maxScores = new int[GameConfig.songNames.length];

        // recordSize counts 4-byte integers, not bytes: the seven arrays plus five scalar
        // counters. For example, with 2 roles, 3 songs, 3 levels and 2 parts it is 2+3+3+2+3+3+3+5
        // = 24, giving a 96-byte record.
        recordSize =
                roleUsage.length
                + songUsage.length
                + levelCounts.length
                + partCounts.length
                + maxCombos.length
                + failTimes.length
                + maxScores.length
                +5;// 5个统计数据

        // Shifting by 2 multiplies by 4 bytes per integer. The buffer one is scratch space reused
        // for each scalar counter.
        final byte[] temp = new byte[recordSize << 2];
        final byte[] one = new byte[4];

        // 判断历史记录是否存在
        boolean recordFlag = recordStore.open("dancer4Log");

        // 存在历史记录
        if (recordFlag) {
            // Fills temp from record 1. The helper swallows errors, so decoding below goes on with
            // whatever temp then holds.
            recordStore.getRecord(1, temp);
            System.out.println("have record~");
        } //  不存在历史记录
        else {
            // With no saved record, temp stays all zero, so every field decoded below comes out 0.
            resetStats();
        }
        System.out.println("log isnt null~");

        // 读取历史记录
        int cur = 0;
        // Offsets must follow exactly the order save writes: the seven arrays, then successCount,
        // failCount, nonChallengeFailCount, bonusCount and reserveCount. readInts takes a byte
        // count, hence length << 2, and returns a new array that replaces the one allocated above.
        roleUsage = readInts(temp, cur, roleUsage.length << 2);
        cur += roleUsage.length << 2;
         System.out.println(cur+"/"+temp.length);
System.out.println("log 1~");
        songUsage = readInts(temp, cur, songUsage.length << 2);
        cur += songUsage.length << 2;
       System.out.println("log 2~");
         System.out.println(cur+"/"+temp.length);
        levelCounts = readInts(temp, cur, levelCounts.length << 2);
        cur += levelCounts.length << 2;
        System.out.println("log 4~");
        System.out.println(cur+"/"+temp.length);
        partCounts = readInts(temp, cur, partCounts.length << 2);
        cur += partCounts.length << 2;
        System.out.println("log 5~");
        System.out.println(cur+"/"+temp.length);
        maxCombos = readInts(temp, cur, maxCombos.length << 2);
        cur += maxCombos.length << 2;
        System.out.println("log 6~");
        System.out.println(cur+"/"+temp.length);
        failTimes = readInts(temp, cur, failTimes.length << 2);
        cur += failTimes.length << 2;
        System.out.println("log 7~");
         System.out.println(cur+"/"+temp.length);
        maxScores = readInts(temp, cur, maxScores.length << 2);
        cur += maxScores.length << 2;
        System.out.println("log 8~");
        // The five scalar counters follow the arrays, each copied into one and decoded from four
        // bytes.
        System.arraycopy(temp, cur, one, 0, 4);
        cur += 4;
        successCount = bytesToInt(one);
         System.out.println("log 9~");
        System.arraycopy(temp, cur, one, 0, 4);
        cur += 4;
        failCount = bytesToInt(one);
       System.out.println("log 10~");
        System.arraycopy(temp, cur, one, 0, 4);
        cur += 4;
        nonChallengeFailCount = bytesToInt(one);
         System.out.println("log a~");
        System.arraycopy(temp, cur, one, 0, 4);
        cur += 4;
        bonusCount = bytesToInt(one);
         System.out.println("log b~");
        System.arraycopy(temp, cur, one, 0, 4);
        // The last counter needs no cursor advance, since nothing follows it.
        reserveCount = bytesToInt(one);
         System.out.println("log c~");
    }

    /**
     * 重置记录
     */
    private void resetStats() {
        for (int i = 0; i < roleUsage.length; ++i) {
            roleUsage[i] = 0;
        }
        for (int i = 0; i < songUsage.length; ++i) {
            songUsage[i] = 0;
        }
        for (int i = 0; i < levelCounts.length; ++i) {
            levelCounts[i] = 0;
        }
        for (int i = 0; i < partCounts.length; ++i) {
            partCounts[i] = 0;
        }
        for (int i = 0; i < maxCombos.length; ++i) {
            maxCombos[i] = 0;
        }
        for (int i = 0; i < failTimes.length; ++i) {
            failTimes[i] = 0;
        }
        for (int i = 0; i < maxScores.length; ++i) {
            maxScores[i] = 0;
        }
    }

    /**
     * 保存记录
     */
    public final void save() {
        // Builds the byte image in the same order the constructor decodes it. cur advances by the
        // byte size of each block.
        final byte[] temp = new byte[recordSize << 2];
        int cur = 0;
        System.arraycopy(intsToBytes(roleUsage), 0, temp, cur, roleUsage.length << 2);
        cur += roleUsage.length << 2;
        System.arraycopy(intsToBytes(songUsage), 0, temp, cur, songUsage.length << 2);
        cur += songUsage.length << 2;
        System.arraycopy(intsToBytes(levelCounts), 0, temp, cur, levelCounts.length << 2);
        cur += levelCounts.length << 2;
        System.arraycopy(intsToBytes(partCounts), 0, temp, cur, partCounts.length << 2);
        cur += partCounts.length << 2;
        System.arraycopy(intsToBytes(maxCombos), 0, temp, cur, maxCombos.length << 2);
        cur += maxCombos.length << 2;
        System.arraycopy(intsToBytes(failTimes), 0, temp, cur, failTimes.length << 2);
        cur += failTimes.length << 2;
        System.arraycopy(intsToBytes(maxScores), 0, temp, cur, maxScores.length << 2);
        cur += maxScores.length << 2;
        System.arraycopy(intToBytes(successCount), 0, temp, cur, 4);
        cur += 4;
        System.arraycopy(intToBytes(failCount), 0, temp, cur, 4);
        cur += 4;
        System.arraycopy(intToBytes(nonChallengeFailCount), 0, temp, cur, 4);
        cur += 4;
        System.arraycopy(intToBytes(bonusCount), 0, temp, cur, 4);
        cur += 4;
        System.arraycopy(intToBytes(reserveCount), 0, temp, cur, 4);

        // 判断历史记录是否存在
        boolean recordFlag = recordStore.open("dancer4Log");

        // 存在历史记录
        if (recordFlag) {
           System.out.println("record have set");
            // An existing record is overwritten in place, because the helper always writes record
            // 1. In an empty store, addRecord creates the first record, which the record store
            // numbers 1, so later reads find it.
            recordStore.setRecord(1, temp,temp.length);
        } // 不存在历史记录
        else {
            System.out.println("record have add");
            recordStore.addRecord(temp, temp.length);
        }
        try {
            // Closes the store opened just above through the helper's store field. A close failure
            // is only logged.
            recordStore.store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("closedRecord error: " + e);
        }
         System.out.println("log save");
    }

    /**
     * 将数据区的字节转换成指定长度的整型数组
     * @param src
     * @param start
     * @param length
     * @return
     */
    private static int [] readInts (byte [] src, int start, int length)
{
// length is in bytes, and any remainder after dividing by 4 is dropped. start + length must lie
// within src, or arraycopy throws.
int[] dest = new int [length/4];

byte [] temp = new byte[length];
System.arraycopy(src, start, temp, 0, length);

// Decodes each 4-byte group in little-endian order, with index i reading bytes cur to cur+3.
for (int i=0, cur=0; i<dest.length;++i, cur+=4)
{
byte[] one = new byte[4];
System.arraycopy(temp, cur, one, 0, 4);
dest[i] = bytesToInt(one);
}

return dest;
}

    /**
     * 将整型数组转换成字节
     * @param src
     * @return
     */
    private static byte [] intsToBytes (int [] src)
{
    // Output is four bytes per element in element order, the inverse of readInts.
    byte [] dest = new byte[src.length * 4];

for (int i=0, cur=0; i<src.length; ++i, cur+=4) System.arraycopy(intToBytes(src[i]), 0, dest, cur, 4);

return dest;
}

    /**
     * 将整型转换成字节
     * @param i
     * @return
     */
    private static byte[] intToBytes (int i)
{
byte[] bytes = new byte[4];
// Least significant byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}. The byte cast keeps
// only the low 8 bits, so >>> and >> give the same result here.
bytes[3] = (byte)(i >>> 24);
bytes[2] = (byte)(i >> 16);
bytes[1] = (byte)(i >> 8);
bytes[0] = (byte)i;
return bytes;
}

    /**
     * 将字节转换成整型
     * @param b
     * @return
     */
    private static int bytesToInt (byte [] b)
{
// Each shifted byte is masked because a byte is sign-extended when promoted: a byte 0xFF at b[0]
// would otherwise turn the whole result into -1. The bytes {0x78, 0x56, 0x34, 0x12} reassemble to
// 0x12345678.
return     (b[3] << 24) & 0xFF000000
|(b[2] << 16) & 0x00FF0000
|(b[1] << 8)  & 0x0000FF00
|(b[0])       & 0x000000FF;
}

    /**
     *构造统计信息
     * @return 统计信息字符串二维数组
     */
    public final String[][] buildSummary() {
        // Rows are collected in a fixed order: role, song, success count, failure count,
        // non-challenge failure count and fastest failure. Then come one max-combo row per song
        // and one max-score row per song, so there are 6 + 2 × song count rows.
        final Vector temp = new Vector(0, 1);

        // 最常选用角色
        final String[] fRole = new String[2];
        fRole[0] = "最常选用角色：";
        // On a tie, including 0 to 0, the second role is chosen.
        fRole[1] = GameConfig.roleNames[(roleUsage[0] > roleUsage[1]) ? 0 : 1];
        temp.addElement(fRole);

        //最爱的歌曲
        String[] fSong = new String[2];
        fSong[0] = "最常选用歌曲：";
        // indexOfMax returns 0 when no count is positive, so the first song is shown before any
        // play.
        fSong[1] = GameConfig.songNames[indexOfMax(songUsage)];
        temp.addElement(fSong);

        // 挑战成功次数
        String[] success = new String[2];
        success[0] = "挑战成功次数：";
        success[1] = "" + successCount;
        temp.addElement(success);

        // 挑战失败次数
        String[] failure = new String[2];
        failure[0] = "挑战失败次数：";
        failure[1] = "" + failCount;
        temp.addElement(failure);

       // 非挑战失败次数
        String[] failure1 = new String[2];
        failure1[0] = "非挑战失败次数：";
        failure1[1] = "" + nonChallengeFailCount;
        temp.addElement(failure1);

        // 最快失败的时间
        final String[] fastFailure = new String[2];
        fastFailure[0] = "最快失败时间：";
        // The smallest kept time wins; a slot at 0 holds no time yet, and 0:00 shows only when no
        // song has one. For example, 83450 ms gives 1 minute and 23 seconds, shown as 1:23.
        int ms = failTimes[indexOfMin(failTimes)];
        int minute = ms / 60000;
        int sec = ms % 60000 / 1000;
        String line = minute + ":" + sec;
        // Seconds are zero-padded: 65000 ms gives 1:05 rather than 1:5.
        if (sec < 10) line = minute + ":0" + sec;
        fastFailure[1] = line;
        temp.addElement(fastFailure);

        for (int i = 0; i < GameConfig.songNames.length; ++i) {
            String[] maxRec = new String[2];
            maxRec[0] = GameConfig.songNames[i] + "最高连击：";
            maxRec[1] = "" + maxCombos[i];
            temp.addElement(maxRec);
        }

        for (int i = 0; i < GameConfig.songNames.length; ++i) {
            String[] maxScore = new String[2];
            maxScore[0] = GameConfig.songNames[i] + "最高分数：";
            maxScore[1] = "" + maxScores[i];
            temp.addElement(maxScore);
        }

        // Copies each pair into a fresh two-element row of the result array.
        final String[][] summary = new String[temp.size()][2];
        for (int i = 0; i < summary.length; ++i) {
            final String[] s = (String[]) temp.elementAt(i);
            summary[i][0] = s[0];
            summary[i][1] = s[1];
        }

        return summary;
    }

    /**
     * 最大值索引
     * @param src
     * @return
     */
    private static int indexOfMax(int [] src)
{
        // max starts at 0, so only positive values can win. With all entries at 0 or below, the
        // result is index 0, and on ties the earliest index stays.
        int max = 0;
        int index = 0;

        for (int i = 0; i < src.length; ++i) {
            if (src[i] > max) {
                max = src[i];
                index = i;
            }
        }

        return index;
    }

    /**
     * 最小值索引
     * @param src
     * @return
     */
    private static int indexOfMin(int [] src)
{
        // src must have at least one element. Zeros are passed over, and index 0 is returned
        // when every entry is 0. On ties the earliest index is kept.
        int min = 0;
        int index = 0;

        for (int i = 0; i < src.length; ++i) {
            if (src[i] > 0 && (min == 0 || src[i] < min)) {
                min = src[i];
                index = i;
            }
        }

        return index;
    }
}
