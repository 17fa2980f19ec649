package kd.hr.haos.business.domain.service.impl.staff;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.business.service.staff.bean.PageHelperVO;
import kd.hr.haos.business.service.staff.bean.StaffSyncPersonInfoHelperBo;

public class SyncPersonStaffServiceImpl implements ISyncPersonStaffService {
    public List<Long> queryUseOrgIdListByOrgId(Long orgId) { throw new UnsupportedOperationException(); }
    public PageHelperVO getOrgPerson(StaffSyncPersonInfoHelperBo helper, List<Long> useOrgIdList) { throw new UnsupportedOperationException(); }
    public List<Long> saveToPersonStaffInfo(DynamicObject[] personDynArr) { throw new UnsupportedOperationException(); }
    public void cacheSyncIngTag(Long orgId, boolean syncIng) { throw new UnsupportedOperationException(); }
    public void cacheStaffSyncIngTag(Long personId, boolean syncIng) { throw new UnsupportedOperationException(); }
    public boolean isOrgSyncIng(Long orgId) { throw new UnsupportedOperationException(); }
    public boolean isStaffSyncIng(Long personId) { throw new UnsupportedOperationException(); }
    public Map<String, Object> getSystemParameterRule(Long orgId) { throw new UnsupportedOperationException(); }
    public void dispatchSyncSpecialRuleStaffTask(Long orgId, String paramId, CloseCallBack cb, IFormView vi, Date abSyncDt) { throw new UnsupportedOperationException(); }
    public void batchDispatchSyncSpecialRuleStaffTask(List<Long> orgId, String paramId, CloseCallBack cb, IFormView vi, Date abSyncDt) { throw new UnsupportedOperationException(); }
    public void batchDispatchSyncSpecialRuleStaffTaskStaffScope(List<Long> orgId, String paramId, CloseCallBack cb, IFormView vi, Date abSyncDt) { throw new UnsupportedOperationException(); }
    public List<DynamicObject> getPerson(StaffSyncPersonInfoHelperBo helper, List<Long> personIdList) { throw new UnsupportedOperationException(); }
}
