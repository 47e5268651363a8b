/*
 * Plain int compile-time constants, so the three run modes can serve directly as switch case
 * labels.
 */
package kd.fi.calx.algox.constant;

/**
 * kd.fi.calx.algox.constant.RunningMode 
 * 成本运行方式 0：不运行，1：全部重算，2：增量计算
 */
public class RunningMode {
    public static final int DONOT_RUN = 0;
    public static final int COVER_RUN = 1;
    public static final int INCREMENT_RUN = 2;
}
