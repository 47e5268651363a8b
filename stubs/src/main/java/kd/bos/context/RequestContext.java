/* Stand-in for the host platform: RequestContext, the local user of the settings file, per thread and
 * handed to every job and pool thread. */
package kd.bos.context;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.host.services.Settings;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private final String userId;
    private final String userName;
    private final String accountId;
    private final long orgId;
    private final String traceId = Long.toHexString(System.nanoTime());

    private RequestContext() {
        JsonNode s = Settings.get();
        userId = s.path("user").path("id").asText("1");
        userName = s.path("user").path("name").asText("local");
        accountId = s.path("account").asText("local");
        orgId = s.path("org").asLong(0L);
    }

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        if (c == null) {
            c = new RequestContext();
            CURRENT.set(c);
        }
        return c;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Makes ctx the current thread's context (a job or pool thread takes its dispatcher's). */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getClient() {
        return "local";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }
}
