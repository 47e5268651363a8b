/*
 * Reads accounting periods for cost accounts. A system-control record holds, per cost account, an
 * entry with its current period, start period, calculation policy and enabled flag, and several
 * single-account getters go through getSysCtrlEntity to find that entry and read one field from
 * it. Other methods query period records directly by date, by year and number, or as the neighbour
 * of a given period. The period type for these queries comes either from the caller or from the
 * cost account's calculation policy. Each call goes to the data services afresh, and nothing is
 * cached or shared between calls.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodHelper {
    /**
     * Returns the current period held on this cost account's control entry, or null when no
     * control entry matches.
     */
    public static DynamicObject getCurrentPeriod( Long costAccountID)
    {
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null)
            return sysCtrl.getDynamicObject("currentperiod");
        else
            return null;
    }
    /**
     * Gives the same result as getSysPeriods and passes the set through unchanged.
     */
    public  static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountID) {
        return getSysPeriods(costAccountID);
    }


    /**
     * Builds a map from cost account id to that account's current period. It loads the control
     * records that have an entry for one of the ids and walks every entry of them; if two entries
     * share a cost account, the one visited last wins.
     */
    public static Map<Long, DynamicObject> getSysPeriods(Set<Long> costAccountIdSet) {
        QFilter filter =  new QFilter("entry.costaccount.id", "in", costAccountIdSet);
        String fields = "org,entry.currentperiod,entry.startperiod,entry.costaccount,entry.currentperiod.begindate,entry.currentperiod.enddate," +
                "entry.startperiod.begindate,entry.startperiod.enddate,entry.calpolicy,entry.calpolicy.periodtype,entry.isenabled";
        DynamicObject[] sysPeriod = BusinessDataServiceHelper.load("cal_sysctrlentity", fields, new QFilter[]{filter});
        Map<Long,DynamicObject> periodMap = new HashMap<>(16);
        for (DynamicObject period : sysPeriod) {
            DynamicObjectCollection entrys = period.getDynamicObjectCollection("entry");
            for (DynamicObject entryInfo : entrys) {
                long recordCostAccountID = entryInfo.getLong("costaccount.id");
                periodMap.put(recordCostAccountID,entryInfo.getDynamicObject("currentperiod"));
            }
        }
        return periodMap;
    }
    /**
     * Reads the period type through the entry's calculation policy, and returns null when the cost
     * account has no control entry.
     */
    public static DynamicObject getCurrentPeriodType(Long costAccountID){
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null)
            return sysCtrl.getDynamicObject("calpolicy.periodtype");
        else
            return null;
    }
    /**
     * Returns the end date of the cost account's current period, or null when there is no control
     * entry.
     */
    public static Date getCurrentPeriodenddate(Long costAccountID){
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null)
            return sysCtrl.getDate("currentperiod.enddate");
        else
            return null;
    }

    /**
     * Resolves the period type from the cost account's calculation policy, then delegates to the
     * three-argument overload with its default field list.
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountID)
    {
        String fields = "calpolicy,calpolicy.periodtype";
        QFilter filter = new QFilter("id", "=", costAccountID);
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[]{filter});
        return getPeriodByDate(date,null,    value.getLong("calpolicy.periodtype"));
    }

    /**
     * Orders two periods by their dates. Equal begin and end dates give 0; period1 beginning after
     * or on the day period2 ends gives 1; period1 ending before or on the day period2 begins gives
     * -1. Example: period1 covering days 1 to 31 and period2 covering days 32 to 59 give -1,
     * because period1's end precedes period2's begin.
     */
    public static int compare2period(DynamicObject period1, DynamicObject period2)
    {
        int result = 1;
        if (period1.get("begindate").equals(period2.get("begindate")) && period1.get("enddate").equals(period2.get("enddate"))) {
            result = 0;
        }
        else if (period1.getDate("begindate").after(period2.getDate("enddate"))|| period1.get("begindate").equals(period2.get("enddate"))) {
            result = 1;
        }
        else if (period1.getDate("enddate").before( period2.getDate("begindate"))|| period1.get("enddate").equals(period2.get("begindate"))) {
            result = -1;
        }
        else {
            // Partly overlapping periods that are not identical fall through to 1, the same result
            // as a later period.
            result = 1;
        }
        return result;
    }

    /**
     * Finds the non-adjustment period of the given type whose begin and end dates enclose the
     * date, inclusive at both ends. A null selectField means id, name, number and the two dates.
     */
    public static DynamicObject getPeriodByDate(Date date, String selectField, long periodType)
    {
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }
        QFilter f = new QFilter("beginDate", "<=", date);
        QFilter g = new QFilter("enddate", ">=", date);
        QFilter t = new QFilter("periodtype", "=", periodType);
        QFilter q = new QFilter("isadjustperiod", "=", false);
        return QueryServiceHelper.queryOne("bd_period", selectField, new QFilter[] { f, g, t, q });
    }

    /**
     * Looks a period up by year and number within a type; unlike the date lookup, this does not
     * exclude adjustment periods.
     */
    public static DynamicObject getPeriodByNumber(int year, int periodNum, String selectField, long periodType )
    {
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }
        QFilter f = new QFilter("periodyear", "=", year);
        QFilter g = new QFilter("periodnumber", "=", periodNum);
        QFilter t = new QFilter("periodtype", "=", periodType);

        return QueryServiceHelper.queryOne("bd_period", selectField, new QFilter[] { f, g, t });
    }

    /**
     * Finds the nearest earlier non-adjustment period of the same type. It loads the given period,
     * queries the ids of periods in the same year with a lower number or in an earlier year, and
     * loads the first hit in full. A null id or no earlier period gives null.
     */
    public static DynamicObject getPreviousPeriod(Object curPeriodId)
    {
        if (curPeriodId == null) {return null;}
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = (DynamicObject) (DynamicObject) BusinessDataServiceHelper.loadSingle(curPeriodId, type);

        Object periodtypeid = ((DynamicObject) currPeriod.getDynamicObject("periodtype")).getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);

        QFilter filterYear = new QFilter("periodyear", "=", Integer.valueOf(currPeriod.getInt("periodyear")));
        QFilter filterNum = new QFilter("periodnumber", "<", Integer.valueOf(currPeriod.getInt("periodnumber")));
        QFilter pfilter = filterYear.and(filterNum);
        QFilter pYear = new QFilter("periodyear", "<", Integer.valueOf(currPeriod.getInt("periodyear")));
        // Widens the candidates to any earlier year, so the first period of a year still finds the
        // last period of the year before.
        pfilter.or(pYear);
        QFilter q = new QFilter("isadjustperiod", "=", false);
        // The descending sort on year and then number puts the closest earlier period first.
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter, q }, "periodyear desc, periodnumber desc");

        if (cols.size() > 0) {
            return (DynamicObject)BusinessDataServiceHelper.loadSingle(Long.valueOf(((DynamicObject)cols.get(0)).getLong("id")), type);
        }
        return null;
    }


    /**
     * Mirrors getPreviousPeriod: it takes later numbers in the same year or any later year, sorted
     * ascending so the closest following period is taken.
     */
    public static DynamicObject getNextPeriod(Object curPeriodId)
    {
        if (curPeriodId == null) {return null;}
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = (DynamicObject) (DynamicObject) BusinessDataServiceHelper.loadSingle(curPeriodId, type);

        Object periodtypeid = ((DynamicObject) currPeriod.getDynamicObject("periodtype")).getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);

        QFilter filterYear = new QFilter("periodyear", "=", Integer.valueOf(currPeriod.getInt("periodyear")));
        QFilter filterNum = new QFilter("periodnumber", ">", Integer.valueOf(currPeriod.getInt("periodnumber")));
        QFilter pfilter = filterYear.and(filterNum);
        QFilter pYear = new QFilter("periodyear", ">", Integer.valueOf(currPeriod.getInt("periodyear")));
        pfilter.or(pYear);
        QFilter q = new QFilter("isadjustperiod", "=", false);
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter, q }, "periodyear asc, periodnumber asc");

        if (cols.size() > 0) {
            return (DynamicObject)BusinessDataServiceHelper.loadSingle(Long.valueOf(((DynamicObject)cols.get(0)).getLong("id")), type);
        }
        return null;
    }

    /**
     * Returns the start period of the cost account's control entry, or null when there is none.
     */
    public static DynamicObject getStartPeriod( Long costAccountID)
    {
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null)
            return sysCtrl.getDynamicObject("startperiod");
        else
            return null;
    }

    /**
     * Loads one control record that has an entry for the cost account, then scans its entries for
     * the one whose cost account id matches. It returns that entry rather than the header, which
     * is why callers read currentperiod or isenabled directly off it. Null comes back when no
     * record loads or no entry matches.
     */
    public static DynamicObject getSysCtrlEntity(Long costAccountID) {
        DynamicObject retValue = null;
        QFilter filter = new QFilter("entry.costaccount.id", "=", costAccountID);
        String fields = "org,entry.currentperiod,entry.startperiod,entry.costaccount,entry.currentperiod.begindate,entry.currentperiod.enddate,"
                +"entry.startperiod.begindate,entry.startperiod.enddate,entry.calpolicy,entry.calpolicy.periodtype,entry.isenabled";
        DynamicObject sysPeriod = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", fields, new QFilter[]{filter});
        if (sysPeriod == null) {
            return null;
        } else {
            DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
            for (int i=0; i< entrys.size();i++) {
                DynamicObject entryInfo = entrys.get(i);
                long recordCostAccountID = entryInfo.getLong("costaccount.id");
                // The Long parameter is unboxed against the primitive id, so this compares values
                // rather than references.
                if (costAccountID == recordCostAccountID) {
                    retValue= entryInfo;
                    break;
                }
            }
            return retValue;
        }
    }

    //根据年份,月份获取期间
    public static DynamicObject getPeriodByYearMonth(long costAccountID,String selectField, int year,int month){
        // The period type comes from the cost account's calculation policy, the month is matched
        // against periodnumber, and adjustment periods are excluded.
        String fields = "calpolicy,calpolicy.periodtype";
        QFilter filter = new QFilter("id", "=", costAccountID);
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[]{filter});
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }
        QFilter f = new QFilter("periodyear", "=", year);
        QFilter g = new QFilter("periodnumber", "=", month);
        QFilter t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
        QFilter q = new QFilter("isadjustperiod", "=", false);
        return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[] { f, g, t, q });
    }

    /**
     * Runs a flat query over control records whose entries reference any of the ids. The default
     * field list aliases the entry fields, so rows expose currentperiod, startperiod and
     * costaccount under those names.
     */
    public static DynamicObjectCollection getSysCtrlEntity(Long[] costAccountIds, String selects) {
        DynamicObjectCollection sysPeriods = null;
        QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIds);
        if (selects == null) {
            selects = "org,entry.currentperiod as currentperiod,entry.startperiod as startperiod,entry.costaccount as costaccount";
        }
        sysPeriods = QueryServiceHelper.query("cal_sysctrlentity", selects, new QFilter[]{filter});

        return sysPeriods;
    }

    /**
     * Returns the entry's isenabled flag; a cost account without a control entry counts as false.
     */
    public static boolean isEndInit(Long costAccountID)
    {
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null)
            return sysCtrl.getBoolean("isenabled");
        else
            return false;
    }


    /**
     * Returns the period's begin and end dates as a two-element array, begin first, or null when
     * no period has that id.
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId){
        QFilter filter = new QFilter("id", "=", periodId);
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period","begindate,enddate",new QFilter[]{filter});
        if (periods == null || periods.length < 1) {
            return null;
        }
        Date[] dates = new Date[]{periods[0].getDate("begindate"),periods[0].getDate("enddate")};
        return dates;
    }

    /**
     * 获取历史期间
     * @param costAccount 成本账簿
     * @param curPeriod 当前会计期间
     * @param periodCompareStr 期间比较符
     */
    public static List<Integer> getHistoryPeriodNumbers(Long costAccount, Long curPeriod, String periodCompareStr) {
        // Collects codes for periods of the current period's type whose id is at least the
        // account's start period id and compares to curPeriod by periodCompareStr. The result
        // always starts with a 0, which is present even when nothing matches or the period is
        // missing.
        QFilter qFilter = new QFilter("entry.costaccount", "=", costAccount);
        DynamicObject calSysObj = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.startperiod startperiod", new QFilter[]{qFilter});
        // Without a control record, the lower id bound becomes 0.
        Long startPeriod = calSysObj == null ? 0L : calSysObj.getLong("startperiod");
        List<Integer> list = new ArrayList<>(16);
        list.add(0);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_period", "periodtype", new QFilter[]{new QFilter("id", "=", curPeriod)});
        if (dynamicObject == null) {
            return list;
        }
        QFilter filter = new QFilter("periodtype", "=", dynamicObject.getLong("periodtype"));
        // These bounds compare period ids, not dates.
        filter.and("id", ">=", startPeriod);
        filter.and("id", periodCompareStr, curPeriod);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_period", "periodyear,periodnumber", new QFilter[]{filter});
        for (DynamicObject obj : dynamicObjects) {
            // Encodes each period as year times 100 plus number, so periodyear 10 with
            // periodnumber 3 gives 1003.
            list.add(obj.getInt("periodyear") * 100 + obj.getInt("periodnumber"));
        }
        return list;
    }

}
