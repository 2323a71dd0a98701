/*
 * Reads a sequence of images from one bundled resource. Callers open the stream, call readImage
 * once per image in file order, then close it. Each image is stored as a five-character decimal
 * length header followed by that many image bytes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceReader {
    /**
     * 每次读取用的数据缓冲区
     */
    private byte[] data = null;

    /**
     * 下一次读取用到字节数
     */
    private int length = 0;

    /**
     * 输入流类的实例
     */
    private DataInputStream stream;
    private byte[] lengthBuffer = new byte[5];

    /**
     * 构造函数
     */
    ResourceReader() {
    }

    public final void open(final String url) {
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(url));

        } catch (Exception e) {
            System.out.println("set" + e);
        }
    }

    /**
     * 读取图片
     *
     * @return
     */

    public final Image readImage() {
        Image image = null;
        try {
            stream.readFully(lengthBuffer);
            // For example, a header "01234" gives 1234 bytes. An IOException during the reads
            // makes the method return null.
            length = Integer.parseInt(new String(lengthBuffer));
            data = new byte[length];
            stream.readFully(data);
            image = Image.createImage(data, 0, length);
        } catch (IOException e) {
            System.out.println("next " + e);
        }
        return image;
    }

    //  关闭资源
    public final void close() {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
