package kd.bos.logging;

/**
 * 苍穹平台日志的替身：info 与 error，消息中 {} 依次由参数填入。
 */
public interface Log {

    void info(String message, Object... args);

    void error(String message, Object... args);
}
