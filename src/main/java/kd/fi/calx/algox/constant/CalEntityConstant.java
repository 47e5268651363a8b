/*
 * Supplies string identifiers that the calculation code uses to name entities, bills, reports and
 * base data, held as public static final fields of one class with no methods and no state to set
 * up. Values with the cal_ prefix sit beside values with the bd_, bos_, im_, ap_, ar_, cad_ and
 * bal_ prefixes, and these groups are interleaved rather than sorted. Several names carry the same
 * value, so code that compares strings cannot tell those names apart. A value change must be made
 * on every alias.
 */
package kd.fi.calx.algox.constant;

/**
 * Each field is a constant variable in the Java sense, so the compiler copies its literal into
 * every class that reads it; after a value changes, those readers must be recompiled or they keep
 * the old string. BD_MATERIAL and ENTITY_MATERIAL, BD_WAREHOUSE and ENTITY_WAREHOUSE, and
 * ENTITY_SALEOUTBILL and ENTITY_SALOUTBILL are pairs with equal values.
 */
public class CalEntityConstant {

	/* 镜像表 */
	public static final String COSTRECORD = "cal_costrecord";
	/**
	 * COSTRECORD and COSTDETAIL drop the CAL_ name prefix that the other fields in this group
	 * keep, though their values still start with cal_.
	 */
	public static final String COSTDETAIL = "cal_costdetail";
	public static final String CAL_INCALBILL = "cal_incalbill";
	public static final String CAL_OUTCALBILL = "cal_outcalbill";
	/**
	 * cal_balance, cal_bal and cal_balance_subentity are three different strings, so code keyed on
	 * one does not match the others. Many later values also begin with cal_balance, such as
	 * cal_balance_snapshoot, cal_balance_calrange and cal_balance_fifo, so a startsWith test on
	 * cal_balance selects all of them.
	 */
	public static final String CAL_BALANCE = "cal_balance";
	public static final String CAL_BAL = "cal_bal";
	public static final String CAL_BALANCE_SUBENTITY = "cal_balance_subentity";
	public static final String CAL_PURPRICEDIFF = "cal_purpricediff";
	public static final String CAL_ST_BAL = "cal_standcost_bal";
	public static final String CAL_BD_SELECTFIELD = "cal_bd_selectfield";
	public static final String CAL_SYNCBIZBILLRECORD = "cal_syncbizbillrecord";
	public static final String CAL_COSTADJUSTBILL = "cal_costadjustbill";
	public static final String CAL_STDCOSTDIFFBILL = "cal_stdcostdiffbill";
	public static final String CAL_DIFFGROUPBILL = "cal_costdiffgroupbill";

	/* 系统类基础资料 */
	public static final String CAL_ACTIONCHAIN = "cal_actionchain";
	/**
	 * Equal to CAL_BD_CALRANGE below, so both names yield cal_bd_calrange; a string switch with
	 * case labels for both would not compile, because the labels would be duplicates.
	 */
	public static final String CAL_CALRANGE = "cal_bd_calrange";
	public static final String CAL_QUEUESETTING = "cal_queuesetting";

	/* 自定义类基础资料 */
	public static final String CAL_BD_COSTACCOUNT = "cal_bd_costaccount";
	public static final String CAL_SYSCTRLENTITY = "cal_sysctrlentity";
	public static final String CAL_BD_ACCOUNTTYPE = "cal_bd_accounttype";
	public static final String CAL_BD_CALDIMENSION = "cal_bd_caldimension";
	public static final String CAL_BD_CALPOLICY = "cal_bd_calpolicy";
	public static final String CAL_BD_CALRANGE = "cal_bd_calrange";
	public static final String CAL_BD_DIVIDEBASIS = "cal_bd_dividebasis";
	/**
	 * CAL_COSTACCOUNT repeats CAL_BD_COSTACCOUNT, and CAL_POLICY repeats CAL_BD_CALPOLICY.
	 * Searching for usages of one name misses the readers of its twin, even though both reach the
	 * same value.
	 */
	public static final String CAL_COSTACCOUNT = "cal_bd_costaccount";
	public static final String CAL_POLICY = "cal_bd_calpolicy";
	public static final String CAL_BD_MATERIALDIMENSION = "cal_bd_materialdimension";

	/* 报表 */
	public static final String CAL_COSTCOMPUTRPT = "cal_costcomputerpt";

