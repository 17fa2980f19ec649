package kd.hr.hbp.common.util;

import java.util.Objects;

/**
 * 金蝶 HR 平台字符串工具的替身。
 */
public final class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
