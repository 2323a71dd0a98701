public final class KeyState implements GameConfig {
    // 按键状态：0 未按，1 已按，2 反向箭头未按
    byte pressState = -1;
    // 箭头方向 0-3：上、下、左、右
    byte direction = -1;
    byte imageIndex = -1;

    // 箭头的横坐标
    public int x;
    // 箭头的纵坐标
    public int y;

    /**
     * 设置按键状态
     *
     * @param i
     */
    public final void setPressState(byte i) {
        pressState = i;
        updateImageIndex();
    }

    /**
     * 设置方向
     *
     * @param i
     */
    public final void setDirection(byte i) {
        direction = i;
        updateImageIndex();
    }

    /**
     * 更新
     */
    private void updateImageIndex() {
        // imageIndex = 4 + 4*pressState + direction. For example, pressState 1 and direction 2 give
        // 10. Until a setter runs, imageIndex stays -1.
        imageIndex = (byte) (4 + (pressState << 2) + direction);
    }
}