	/**
	 * 期末结账单
	 */
	public static final String CAL_CLOSEACCOUNTTABLE = "cal_closeaccounttable";
	/**
	 * cal_closeaccount is a prefix of the cal_closeaccounttable value above it, so a startsWith
	 * check on the shorter value also matches the longer one.
	 */
	public static final String CAL_CLOSEACCOUNT = "cal_closeaccount";
	/**
	 * 组织
	 */
	public static final String BOS_ORG = "bos_org";

	/**
	 * 仓库
	 */
	public static final String BD_WAREHOUSE = "bd_warehouse";

	/**
	 * 物料
	 */
	public static final String BD_MATERIAL = "bd_material";

	public static final String BD_MATERIALGROUP = "bd_materialgroup";

	public static final String BD_MATERIALGROUPSTANDARD = "bd_materialgroupstandard";

	public static final String BD_MATERIALGROUPDETAIL = "bd_materialgroupdetail";

	public static final String BD_LOCATION = "bd_location";

	public static final String BD_SUPPLIER = "bd_supplier";

	public static final String BD_CUSTOMER = "bd_customer";

	public static final String BD_CURRENCY = "bd_currency";

	public static final String BD_ACCOUNTSYS_BASE = "bd_accountingsys_base";

	/**
	 * The declarations from here on write final static instead of static final; the modifier order
	 * has no effect on meaning.
	 */
	public final static String CAL_BILLGROUPSETTING = "cal_billgroupsetting";

	public final static String CAL_BILLGROUPRECORD = "cal_billgrouprecord";

	public final static String CAL_GROUPBILLRECORD = "cal_groupbillrecord";

	public final static String CAL_DEBUGLOG = "cal_debuglog";
	public final static String CAL_SETTLEACCOUNTLOG = "cal_settleaccountlog";
	public final static String CAL_SETTLEACCOUNT = "cal_settleaccount";
	public final static String CAL_BALANCE_SNAPSHOOT = "cal_balance_snapshoot";

	public final static String CAL_CALBILLRULE = "cal_calbillrule";
	public final static String CAL_SERVICELOG = "cal_servicelog";

	public final static String CAL_VOUCHER = "cal_voucher";

	public final static String CAL_STOCKDETAILRPT = "cal_stockdetailrpt";
	public final static String CAL_STOCKESTIMATEDETAIRPT = "cal_stockestimatedetairpt";
	public final static String CAL_STOCKGATHERRPT = "cal_stockgatherrpt";
	public final static String CAL_IN_CALCULATE = "cal_in_calculate";
	/**
	 * ap_verifyrecord and ar_verifyrecord differ only in their second letter, and neither starts
	 * with cal_.
	 */
	public final static String AP_VERIFYRECORD = "ap_verifyrecord";
	public final static String AR_VERIFYRECORD = "ar_verifyrecord";

	public final static String CAL_IN_EXPBILLCOST = "cal_in_expbillcost";
	public final static String CAL_OUT_CALLOG = "cal_out_callog";

	public final static String CAL_APPHOME = "cal_apphome";

	public final static String CAL_FEE_SHARE = "cal_fee_share";

	public final static String CAL_WRITEOFFTYPE = "cal_writeofftype";

	public final static String CAL_WRITEOFFSOLUTION = "cal_writeoffsolution";

	public final static String CAL_SETTING = "cal_setting";

	public final static String CAL_MATCHRULE = "cal_matchrule";

	public final static String CAL_COSTESTIMATERECORD = "cal_costestimaterecord";

	public final static String CAL_COSTESTIMATEBILL = "cal_costestimatebill";

	public final static String CAL_FEESHARERECORD = "cal_fee_sharerecord";

	/**
	 * Unlike every other value in this class, this one begins with t_.
	 */
	public final static String CAL_FEERECORDENTRY = "t_cal_feerecordentry";

	public final static String CAL_FEESHAREDETAIL = "cal_fee_sharedetail";

	public final static String CAL_FEETOTALSHAREFEE = "cal_fee_totalsharefee";

	/**
	 * Matching uses the value cal_excebalancesumlist, whatever the field name suggests.
	 */
	public final static String CAL_EXCECOSTSUMBILLPLUGIN = "cal_excebalancesumlist";
	
	public final static String CAL_BALANCE_COSTADJUST = "cal_balance_costadjust";
	
	public final static String CAL_STOCK_ESTIMATE_SUMRPT = "cal_stockestimatesumrpt";
	
	/**
	 * cal_purpricediff_detail is the CAL_PURPRICEDIFF value with _detail appended, so prefix
	 * matching on cal_purpricediff also selects this detail entity.
	 */
	public final static String CAL_STANDARDCOSTDIFF_DETAIL = "cal_purpricediff_detail";

