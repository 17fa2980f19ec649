package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 金蝶 HR 平台数据校验器基类的替身。
 */
public abstract class HRDataBaseValidator extends AbstractValidator {
}
