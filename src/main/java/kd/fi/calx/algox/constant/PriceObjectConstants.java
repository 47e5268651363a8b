/*
 * One-letter string codes for price object kinds, from inbound calculation to negative average
 * price; letters J and K are not used.
 */
package kd.fi.calx.algox.constant;

public class PriceObjectConstants
{
  public static final String IN_CALCULATE = "A";
  public static final String IN_EXPBILLCOST = "B";
  public static final String SYNC_BIZBILL = "C";
  public static final String LOOP_IN_BILL = "D";
  public static final String ZERO_PRICE = "E";
  public static final String REWORK_BILL = "F";
  public static final String INTER_ORG_TRAN = "G";
  public static final String BALANCE_NEGATIVEPRICE = "H";
  public static final String NOSRC_OUT_RETURN = "I";
  public static final String AVG_NEGATIVEPRICE = "L";
}
