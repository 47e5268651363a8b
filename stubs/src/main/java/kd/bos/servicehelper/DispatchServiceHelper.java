/* Stand-in for the host platform: DispatchServiceHelper. A call to another app's service goes to its
 * stand-in, kd.bos.host.services.<service>, whose static method of that name takes the parameters. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            for (Method m : Class.forName("kd.bos.host.services." + service).getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no stand-in for service " + service + "." + method, e);
        }
        throw new IllegalStateException("no stand-in for service " + service + "." + method);
    }
}
