package kd.hr.haos.business.service.projectgroup.bean;

public class CalibratorBean {
    public String getMessage() { throw new UnsupportedOperationException(); }
}
