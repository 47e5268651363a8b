/* Stand-in for the host platform: the cal app's RepairStandardCostService. The repair of book standard
 * costs belongs to that app; the stand-in takes the stored standard costs as right and makes no bill. */
package kd.bos.host.services;

public final class RepairStandardCostService {
    private RepairStandardCostService() {
    }

    public static Object repairStandardCostCreateDiffBill(Long calOrg, Long costAccount, Long period, Object unused,
                                                          Object materials, Object dimKeyCols, String dims) {
        return null;
    }
}
