package kd.bos.exception;

/**
 * 苍穹平台错误码的替身。
 */
public class ErrorCode {

    private final String message;

    /**
     * Unlike the platform's ErrorCode, which keeps the code for getCode, this stub drops the code
     * argument and keeps only the message.
     */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
