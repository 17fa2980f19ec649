package kd.hr.haos.business.application.staff;

import java.util.Date;
import java.util.List;

/**
 * Entry points that rebuild organization staffing records from person data, scoped by org, staff
 * or person ids, from a start date.
 */
public interface ISyncPersonStaffApplication {
	/**
	 * 通过 组织id + 开始时间，同步人员信息到组织任职信息
	 *
	 * @param orgId    组织id
	 * @param startDate 开始时间
	 */
	void doSyncBuAllPerson(Long orgId, Date startDate);

	/**
	 * 获取进度状态
	 */
	int getProgress();
	/**
	 * 通过 人员信息 + 开始日期 同步信息到组织任职
	 * @param person 人员信息
	 * @param startDate 开始时期
	 * @param fromRevise 是否来自修订
	 */

	void doSyncByPersonId(List<Long> person, Date startDate, boolean fromRevise);
	/**
	 * 通过 staffId，同步人员信息到组织任职信息
	 *
	 * @param staffId    编制id
	 * @param startDate 开始时间

	 */
	void doSyncStaffAllPerson(Long staffId, Date startDate);

}
