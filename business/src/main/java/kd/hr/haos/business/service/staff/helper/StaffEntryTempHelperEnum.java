/*
 * Maps each staff entry to a one-letter field prefix and a key field, with lookups in both
 * directions and the prefix or key lists of the entries nested under a use org. The five fixed
 * entries use prefixes a to e. The five business dimensions take theirs from DynamicDimensionEnum.
 * Declaration order here sets the order of every returned list.
 */
package kd.hr.haos.business.service.staff.helper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;

/**
 * 编制分录的前缀与关键字段
 */
public enum StaffEntryTempHelperEnum {

    DUTY_ORG("a", "dutyorg"),
    USE_ORG("b", "useorg"),
    DUTY_WORK_ROLE("c", "dutyworkrole"),
    JOB("d", "job"),
    LABOR_REL_TYPE("e", "laborreltype"),
    /**
     * The prefix is the first letter of the dimension's entry name: basicData1 gives
     * "fentryentity", so its prefix is "f" and its key field is "basicdata1".
     */
    BASIC_DATA1(DynamicDimensionEnum.basicData1),
    BASIC_DATA2(DynamicDimensionEnum.basicData2),
    BASIC_DATA3(DynamicDimensionEnum.basicData3),
    BASIC_DATA4(DynamicDimensionEnum.basicData4),
    BASIC_DATA5(DynamicDimensionEnum.basicData5);

    private final String prefix;
    private final String keyField;

    StaffEntryTempHelperEnum(String prefix, String keyField) {
        this.prefix = prefix;
        this.keyField = keyField;
    }

    StaffEntryTempHelperEnum(DynamicDimensionEnum dimension) {
        this(dimension.getEntryentityName().substring(0, 1), dimension.getDimenSionIdentity());
    }

    public static String getKeyFieldByPrefix(String prefix) {
        // Returns the key field of the first constant whose prefix matches, or null for an unknown
        // prefix.
        return Arrays.stream(values()).filter(value -> value.prefix.equals(prefix)).map(value -> value.keyField)
                .findFirst().orElse(null);
    }

    public static String getPrefixByFieldKey(String keyField) {
        return Arrays.stream(values()).filter(value -> value.keyField.equals(keyField)).map(value -> value.prefix)
                .findFirst().orElse(null);
    }

    /**
     * 除职务组织外的全部前缀
     */
    public static List<String> getAllPrefix() {
        // Gives nine prefixes, "b" through "j".
        return Arrays.stream(values()).filter(value -> value != DUTY_ORG).map(value -> value.prefix)
                .collect(Collectors.toList());
    }

    /**
     * 使用组织下多维度分录的前缀
     */
    public static List<String> getMultiPrefixList() {
        return multiValues().map(value -> value.prefix).collect(Collectors.toList());
    }

    /**
     * 使用组织下多维度分录的关键字段
     */
    public static List<String> getMultiKeyFieldList() {
        return multiValues().map(value -> value.keyField).collect(Collectors.toList());
    }

    private static Stream<StaffEntryTempHelperEnum> multiValues() {
        // Leaves eight constants, prefixes "c" to "j": duty work role, job, labor relation type
        // and the five dimensions.
        return Arrays.stream(values()).filter(value -> value != DUTY_ORG && value != USE_ORG);
    }
}
