package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 苍穹平台日志工厂的替身：写入 java.util.logging，info 记为 FINE（平台日志不上控制台），error 记为 SEVERE。
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                logger.log(Level.FINE, format(message, args));
            }

            @Override
            public void error(String message, Object... args) {
                logger.log(Level.SEVERE, format(message, args));
            }
        };
    }

    private static String format(String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        int index = 0;
        for (int at = message.indexOf("{}"); at >= 0 && index < args.length; at = message.indexOf("{}", from)) {
            text.append(message, from, at).append(args[index++]);
            from = at + 2;
        }
        text.append(message.substring(from));
        for (; index < args.length; index++) {
            text.append(' ').append(args[index]);
        }
        return text.toString();
    }
}
