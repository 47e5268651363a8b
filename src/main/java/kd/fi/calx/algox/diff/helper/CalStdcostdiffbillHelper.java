/*
 * Copies a difference amount into one of nine fields of CostAdjustDetailParams, chosen by a
 * one-letter difference type.
 */
package kd.fi.calx.algox.diff.helper;

import java.math.BigDecimal;

import kd.fi.calx.algox.diff.CostAdjustDetailParams;

public class CalStdcostdiffbillHelper {

    /**
     * A null diffType throws NullPointerException from the String switch. Any letter not in the
     * cases leaves param unchanged.
     */
    public static void setParamSubDdiffAmt(String diffType, BigDecimal diffAmount, CostAdjustDetailParams param) {
        switch (diffType) {
            case "G":
                param.setDdiff_g(diffAmount);
                break;
            case "H":
                param.setDdiff_h(diffAmount);
                break;
            case "K":
                param.setDdiff_k(diffAmount);
                break;
            case "P":
                param.setDdiff_p(diffAmount);
                break;
            case "Q":
                param.setDdiff_q(diffAmount);
                break;
            case "R":
                param.setDdiff_r(diffAmount);
                break;
            case "M":
                param.setDdiff_m(diffAmount);
                break;
            case "S":
                param.setDdiff_s(diffAmount);
                break;
            case "T":
                param.setDdiff_t(diffAmount);
                break;
            // An unmatched type writes nothing.
            default:
                break;
        }
    }

}
