package kd.fi.calx.algox.constant;

/**
 * kd.fi.calx.algox.constant.RowType 
 * 数据类型
 */
public class RowType {

    /***
     * 0:期初
     */
    public static final String BALANCE = "0";

    /**
     * 1：记录
     */
    public static final String COSTRECORD = "1";

    /**
     * 2：异常成本
     */
    public static final String COSTADJUST = "2";

    /**
     * 3：先进先出未清记录，含期初
     */
    public static final String FIFOBAL = "3";

    /**
     * 期间fifo期末余额
     */
    public static final String FIFO_PERIOD_BAL = "4";
}
