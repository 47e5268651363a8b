package kd.fi.calx.algox.diff;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.host.Host;

/**
 * J13's start: the caller's part of a batched allocation. It loads the J11 data with a second material, then
 * hands PartitionTaskService.execute the cost account's entry split over both materials, one batch each, and
 * waits for the jobs (isSynchronous). Argument: an extra data file to load first (e.g. a cal_dbparam row).
 */
public final class PartitionTaskExample {
    private PartitionTaskExample() {
    }

    public static void main(String[] args) {
        List<String> loads = new ArrayList<>(List.of("base.json", "j11/std.json", "j13/second.json"));
        for (String a : args) {
            loads.add(a);
        }
        for (String l : loads) {
            Host.runLine("load src/test/resources/" + l);
        }
        System.out.println("task ids: " + execute(900L, 130900L));
        Host.runLine("wait");
        Host.runLine("query cal_taskparam param,functionnum,status functionnum='diffalloc'");
        Host.runLine("query cal_stdcostdiffbill billno,createtype,entryentity.material.number,entryentity.invbillnum,entryentity.adjustamt");
        System.exit(0);
    }

    /** The cost system's call: one entry (cost account CA01, range 110800), one batch per material. */
    public static Set<String> execute(Long... materials) {
        Set<Object> mats = new LinkedHashSet<>(List.of((Object[]) materials));
        List<Map<String, Object>> dimVals = new ArrayList<>();
        for (Long m : materials) {
            dimVals.add(new HashMap<>(Map.of("calorg", 100L, "costaccount", 500L, "material", m)));
        }
        DiffAllocParamter param = new DiffAllocParamter();
        param.setStartTime(new Date());
        param.setAllocByCostSys(true);
        param.setParallel(true);
        param.addEntry("500@110800", new HashSet<>(mats), new HashSet<>(), dimVals);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("partialDm", mats);
        paramMap.put("taskName", "J13");
        paramMap.put("isSynchronous", true);
        paramMap.put("batchSize", 1);
        paramMap.put("fixedParam", param);
        paramMap.put("appId", "calx");
        paramMap.put("taskClass", "kd.fi.calx.algox.diff.DiffAllocNewTask");
        return new PartitionTaskService().execute(paramMap);
    }
}
