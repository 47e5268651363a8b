/* Stand-in for the host platform: AppParam, which app parameters to read (app, view, org, unit); the
 * settings file gives the same parameters to every app and org. */
package kd.bos.entity.param;

public class AppParam {
    public AppParam(String appId, String viewType, Long orgId, Long unitId) {
    }
}
