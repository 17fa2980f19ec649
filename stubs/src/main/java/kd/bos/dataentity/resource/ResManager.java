package kd.bos.dataentity.resource;

/**
 * 苍穹平台多语言资源的替身：返回原文。
 */
public final class ResManager {

    private ResManager() {
    }

    /**
     * Ignores resourceId and projectName and returns text unchanged, while the platform looks up
     * the translated string by resource id.
     */
    public static String loadKDString(String text, String resourceId, String projectName) {
        return text;
    }
}
