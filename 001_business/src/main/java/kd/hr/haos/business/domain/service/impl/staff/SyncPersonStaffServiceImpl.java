package kd.hr.haos.business.domain.service.impl.staff;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.business.service.staff.bean.PageHelperVO;
import kd.hr.haos.business.service.staff.bean.StaffSyncPersonInfoHelperBo;

/**
 * 同步人员雇员服务
 */
public class SyncPersonStaffServiceImpl implements ISyncPersonStaffService {

    private static final DistributeSessionlessCache CACHE = DistributeSessionlessCache.getCache("haos_staffsync");
    private static final String ORG_SYNC_TAG = "haos_orgsyncing_";
    private static final String STAFF_SYNC_TAG = "haos_staffsyncing_";
    public List<Long> queryUseOrgIdListByOrgId(Long orgId) { throw new UnsupportedOperationException(); }
    public PageHelperVO getOrgPerson(StaffSyncPersonInfoHelperBo helper, List<Long> useOrgIdList) { throw new UnsupportedOperationException(); }
    public List<Long> saveToPersonStaffInfo(DynamicObject[] personDynArr) { throw new UnsupportedOperationException(); }

    @Override
    public void cacheSyncIngTag(Long orgId, boolean syncIng) {
        cacheTag(ORG_SYNC_TAG + orgId, syncIng);
    }

    @Override
    public void cacheStaffSyncIngTag(Long personId, boolean syncIng) {
        cacheTag(STAFF_SYNC_TAG + personId, syncIng);
    }

    @Override
    public boolean isOrgSyncIng(Long orgId) {
        return CACHE.get(ORG_SYNC_TAG + orgId) != null;
    }

    @Override
    public boolean isStaffSyncIng(Long personId) {
        return CACHE.get(STAFF_SYNC_TAG + personId) != null;
    }

    @Override
    public Map<String, Object> getSystemParameterRule(Long orgId) {
        return SystemParamServiceHelper.loadAppParameterFromCache(orgId);
    }

    private void cacheTag(String key, boolean syncIng) {
        if (syncIng) {
            CACHE.put(key, "1");
        } else {
            CACHE.remove(key);
        }
    }
    public void dispatchSyncSpecialRuleStaffTask(Long orgId, String paramId, CloseCallBack cb, IFormView vi, Date abSyncDt) { throw new UnsupportedOperationException(); }
    public void batchDispatchSyncSpecialRuleStaffTask(List<Long> orgId, String paramId, CloseCallBack cb, IFormView vi, Date abSyncDt) { throw new UnsupportedOperationException(); }
    public void batchDispatchSyncSpecialRuleStaffTaskStaffScope(List<Long> orgId, String paramId, CloseCallBack cb, IFormView vi, Date abSyncDt) { throw new UnsupportedOperationException(); }
    public List<DynamicObject> getPerson(StaffSyncPersonInfoHelperBo helper, List<Long> personIdList) { throw new UnsupportedOperationException(); }
}