	public static final String BD_PERIOD = "bd_period";

	/**
	 * 采购收货单<br>
	 * (Purchase receipt)
	 */
	public static final String ENTITY_PURRECEIVEBILL = "im_purreceivebill";
	/**
	 * 采购入库单<br>
	 * (Purchase inbound)
	 */
	public static final String ENTITY_PURINBILL = "im_purinbill";
	/**
	 * 销售出库单<br>
	 * (Sales outbound)
	 */
	public static final String ENTITY_SALEOUTBILL = "im_saloutbill";
	/**
	 * 采购退料单<br>
	 * (Purchase return bill)
	 */
	public static final String ENTITY_PURRETURNBILL = "im_purreturnbill";
	/**
	 * 销售出库单<br>
	 * (Sale outbill)
	 */
	public static final String ENTITY_SALOUTBILL = "im_saloutbill";
	/**
	 * 销售退货单<br>
	 * (Sale return bill)
	 */
	public static final String ENTITY_SALRETURNBILL = "im_salreturnbill";
	/**
	 * 其他入库单<br>
	 * (Other inbound)
	 */
	public static final String ENTITY_OTHERINBILL = "im_otherinbill";
	/**
	 * 其他出库单<br>
	 * (Other outbound)
	 */
	public static final String ENTITY_OTHEROUTBILL = "im_otheroutbill";
	/**
	 * 产品入库单<br>
	 * (Product inbound)
	 */
	public static final String ENTITY_PROINBILL = "im_proinbill";
	/**
	 * 产品退库单<br>
	 * (Product return bill)
	 */
	public static final String ENTITY_PRORETURNBILL = "im_proreturnbill";
	/**
	 * 生产领料单<br>
	 * (Production picking bill)
	 */
	public static final String ENTITY_PICOUTBILL = "im_picoutbill";
	/**
	 * 生产退料单<br>
	 * (Production return bill)
	 */
	public static final String ENTITY_PICRETURNBILL = "im_picreturnbill";
	/**
	 * 批次调整单<br>
	 * (Lot Adjust Bill)
	 */
	public static final String ENTITY_LOTADJUSTBILL = "im_lotadjust";
	/**
	 * 状态调整单<br>
	 * (Status Adjust Bill)
	 */
	public static final String ENTITY_STATUSADJUSTBILL = "im_statusadjust";
	/**
	 * 类型调整单<br>
	 * (Type Adjust Bill)
	 */
	public static final String ENTITY_TYPEADJUSTBILL = "im_typeadjust";
	/**
	 * 调拨入库单<br>
	 * (Transfer inbound)
	 */
	public static final String ENTITY_TRANSINBILL = "im_transinbill";
	/**
	 * 调拨出库单<br>
	 * (Transfer outbound)
	 */
	public static final String ENTITY_TRANSOUTBILL = "im_transoutbill";
	/**
	 * 调拨申请单<br>
	 * (Transfer Apply Bill)
	 */
	public static final String ENTITY_TRANSAPPLY = "im_transapply";
	/**
	 * 直接调拨单<br>
	 * (Direct transfer bill)
	 */
	public static final String ENTITY_TRANSDIRBILL = "im_transdirbill";
	/**
	 * 委外入库<br>
	 * (Outsource inbound)
	 */
	public static final String ENTITY_OMINBILL = "im_mdc_ominbill";
	/**
	 * 委外采购入库单<br>
	 * (Outsource purchase inbound)
	 */
	public static final String ENTITY_OSPURINBILL = "im_ospurinbill";
	/**
	 * 物料表
	 */
	public static final String ENTITY_MATERIAL = "bd_material";
	/**
	 * 仓库
	 */
	public static final String ENTITY_WAREHOUSE = "bd_warehouse";

	/**
	 * 财务采购发票
	 */
	public static final String AP_FINAPBILL = "ap_finapbill";

	/**
	 * 单据类型
	 */
	public static final String BOS_BILLTYPE = "bos_billtype";
	
	public static final String CAL_FEESHARE_SETTING = "cal_feeshare_setting";
	
	public static final String CAL_RECENTCOST = "cal_recentcost";
	
	/**
	 * These four values carry no module prefix, unlike the rest of the class, and the value for
	 * CAL_SETTING_OPBIZTYPE starts with outsplite, not op.
	 */
	public static final String CAL_SETTING_PURBIZTYPE = "purbiztype";
	public static final String CAL_SETTING_OPBIZTYPE = "outsplitebiztype";//遭到拆分的进出
	public static final String CAL_SETTING_INBIZTYPE = "inbiztype";
	public static final String CAL_SETTING_OUTBIZTYPE = "outbiztype";

