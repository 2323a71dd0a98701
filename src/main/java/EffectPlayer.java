import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 特效与人物动画播放类
 *
 * An effect file (role.dat, guanzhong.dat, pet.dat, texiao.dat, eff_*.dat) holds, in order:
 * one byte, the Graphics anchor every picture is drawn with; one byte, the picture count, then
 * the pictures as ResourceReader reads them (five decimal digits of length, then the PNG); one
 * byte, the animation count, then per animation one byte frame count n, one byte next animation,
 * n bytes of picture index and n bytes of paints each frame stays.
 */
public final class EffectPlayer {

    // 每个动画一个int[][]：第0行帧列表，第1行每帧停留的绘制次数，第2行接着播放的动画
    Vector frames = new Vector(0, 1);
    // 当前动画
    int animIndex = 0;
    // 当前帧
    int frameIndex = 0;
    // 当前帧已绘制的次数
    int tick = 0;
    // 当前动画播完后接着播放的动画
    int nextAnim = 0;

    private Image[] pictures;
    private int anchor;

    /**
     * 构造函数
     */
    EffectPlayer() {
    }

    /**
     * 读取特效文件
     *
     * @param name 资源名
     */
    public final void load(String name) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
            anchor = in.readUnsignedByte();
            pictures = new Image[in.readUnsignedByte()];
            byte[] lengthBuffer = new byte[5];
            for (int i = 0; i < pictures.length; i++) {
                in.readFully(lengthBuffer);
                byte[] data = new byte[Integer.parseInt(new String(lengthBuffer))];
                in.readFully(data);
                pictures[i] = Image.createImage(data, 0, data.length);
            }
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                int[][] anim = new int[3][];
                anim[0] = new int[in.readUnsignedByte()];
                anim[1] = new int[anim[0].length];
                anim[2] = new int[]{in.readUnsignedByte()};
                for (int j = 0; j < anim[0].length; j++) {
                    anim[0][j] = in.readUnsignedByte();
                }
                for (int j = 0; j < anim[1].length; j++) {
                    anim[1][j] = in.readUnsignedByte();
                }
                frames.addElement(anim);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("load " + name + " error = " + e);
        }
    }

    /**
     * 从第0帧开始播放动画
     *
     * @param anim 动画号
     */
    public final void setAnimation(int anim) {
        animIndex = anim;
        frameIndex = 0;
        tick = 0;
        nextAnim = ((int[][]) frames.elementAt(anim))[2][0];
    }

    /**
     * 绘制动画的一帧
     */
    public final void draw(Graphics g, int anim, int frame, int x, int y) {
        int[] list = ((int[][]) frames.elementAt(anim))[0];
        if (frame < list.length) {
            g.drawImage(pictures[list[frame]], x, y, anchor);
        }
    }

    /**
     * @return 是否已到动画的最后一帧
     */
    public final boolean isFinished(int anim, int frame) {
        return frame >= ((int[][]) frames.elementAt(anim))[0].length - 1;
    }
}
