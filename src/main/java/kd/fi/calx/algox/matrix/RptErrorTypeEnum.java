package kd.fi.calx.algox.matrix;

/**
 * 异常状态 A 平均单价为零 B 平均单价为负 C 期末单价为负 D 平均单价为正
 */
public enum RptErrorTypeEnum {

    AVG_ZERO_PRICE("A"),
    AVG_NEG_PRICE("B"),
    END_NEG_PRICE("C"),
    AVG_POS_PRICE("D");

    private String value;

    RptErrorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
