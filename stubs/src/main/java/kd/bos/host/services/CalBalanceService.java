/* Stand-in for the host platform: the cal app's CalBalanceService. Whether the new period balance model
 * (cal_bal) is on comes from "newPeriodBalance" of the settings file (default on). */
package kd.bos.host.services;

public final class CalBalanceService {
    private CalBalanceService() {
    }

    public static Boolean isNewPeriodBal() {
        return Settings.get().path("newPeriodBalance").asBoolean(true);
    }
}
