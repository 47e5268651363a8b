package kd.fi.calx.algox.matrix.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.function.CommonInfo;

/** The matrix solver: each domain's unit cost is solved together with the domains that transfer into it. */
class DealMatrixBySubElementTest {
    private static final String[] FIELDS = {"dysortlistid", "domainid", "srcdomainid", "subelementid", "begincost", "beginqty",
            "fixedincost", "fixedinqty", "inqty", "outqty", "fixedoutcost", "fixedoutqty", "transqty", "calouttransqty",
            "baseqty_out", "actualcost_out"};
    private static final RowMeta META = meta();

    private static RowMeta meta() {
        Field[] f = new Field[FIELDS.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = new Field(FIELDS[i], i < 3 ? DataType.StringType : i == 3 ? DataType.LongType : DataType.BigDecimalType);
        }
        return new RowMeta(f);
    }

    /** One row of a domain: fixed in cost and qty, total in and out qty, and the qty transferred in from src. */
    private static RowX row(String domain, String src, int fixedInCost, int fixedInQty, int inQty, int outQty, int transQty) {
        return new RowX(new Object[]{"1", domain, src, 1L, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(fixedInCost),
                BigDecimal.valueOf(fixedInQty), BigDecimal.valueOf(inQty), BigDecimal.valueOf(outQty), BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.valueOf(transQty), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
    }

    private static DealMatrixBySubElement solver(boolean newResolve) {
        CommonInfo info = new CommonInfo();
        info.setParamCache(new ParamCache());
        info.getParamCache().putParamValue("matrix_log", false);
        info.getParamCache().putParamValue("matrix_change_one", true);
        info.getParamCache().putParamValue("matrix_use_outprice", false);
        info.getParamCache().putParamValue("matrix_samevar_use_beginin", true);
        info.getParamCache().putParamValue("matrix_new_resolve", newResolve);
        return new DealMatrixBySubElement(info);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void linkedDomainsAreSolvedTogether(boolean newResolve) {
        DealMatrixBySubElement m = solver(newResolve);
        // D1: 10 for 50 and 2 from D2, issues 9; D2: 5 for 35 and 5 from D1, issues 10; D3: 4 from D1, no issue.
        m.addDomainInfoByRow(row("D1", "D2", 50, 10, 12, 9, 2), META);
        m.addDomainInfoByRow(row("D2", "D1", 35, 5, 10, 10, 5), META);
        m.addDomainInfoByRow(row("D3", "D1", 0, 0, 4, 0, 4), META);
        m.dealMatrix();
        // 57/11 and 67/11 (the LU solver in double precision and the BigDecimal one differ past the 9th place)
        assertEquals(new BigDecimal("5.18181818"), price(m, "D1"));
        assertEquals(new BigDecimal("6.09090909"), price(m, "D2"));
        // a domain that issues nothing takes the average of what came in
        assertEquals(new BigDecimal("5.18181818"), price(m, "D3"));
    }

    private static BigDecimal price(DealMatrixBySubElement m, String domain) {
        return m.getResultPrice(domain).setScale(8, RoundingMode.HALF_UP);
    }
}
