/* Stand-in for the host platform: SystemParamServiceHelper. App parameters come from "appParams" of the
 * settings file, the same for every app and org; a value {"entity": E, "id": N} is that stored object. */
package kd.bos.servicehelper.parameter;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Orm;
import kd.bos.host.services.Settings;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        JsonNode v = Settings.get().path("appParams").path(key);
        return v.has("entity") ? Orm.loadRef(v.get("entity").asText(), v.get("id").asLong()) : Settings.value(v);
    }

    public static Object getAppParameter(String appId, String viewType, Long orgId, Long unitId, String key) {
        return loadAppParameterFromCache(new AppParam(appId, viewType, orgId, unitId), key);
    }
}
