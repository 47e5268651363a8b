package kd.fi.calx.algox.processor;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务预处理插件接口
 */
public interface IBizPlugin {
    /**
     * process biz data
     * @param bizParamMap 框架参数
     * @param inputBills 业务单据
     */
    Object doPlugin(Map bizParamMap, DynamicObject[] inputBills);
}
