package kd.fi.calx.algox.accounttype;

/**
 * 核算类型接口，多种核算类型计算方法可继承此接口进行细化计算步骤
 */
public interface IAccountType {

    /**
     *  出库计算
     */
    void calculateOut();

    /**
     *  计算结束后处理
     */
    void afterAllCalculate();

}
