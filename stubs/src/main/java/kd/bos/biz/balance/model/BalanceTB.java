/* Stand-in for the host platform: BalanceTB, a balance table's columns by role, from the "balance"
 * section of its metadata file: {"main": [fields], "dim": [fields]}. */
package kd.bos.biz.balance.model;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.entity.balance.BizDataType;
import kd.bos.host.Meta;

public class BalanceTB {
    private final JsonNode roles;

    private BalanceTB(JsonNode roles) {
        this.roles = roles;
    }

    public static BalanceTB getBalanceTB(String name) {
        JsonNode j = Meta.json(name);
        if (j == null || !j.has("balance")) {
            throw new IllegalStateException("metadata " + name + " has no \"balance\" section (its main and dim fields)");
        }
        return new BalanceTB(j.get("balance"));
    }

    public Set<String> getColsByDataType(BizDataType... types) {
        Set<String> cols = new LinkedHashSet<>();
        for (BizDataType t : types) {
            roles.path(t.name().toLowerCase(Locale.ROOT)).forEach(f -> cols.add(f.asText()));
        }
        return cols;
    }
}
