/*
 * Reads the cost sub-elements (mulsubelement) configured on price schemes in cal_pricescheme. It
 * returns them either for one scheme loaded from the cache or as a map for all enabled schemes.
 * Ids come from each entry's base-data primary key, and the sets remove duplicates.
 */
package kd.fi.calx.algox.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CostPriceSubelementHelper {
    /**
     * 根据 cal_pricescheme的id 查询 mulsubelement 成本要素
     */
    public static Set<Long> getSubelementsBySchemeId(Long id){
        Set<Long> subelementSet = new HashSet<Long>(16);
        // A scheme id that loads nothing gives an empty set rather than null.
        DynamicObject pricescheme = BusinessDataServiceHelper.loadSingleFromCache(id, "cal_pricescheme");
        if(pricescheme != null) {
            DynamicObjectCollection mulsubelements = pricescheme.getDynamicObjectCollection("mulsubelement");
            for(DynamicObject subelement : mulsubelements){
                // The primary key goes through String.valueOf and then Long.parseLong, so this
                // assumes the key is numeric.
                Long subelementid = Long.parseLong(String.valueOf(subelement.getDynamicObject("fbasedataid").getPkValue()));
                subelementSet.add(subelementid);
            }
        }
        return subelementSet;
    }
    /**
     * 查询所有价格方案下的成本要素
     * @return key为价格方案id,value为对应的成本要素
     */
    public static Map<Long,Set<Long>> getSubelementMapByScheme(){
        Map<Long,Set<Long>> subelementSetMap = new HashMap<Long, Set<Long>>();
        // Only enabled schemes are loaded, with just the id and mulsubelement fields.
        QFilter filter = new QFilter("enable","=","1");
        DynamicObject[] priceschemes = BusinessDataServiceHelper.load("cal_pricescheme","id,mulsubelement",
                new QFilter[]{filter});
        if(priceschemes != null && priceschemes.length >0) {
            for(DynamicObject pricescheme : priceschemes) {
                Long priceschemeId = pricescheme.getLong("id");
                DynamicObjectCollection mulsubelements = pricescheme.getDynamicObjectCollection("mulsubelement");
                for(DynamicObject subelement : mulsubelements){
                    Long subelementid = Long.parseLong(String.valueOf(subelement.getDynamicObject("fbasedataid").getPkValue()));
                    // A key is created on the first sub-element of a scheme, so schemes with no
                    // sub-elements do not appear in the map.
                    Set<Long> subelementSet = subelementSetMap.get(priceschemeId);
                    if(subelementSet == null) {
                        subelementSet = new HashSet<Long>(16);
                        subelementSet.add(subelementid);
                        subelementSetMap.put(priceschemeId, subelementSet);
                    }else{
                        subelementSet.add(subelementid);
                    }
                }
            }
        }
        return subelementSetMap;
    }
}
