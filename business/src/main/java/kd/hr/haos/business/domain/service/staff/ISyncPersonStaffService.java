package kd.hr.haos.business.domain.service.staff;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.hr.haos.business.service.staff.bean.PageHelperVO;
import kd.hr.haos.business.service.staff.bean.StaffSyncPersonInfoHelperBo;

/**
 * 同步人员雇员服务接口
 **/
public interface ISyncPersonStaffService {

    /**
     * 根据组织id获取对应的行政组织ids
     *
     * @param orgId 组织id
     */
    List<Long> queryUseOrgIdListByOrgId(Long orgId);

    /**
     * 分页获取组织下的人员信息
     *
     * @param staffSyncPersonInfoHelperBo 人员同步参数类
     * @param useOrgIdList                行政组织ID集合
     * @return 分页结果
     */
    PageHelperVO getOrgPerson(StaffSyncPersonInfoHelperBo staffSyncPersonInfoHelperBo, List<Long> useOrgIdList);

    /**
     * 保存数据到人员中间表
     *
     * @param personDynArr 待保存的数据
     * @return 人员id集合
     */
    List<Long> saveToPersonStaffInfo(DynamicObject[] personDynArr);

    /**
     * 缓存每个人事组织是否在数据同步中的状态
     *
     * @param orgId 人事组织id
     */
    void cacheSyncIngTag(Long orgId, boolean syncIng);

    /**
     * 缓存每个人员正在同步的状态标识
     *
     * @param personId 人员id
     */
    void cacheStaffSyncIngTag(Long personId, boolean syncIng);

    /**
     * 判断人事组织是否同步中
     *
     * @param orgId 人事组织id
     */
    boolean isOrgSyncIng(Long orgId);

    /**
     * 判断人员雇员是否同步中
     *
     * @param personId 人员id
     */
    boolean isStaffSyncIng(Long personId);

    /**
     * <p>获取人员基础参数信息</p>
     *
     * @param orgId 人事组织id
     */
    Map<String, Object> getSystemParameterRule(Long orgId);

    /**
     * 单个人事组织调度同步人员任务
     *
     * @param orgId    人事组织id
     * @param paramId  规则id
     * @param cb       主界面关闭CallBack
     * @param vi       主界面关闭时的处理
     * @param abSyncDt 实时同步的时间点
     */
    void dispatchSyncSpecialRuleStaffTask(Long orgId, String paramId, CloseCallBack cb, IFormView vi, Date abSyncDt);


    /**
     * This is the list form of dispatchSyncSpecialRuleStaffTask. Every HR org id in the list
     * shares one paramId, callback, view and sync time.
     */
    void batchDispatchSyncSpecialRuleStaffTask(List<Long> orgId, String paramId, CloseCallBack cb, IFormView vi, Date abSyncDt);

    /**
     * 按人员范围批量调度同步人员任务
     */
    void batchDispatchSyncSpecialRuleStaffTaskStaffScope(List<Long> orgId, String paramId, CloseCallBack cb, IFormView vi, Date abSyncDt);


    /**
     * Takes the same inputs as getOrgPerson, but returns the person rows as a plain list rather
     * than a PageHelperVO page.
     */
    List<DynamicObject> getPerson(StaffSyncPersonInfoHelperBo staffSyncPersonInfoHelperBo, List<Long> useOrgIdList);
}
