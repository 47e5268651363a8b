/* Stand-in for the host platform: BizDataType, the role of a balance table's column. */
package kd.bos.entity.balance;

public enum BizDataType {
    MAIN, DIM
}
