package kd.bos.exception;

/**
 * 苍穹平台业务异常的替身：非受检，消息取自错误码。
 */
public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
