package kd.fi.calx.algox.matrix;

/**
 * String codes for the kind of cost-matrix row; `getValue` supplies the code written into the
 * matrixtype column.
 */
public enum MatrixTypeEnum {

    // 固定入库
    FIXEDIN("1"),
    // 调入
    TRANIN("2"),
    // 固定出库
    FIXEDOUT("3"),
    // 调出
    TRANOUT("4"),
    // 出库
    OUT("5"),
    // 不需要计算的入库数据
    NOTCALIN("6"),
    // 不需要计算的出库数据
    NOTCALOUT("7");

    private String value;

    public String getValue() {
        return value;
    }

    MatrixTypeEnum(String value) {
        this.value = value;
    }

}
