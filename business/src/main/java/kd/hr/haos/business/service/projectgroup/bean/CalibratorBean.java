/*
 * Holds one validation failure message, fixed at construction.
 */
package kd.hr.haos.business.service.projectgroup.bean;

/**
 * 校验结果：一条校验不通过的提示
 */
public class CalibratorBean {

    private final String message;

    public CalibratorBean(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