	public static final String CAL_BALANCE_CALRANGE = "cal_balance_calrange";
	
	public static final String CAL_SORTRESULT = "cal_sortresult";

	public final static String CAL_INVCKACCOUNT = "cal_invckaccount";

	public final static String CAL_BALANCEMODEL = "cal_balancemodel";
	
	public final static String CAL_PURPRICEDIFFMODEL = "cal_purpricediffmodel";

	/**
	 * This is the only value in the class with the bal_ prefix.
	 */
	public final static String BAL_BALANCEUPDATERULE = "bal_balanceupdaterule";

	public final static String CAL_OUT_CALCULATE = "cal_out_calculate";

	/**
	 * cal_costrecord_detail and cal_costrecord_subentity both extend the COSTRECORD value, and
	 * cal_balance_detail extends the CAL_BALANCE value, so prefix tests on those shorter values
	 * also hit these.
	 */
	public final static String CAL_COSTRECORD_DETAIL = "cal_costrecord_detail";
	public final static String CAL_COSTADJUST_DETAIL = "cal_costadjust_detail";
	public final static String CAL_BALANCE_DETAIL = "cal_balance_detail";
	public final static String CAL_COSTRECORD_SUBENTITY = "cal_costrecord_subentity";
	public final static String CAD_MATCOSTINFO = "cad_matcostinfo";
	public final static String CAD_SUBELEMENT_MATERIAL = "cad_subelement_material";
	public final static String CAD_ELEMENTDETAIL = "cad_elementdetail";

	public final static String CAD_SUBELEMENT = "cad_subelement";

	public final static String CAD_ELEMENT = "cad_element";
	public final static String CAL_COSTADJUST_SUBENTITY = "cal_costadjust_subentity";
	public final static String CAD_SUBELEMENTENTRY = "cad_subelemententry";
	public final static String BD_EXRATETABLE = "bd_exratetable";
	public final static String CAL_BALANCE_UPDATERECORD = "cal_balance_updaterecord";
	public final static String CAL_PRICELIB = "cal_pricelib";
	public final static String CAL_COSTPRICE = "cal_costprice";
	public final static String CAL_PRICESCHEME = "cal_pricescheme";
	public final static String CAL_INITCALBILL = "cal_initbill";
	public final static String CAL_STOPSYNCBILLSET = "cal_stopsyncbillset";
	public final static String CAL_COSTUPDATEAPPLYBILL = "cal_costupdateapplybill";
	public final static String CAL_ACCOUNT_GROUPRECORD = "cal_account_grouprecord";
	/**
	 * cal_balance_fifo_period starts with the whole cal_balance_fifo value, so a prefix test for
	 * the FIFO balance also matches its period variant.
	 */
	public final static String CAL_BALANCE_FIFO = "cal_balance_fifo";
	public final static String CAL_BALANCE_FIFO_PERIOD = "cal_balance_fifo_period";

	public final static String CAL_TASK = "cal_task";
	public final static String CAL_PROGRESS = "cal_progress";
	public final static String CAL_STEP = "cal_step";
	public final static String CAL_SHOWRESULT = "cal_showresult";
	public final static String CAL_DATACHECK_TASK = "cal_datacheck_task";
	public final static String CAL_DATACHECK_RESULT = "cal_datacheck_result";
	public final static String CAL_DATACHECK_ITEM = "cal_datacheck_item";

	public final static String CAL_DBPARAM = "cal_dbparam";

	public final static String CAL_QUERY_SCHEME_AUTOOP = "cal_query_scheme_autoop";
	/**
	 * SCHEME_ENTITY lacks the CAL_ prefix in its name. Its value cal_query_scheme is a prefix of
	 * the CAL_QUERY_SCHEME_AUTOOP value above, so startsWith(SCHEME_ENTITY) is true for both.
	 */
	public final static String SCHEME_ENTITY = "cal_query_scheme";
	
	public final static String CAL_INOUTRELATION = "cal_inoutrelation";

	public final static String CAL_DOMAIN_BAL = "cal_domain_bal";
	public final static String CAL_DBLOG = "cal_dblog";

	/**
	 * 成本域组合标识表
	 */
	public final static String CAL_COSTDOMAINGROUP = "cal_costdomaingroup";

	/**
	 * 拆装单
	 */
	public final static String ENTITY_DISASSEMBLEBILL = "im_disassemblebill";

	/**
	 * 组装转换单
	 */
	public final static String ENTITY_ADJUSTBILL = "im_adjustbill";
	
}
