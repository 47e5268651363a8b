/*
 * Decides which balance tables the cost calculation layer uses and which of their columns are
 * dimensions. Each method asks a remote service through isNewBalance whether the new
 * period-balance mode is on. It picks the cal_bal tables in that mode and the older balance
 * entities otherwise. getDimField falls back to a fixed list of thirteen inventory dimensions when
 * neither source yields any.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.entity.balance.BizDataType;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.balance.BalanceServiceHelper;

/**
 * 计算层 余额模型处理
 */
public class CalBalanceModelHelper {
    /**
     * 获取维度字段
     * @return
     */
    public static Set<String> getDimField() {
        Set<String> dimFieldSet = new HashSet<>();
        // In the new mode the cost element columns are dropped, so the returned set holds only
        // inventory dimensions. In the old mode the balance model's DIM set is taken as loaded.
        if (CalBalanceModelHelper.isNewBalance()) {
            BalanceTB tb = BalanceTB.getBalanceTB("cal_bal");
            Set<String> dimFields = tb.getColsByDataType(BizDataType.DIM);
            dimFields.remove("costelement");
            dimFields.remove("costsubelement");
            dimFieldSet.addAll(dimFields);
        } else {
            Set<BizDataType> bizDataTypeSet = new HashSet<>();
            bizDataTypeSet.add(BizDataType.DIM);
            Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData("cal_balancemodel", bizDataTypeSet);
            dimFieldSet.addAll(fieldMap.get(BizDataType.DIM));
        }
        // This fallback means callers get a non-empty dimension set even when the metadata returns
        // none.
        if(dimFieldSet.isEmpty()) {
            dimFieldSet.add("storageorgunit");// T库存组织
            dimFieldSet.add("lot");// T批号
            dimFieldSet.add("owner");// T货主
            dimFieldSet.add("invtype");// T库存类型
            dimFieldSet.add("material");// T物料
            dimFieldSet.add("ownertype");// T货主类型
            dimFieldSet.add("project");// T项目
            dimFieldSet.add("assist");// T辅助属性
            dimFieldSet.add("location");// T移动仓位
            dimFieldSet.add("invstatus");// T库存状态
            dimFieldSet.add("warehouse");// T仓库
            dimFieldSet.add("mversion");// T物料版本
            dimFieldSet.add("configuredcode");// T配置
        }
        return dimFieldSet;
    }


    /**
     * Calls the remote CalBalanceService on every use and caches nothing here, so each helper call
     * that checks the mode costs one service round trip.
     */
    public static boolean isNewBalance() {
        return (boolean)DispatchServiceHelper.invokeBizService("fi","cal","CalBalanceService", "isNewPeriodBal");
    }

    public static String getBalanceEntityName(boolean isEntry) {
        if (isNewBalance()) {
            return "cal_bal";
        } else {
            return isEntry ? "cal_balance_subentity" : "cal_balance";
        }
    }

    public static String getStBalanceEntityName() {
        if (isNewBalance()) {
            return "cal_standcost_bal";
        } else {
            return "cal_purpricediff";
        }
    }

    public static String getDimFields(boolean hasElement) {
        BalanceTB tb = BalanceTB.getBalanceTB("cal_bal");
        Set<String> dimFields =  tb.getColsByDataType(BizDataType.DIM, BizDataType.MAIN);
        List<String> dimList = new ArrayList<>(dimFields);
        // Sorting keeps the column order stable between calls. Example: DIM and MAIN columns
        // {material, lot, costelement} with hasElement false give "lot,material", and the
        // substring cuts the trailing comma.
        Collections.sort(dimList);
        StringBuilder fields = new StringBuilder();
        for (String field : dimList) {
            if (!hasElement && ("costelement".equals(field) || "costsubelement".equals(field))) {
                continue;
            }
            fields.append(field).append(",");
        }
        return fields.substring(0, fields.length() - 1);
    }
}
