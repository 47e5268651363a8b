/* Stand-in for the host platform: PermissionServiceHelper. The local user holds every permission; its
 * orgs are every stored org (bos_org) and the org of the settings. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entity, String permItem) {
        return new HasPermOrgResult(getUserOrgs(userId));
    }

    public static List<Long> getUserOrgs(Long userId) {
        List<Long> orgs = new ArrayList<>();
        if (Meta.json("bos_org") != null) {
            for (Object id : Orm.ids(Meta.entity("bos_org"), null, "id")) {
                orgs.add(((Number) id).longValue());
            }
        }
        Long own = RequestContext.get().getOrgId();
        if (!orgs.contains(own)) {
            orgs.add(own);
        }
        return orgs;
    }
}
