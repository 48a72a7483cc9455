package rpg;

// 消息框显示设置（SceneRenderer.drawMessage 读取）
final class AppConfig {

    // 消息框允许显示；为 false 时消息框既不绘制也不倒计时
    static boolean enabled = true;
    // 显示模式，0 表示可以绘制消息框
    static int mode = 0;
}
