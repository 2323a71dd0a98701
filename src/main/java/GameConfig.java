import javax.microedition.lcdui.Font;

/**
 * 游戏配置：选项名称、歌曲长度、计分表与文字尺寸
 */
public interface GameConfig {
    // 歌曲名，索引i对应资源 /<i>.mid
    String[] songNames = {"青春舞曲", "快乐节拍", "星光之夜"};

    // 每首歌曲的长度，单位毫秒
    int[] SONG_LENGTHS = {60000, 75000, 90000};

    // 难度，索引i对应 arr<i>.dat、arr<i>l.dat 与 /BG_<i>.png
    String[] levelNames = {"初级", "中级", "高级"};

    // 角色 0 为男生（动作7-13），1 为女生（动作0-6）
    String[] roleNames = {"男生", "女生"};

    // 模式 0 简单，1 普通，2 挑战
    String[] modeNames = {"简单", "普通", "挑战"};

    // 按模式统计的使用次数
    String[] partNames = modeNames;

    // 宠物，索引i对应 pet.dat 的第i个动画
    String[] petNames = {"小狗", "小猫", "小兔"};

    // 行 1 完美，2 良好，3 一般；列为箭头数 1-7
    int[][] SCORE_TABLE = {
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 100, 200, 300, 400, 500, 600, 700},
            {0, 60, 120, 180, 240, 300, 360, 420},
            {0, 30, 60, 90, 120, 150, 180, 210}
    };

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    // 一行文字的高度
    int rowHeight = font.getHeight();

    // 消息框中每个字占的宽度与行高
    int charWidth = font.charWidth('中');
    int lineHeight = rowHeight;
}
