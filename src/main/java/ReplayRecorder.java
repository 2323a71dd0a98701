import java.util.Vector;

/**
 * 录像与播放类
 */
public final class ReplayRecorder implements GameConfig {

    // 存储录像用的动态数组
    Vector replayChunks = new Vector(0, 1);
    // 播放录像时下一条录像数据的序号
    int eventIndex = 0;
    // 录像用字节数
    int replayBytes = 0;
    // 是否允许录像
    boolean recordEnabled = true;
    // 是否正在播放录像
    boolean replaying = false;
    // 用于通知主类播放结束加入的标识
    boolean dirty = false;

    /**
     * 构造函数
     */
    ReplayRecorder() {
    }

    /**
     * 设置为播放状态
     *
     * @param flag 标识
     */
    public final void setReplaying(boolean flag) {
        // Starting playback disables recording, but stopping playback does not re-enable it.
        this.replaying = flag;
        this.dirty = false;
        if (this.replaying) this.recordEnabled = false;
    }

    /**
     * @return 播放状态
     */
    public final boolean isReplaying() {
        return replaying;
    }

    /**
     * 输出录像数据，返回byte[]
     *
     * @return 录像帧数据
     */
    public final byte[] toByteArray() {
        // replayBytes must equal the sum of all chunk lengths. loadReplay and the record methods
        // keep it in step.
        final byte[] byteArray = new byte[this.replayBytes];
        int i = 0;
        int size = this.replayChunks.size();
        System.out.println("replaySize = " + size);
        for (int bi = 0; bi < size; ++bi) {
            final byte[] buf = (byte[]) replayChunks.elementAt(bi);
            int bufLength = buf.length;
            System.arraycopy(buf, 0, byteArray, i, bufLength);
            i += bufLength;
        }

        return byteArray;
    }

    /**
     * 调试用方法，用于在控制台显示字节（总是从索引0开始输出）
     *
     * @param dd   字节
     * @param from 开始输出索引（未使用）
     * @param to   结束输出索引
     */
    private static void debugDump(final byte[] dd, int from, int to) {
        System.out.println("-------------debug_byteArray------------" + 0 + "/" + to);
        for (int i = 0; i < to; ++i)
            System.out.print(" " + dd[i]);
        System.out.println();
        System.out.println("-------------debug_byteArray------------");
    }

    /**
     * 将字节数组转化为录像数据
     *
     * @param src
     */
    public final void loadReplay(final byte[] src) {
        System.out.println("start setReplay!!" + src.length);
        int count = 0;
        // Earlier chunks are discarded, so loading replaces the replay rather than appending to
        // it.
        this.replayChunks.removeAllElements();
        this.replayChunks.trimToSize();
        this.replayBytes = 0;

        // Each entry is a beat byte and a type byte followed by a payload. Type 33 has a count byte
        // plus that many bytes (count+3 in total). Type 55 has 4 bytes (6 in total). Type 44 has 4
        // frame bytes plus 1 action byte (7 in total).
        for (int i = 0; i < src.length; ) {
            System.out.println("Replay = " + i + "/" + src.length);
            final byte beat = src[i++];
            final byte type = src[i++];
            byte[] buf = null;

            switch (type) {
                case 33: // RE_SCRIPT_CREATE
                    System.out.println("setReplay_RE_SCRIPT_CREATE");
                    count = src[i++];
                    buf = new byte[count + 3];
                    buf[0] = beat;
                    buf[1] = 33;
                    buf[2] = (byte) count;
                    System.arraycopy(src, i, buf, 3, count);
                    debugDump(buf, 0, buf.length);
                    i += count;
                    this.replayBytes += count + 3;
                    break;

                case 55: // RE_SCRIPT_END
                    System.out.println("setReplay_RE_SCRIPT_END");
                    buf = new byte[6];
                    buf[0] = beat;
                    buf[1] = 55;
                    System.arraycopy(src, i, buf, 2, 4);
                    debugDump(buf, 0, buf.length);
                    i += 4;
                    this.replayBytes += 6;
                    break;

                case 44: // RE_SCRIPT_PRESS
                    System.out.println("setReplay_RE_SCRIPT_PRESS");
                    count = 5;
                    buf = new byte[count + 2];
                    buf[0] = beat;
                    buf[1] = 44;
                    debugDump(buf, 0, buf.length);
                    System.arraycopy(src, i, buf, 2, count);
                    i += count;
                    this.replayBytes += count + 2;
                    break;

                default:
                    break;
            }

            replayChunks.addElement(buf);
            System.out.println("addElement setReplay!!" + replayBytes);
        }

        System.out.println("end setReplay!!" + replayBytes);
    }

