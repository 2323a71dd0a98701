public final class KeyState implements GameConfig {
    // 键组合中，A键的状态
    byte stateA = -1;
    // 键组合中，B键的状态
    byte stateB = -1;
    byte code = -1;

    // 轨道号
    public int lane;
    // 该键的节拍
    public int beat;

    /**
     * 设置stateA
     *
     * @param i
     */
    public final void setStateA(byte i) {
        stateA = i;
        updateCode();
    }

    /**
     * 设置stateB
     *
     * @param i
     */
    public final void setStateB(byte i) {
        stateB = i;
        updateCode();
    }

    /**
     * 更新
     */
    private void updateCode() {
        // code = 4 + 4*stateA + stateB. For example, stateA 1 and stateB 2 give 10. Until a setter
        // runs, code stays -1.
        code = (byte) (4 + (stateA << 2) + stateB);
    }
}
