package kd.hr.haos.business.domain.repository;

/**
 * 仓储标识接口
 */
public interface IRepository {
}
