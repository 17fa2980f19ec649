/*
 * Base class for the organization repositories: each subclass passes its entity name to the
 * constructor, which binds one helper to that entity, and builds query conditions from the
 * protected filter methods, which only delegate to QFilterHelper so every field meaning stays
 * defined there.
 */
package kd.hr.haos.business.domain.repository;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织体系仓储基类
 */
public class HAOSBaseRepository {

    protected HRBaseServiceHelper serviceHelper;

    public HAOSBaseRepository(String entityName) {
        this.serviceHelper = new HRBaseServiceHelper(entityName);
    }

    protected QFilter hisVersionFilter() {
        return QFilterHelper.versionFilter(false);
    }

    protected QFilter dataStatusFilter() {
        return QFilterHelper.validDataStatusFilter();
    }

    protected QFilter bsedFilter(Date date) {
        return QFilterHelper.bsedFilter(date);
    }

    /**
     * Delegates to bsledFilter, so it keeps rows whose bsled is on or after the date.
     */
    protected QFilter blsedFilter(Date date) {
        return QFilterHelper.bsledFilter(date);
    }

    protected QFilter enabledFilter() {
        return QFilterHelper.createEnabledFilter();
    }

    protected QFilter currentVersionFilter() {
        return QFilterHelper.createHisCurrentDataFilter();
    }

    protected QFilter effDataStatusFilter() {
        return QFilterHelper.effDataStatusFilter();
    }
}
