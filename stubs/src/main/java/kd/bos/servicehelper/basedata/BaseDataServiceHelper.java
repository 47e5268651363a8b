/* Stand-in for the host platform: BaseDataServiceHelper. Exchange rates belong to another app whose
 * rate tables are not here: a currency converts to itself at 1, other pairs have no rate (null). */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

public class BaseDataServiceHelper {
    public static BigDecimal getExchangeRate(Long exrateTable, Long srcCurrency, Long destCurrency, String convertMode, Date date) {
        return Objects.equals(srcCurrency, destCurrency) ? BigDecimal.ONE : null;
    }
}
