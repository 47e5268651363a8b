/* Stand-in for the host platform: HasPermOrgResult. The local user holds every permission, on all orgs. */
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final List<Long> orgs;

    public HasPermOrgResult(List<Long> orgs) {
        this.orgs = orgs;
    }

    public boolean hasAllOrgPerm() {
        return true;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