    /**
     * 录制一帧的数据
     *
     * @param beat      节拍
     * @param time      节拍内的时间（毫秒）
     * @param keyAction 键动作
     */
    public final void recordEvent(byte beat, long time, byte keyAction) {
        // Recording is skipped only when it is disabled and playback is running at the same time.
        if (!this.recordEnabled && this.replaying) return;
        byte[] buf = new byte[7];
        // Only the low 32 bits of the time are kept.
        int timeInt = (int) time;
        final byte[] timeBuf = intToBytes(timeInt);
        buf[0] = beat;
        buf[1] = 44; // RE_SCRIPT_PRESS
        // The time goes in little-endian order at bytes 2–5, matching the type-44 layout that
        // loadReplay reads.
        System.arraycopy(timeBuf, 0, buf, 2, 4);
        buf[6] = keyAction;
        replayChunks.addElement(buf);
        this.replayBytes += 7;
    }

    /**
     * 录制一次出箭头：箭头数与每个箭头的方向
     *
     * @param beat   节拍
     * @param count  箭头数
     * @param states 方向
     */
    public final void recordSpawn(byte beat, byte count, byte[] states) {
        if (!this.recordEnabled && this.replaying) return;
        byte[] buf = new byte[count + 3];
        buf[0] = beat;
        buf[1] = 33; // RE_SCRIPT_CREATE
        buf[2] = count;
        System.arraycopy(states, 0, buf, 3, count);
        replayChunks.addElement(buf);
        this.replayBytes += count + 3;
    }

    /**
     * 录制结束时的节拍与时间
     *
     * @param beat 节拍
     * @param time 时间
     */
    public final void recordOutcome(byte beat, int time) {
        if (!this.recordEnabled && this.replaying) return;
        byte[] buf = new byte[6];
        buf[0] = beat;
        buf[1] = 55; // RE_SCRIPT_END
        System.arraycopy(intToBytes(time), 0, buf, 2, 4);
        replayChunks.addElement(buf);
        this.replayBytes += 6;
    }

    /**
     * 设置是否允许录像
     */
    public final void setRecordEnabled(boolean flag) {
        this.recordEnabled = flag;
    }

    /**
     * 清空录像
     */
    public final void clear() {
        this.replayChunks.removeAllElements();
        this.replayBytes = 0;
        this.eventIndex = 0;
    }

    /**
     * @return 第index条录像数据
     */
    public final byte[] getEvent(int index) {
        return (byte[]) this.replayChunks.elementAt(index);
    }

    public final int getEventIndex() {
        return this.eventIndex;
    }

    public final void advanceEvent() {
        this.eventIndex++;
    }

    public final void resetEventIndex() {
        this.eventIndex = 0;
    }

    /**
     * 将整型转化成字节数组
     *
     * @param i
     * @return
     */
    public static byte[] intToBytes(int i) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (i >>> 24);
        bytes[2] = (byte) (i >> 16);
        bytes[1] = (byte) (i >> 8);
        bytes[0] = (byte) i;
        return bytes;
    }

    /**
     * 将字节转化成整型
     *
     * @param b
     * @return
     */
    public static int bytesToInt(byte[] b) {
        return (b[3] << 24) & 0xFF000000
                | (b[2] << 16) & 0x00FF0000
                | (b[1] << 8) & 0x0000FF00
                | (b[0]) & 0x000000FF;
    }
}
