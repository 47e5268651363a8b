/*
 * Returns the organisations the user may use for the given entity and permission item, or null
 * when the user holds permission on all organisations, so null means unrestricted rather than
 * none.
 */
package kd.fi.calx.algox.helper;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @desc 权限相关助手类
 */
public class PermissionHelper {
    public static List<Long> getUserPermOrgs(Long userId,String entityNum,String permItem){
        HasPermOrgResult rs = (HasPermOrgResult) PermissionServiceHelper.getAllPermOrgs(userId, "/KIUHEXROK3D", entityNum, permItem);
        if(!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        }else{
            return null;
        }

    }
}
