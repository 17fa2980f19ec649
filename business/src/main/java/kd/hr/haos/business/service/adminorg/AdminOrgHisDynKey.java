/*
 * Maps the administrative organization history entities, structure and organization, to entity
 * keys read through getDynKey.
 */
package kd.hr.haos.business.service.adminorg;

/**
 * 行政组织历史模型的实体标识
 */
public enum AdminOrgHisDynKey {

    /**
     * 行政组织架构（表 T_HAOS_ADMINSTRUCT）
     */
    ADMIN_STRUCT_KEY("haos_adminstruct"),

    /**
     * 行政组织
     */
    ADMIN_ORG_KEY("haos_adminorg");

    private final String dynKey;

    AdminOrgHisDynKey(String dynKey) {
        this.dynKey = dynKey;
    }

    public String getDynKey() {
        return dynKey;
    }
}
