/*
 * Builds one costing-calculation report in memory and then writes it out. The report has a 23-slot
 * header array, a list of 15-slot entry arrays and optional equation-system detail rows, and each
 * array follows the column order of its insert statement. Callers fill the header through setters,
 * add entries with the create methods, and then edit those entries by the index the create methods
 * return. flushRptInfo writes nothing unless hasBill is true and entries exist. Otherwise it
 * inserts the rows directly or publishes the whole serialized holder to a queue, and if publishing
 * throws it inserts the rows directly instead.
 */
package kd.fi.calx.algox.report;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

public class CalOutRptHolder implements Serializable {
	/**
	 * Log output goes under CalculateOutService's logger name, not this class's.
	 */
	private static final Log logger = LogFactory.getLog(CalculateOutService.class);
	private static final long serialVersionUID = -1059986022198861582L;
	/**
	 * Has 23 placeholders, so rptHead slots 0 to 22 must stay in exactly this column order.
	 */
	private static final String INSERT_RPTHEAD_SQL = "insert into t_cal_caloutrpt("
			+ "fid,"
			+ "fcostaccountid,"
			+ "fmaterialid,"
			+ "fdividebasisid,"
			+ "fcaldimensionid,"
			+ "fdividebasisvalue,"
			+ "fcaldimensionvalue,"
			+ "faccounttype,"
			+ "fperiodid,"
			+ "fcaltime,"
			+ "fcalstatus,"
			+ "fnextseq,"
			+ "fcalorgid,"
			+ "fcalrangeid,"
			+ "flog,"
			+ "foperationuserid,"
			+ "fmatrix,"
			+ "fcostatenddateenable,"
			+ "fcostatenddate,"
			+ "fassistid,"
			+ "fconfiguredcodeid,"
			+ "fprojectid,"
			+ "ftracknumberid)"
			+ "values("
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?)";
	/**
	 * Has 15 placeholders matching entry array slots 0 to 14; fid links each entry to its header,
	 * and fparententryid holds another entry's fentryid.
	 */
	private static final String INSERT_RPTENTRY_SQL = "insert into t_cal_caloutrptentry("
			+ "fid,"
			+ "fentryid,"
			+ "fseq,"
			+ "fbizbillid,"
			+ "fbizbillentryid,"
			+ "fbilltypenum,"
			+ "fbilltype,"
			+ "fbillnumber,"
			+ "finstr,"
			+ "foutstr,"
			+ "fbalancestr,"
			+ "fparententryid,"
			+ "fbizdate," /*fbizdate*/
			+ "fauditdate," /*fauditdate*/
			+ "fdescribe)"
			+ "values("
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?)";
	/**
	 * Counts entries added through the create methods; a new entry gets fseq size+1 and list index
	 * size-1. setEntrys does not change this counter.
	 */
	private int size = 0;
	private Long fid;
	/**
	 * Set to true only by createNewEntry(LocalRow) or setHasBill; while it is false, flushRptInfo
	 * writes nothing at all.
	 */
	private boolean hasBill = false;
	private Object[] rptHead;
	private List<Object[]> entrys;
	/**
	 * Region and queue name that flushRptInfo uses to publish the holder for asynchronous writing.
	 */
	public static final String FI_REGION = "fi";
	public static final String CAL_RPT_QUEUE = "fi.calx.calrpt";
	/**
	 * 存储单据价格是否需要更新字段
	 */
	private Map<Integer, Boolean> updateCostPriceMap;

	// 方程组明细
	private List<Object[]> matrixDtls = new ArrayList<>(16);
	/**
	 * Has 26 columns; every row passed to addMatrixDtl must supply 26 values in this order, and
	 * nothing checks the row length.
	 */
	private static final String INSERT_MATRIX_DTL_SQL = "insert into t_cal_caloutrpt_dtl ("
			+ "fid,"
			+ "frptid,"
			+ "fmatrixtype,"
			+ "fbillno,"
			+ "fbookdate,"
			+ "fauditdate,"
			+ "fcostsubelementid,"
			+ "fbaseunitid,"
			+ "fcurrencyid,"
			+ "finqty,"
			+ "finunitcost,"
			+ "fincost,"
			+ "foutqty,"
			+ "foutunitcost,"
			+ "foutcost,"
			+ "fcostdomainkey,"
			+ "fperiodid,"
			+ "fcostaccountid,"
			+ "fcaltime,"
			+ "fentryid,"
			+ "fsortlistid,"
			+ "fentity,"
			+ "fremark,"
			+ "fcostpricesource,"
			+ "fmaterialid,"
			+ "fbilltypename)" 
			+ "values("
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?,"
			+ "?)";


	/**
	 * Generates the report id once per holder and seeds every header slot with a neutral value.
	 * flog starts as "", which setLog relies on to decide between replacing and appending.
	 */
	public CalOutRptHolder() {
		this.entrys = new ArrayList<>();
		this.fid = DB.genLongId("t_cal_caloutrpt");
		this.rptHead = new Object[23];
		this.rptHead[0] = this.fid;// fid
		this.rptHead[1] = 0L;// fcostaccountid
		this.rptHead[2] = 0L;// fmaterialid
		this.rptHead[3] = 0L;// fdividebasisid
		this.rptHead[4] = 0L;// fcaldimensionid
		this.rptHead[5] = "";// fdividebasisvalue
		this.rptHead[6] = "";// fcaldimensionvalue
		this.rptHead[7] = "";// faccounttype
		this.rptHead[8] = 0L;// fperiodid
		// This calculation time also serves as a sharding hint value when the entries are
		// inserted.
		this.rptHead[9] = new java.sql.Timestamp(TimeServiceHelper.now().getTime());// fcaltime
		this.rptHead[10] = RptStatus.SUCESS.getValue();// fcalstatus
		this.rptHead[11] = 0;// fnextseq
		this.rptHead[12] = 0L;// fcalorgid
		this.rptHead[13] = 0L;// fcalrangeid
		this.rptHead[14] = "";// flog
		this.rptHead[15] = RequestContext.get().getCurrUserId();// foperationuserid
		this.rptHead[16] = false;// 方程组
		this.rptHead[17] = false;// 是否允许核算至截止时间
		this.rptHead[18] = null;// 核算截止时间
		this.rptHead[19] = 0L; // 辅助属性
		this.rptHead[20] = 0L; // 配置编码
		this.rptHead[21] = 0L; // 项目
		this.rptHead[22] = 0L; // 跟踪号

		this.updateCostPriceMap = new HashMap<>(16);
	}

	public Long getCalRptID() {
		return this.fid;
	}

	public void setCostAccountID(Long costAccountID) {
		this.rptHead[1] = costAccountID;
	}

	public void setCalOrgID(Long calOrgID) {
		this.rptHead[12] = calOrgID;
	}

	public void setCalRangeID(Long calRangeID) {
		this.rptHead[13] = calRangeID;
	}

	public void setMaterialID(Long materailID) {
		this.rptHead[2] = materailID;
	}

	public void setDivideBasisID(Long divideBasisID) {
		this.rptHead[3] = divideBasisID;
	}

	public void setCalDimensionID(Long calDimensionID) {
		this.rptHead[4] = calDimensionID;
	}

	/**
	 * Values are joined with "&". A value equal to one already joined is not added, while "B" is
	 * still added to "A&BC".
	 */
	public void addDivideBasisValue(String divideBasisValue) {
		if (divideBasisValue == null || divideBasisValue.isEmpty()) {
			return;
		} else {
			// Assumes the slot holds a String, starting from "". Example: "A" then "B" gives
			// "A&B"; adding "A" again leaves it unchanged.
			String thisValue = (String) this.rptHead[5];
			if (("&" + thisValue + "&").contains("&" + divideBasisValue + "&")) {
				return;
			} else {
				if (thisValue.isEmpty()) {
					thisValue = divideBasisValue;
				} else {
					thisValue = thisValue + "&" + divideBasisValue;
				}
				this.rptHead[5] = thisValue;
			}
		}
	}

	public void setCalDimensionValue(String calDimensionValue) {
		this.rptHead[6] = calDimensionValue;
	}

	public void setAccountType(String accountType) {
		this.rptHead[7] = accountType;
	}

	/**
	 * Only ERROR is sticky: once set, later calls are ignored, while SUCESS and WARNING can
	 * replace each other freely.
	 */
	public void setCalStatus(RptStatus status) {
		// 如果本身已经是错误状态，就不覆盖了
		if (RptStatus.ERROR.getValue().equals(this.rptHead[10])) {
			return;
		}
		this.rptHead[10] = status.getValue();
	}

	public String getCalStatusValue() {
		return (String) this.rptHead[10];
	}

	public void setPeriodID(Long periodID) {
		this.rptHead[8] = periodID;
	}

	public String getLog() {
		return this.rptHead[14].toString();
	}

	/**
	 * Appends with no separator, so callers must supply their own spacing or line breaks.
	 */
	public void setLog(String log) {

		if ("".equals(rptHead[14])) {
			rptHead[14] = log;
		} else {
			rptHead[14] = rptHead[14] + log;
		}
	}

	/**
	 * 直接赋值，不加之前的
	 * 
	 * @param log
	 */
	public void setNewLog(String log) {
		rptHead[14] = log;
	}

	public void setMatrix(boolean matrix) {
		this.rptHead[16] = matrix;
	}

	public Boolean getMatrix() {
		return (Boolean) this.rptHead[16];
	}

	public void setCostatenddateenable(boolean flag) {
		this.rptHead[17] = flag;
	}

	public void setCostatenddate(Date date) {
		this.rptHead[18] = date;
	}

	public void setAssistId(Long assistId){this.rptHead[19] = assistId;};

	public void setConfiguredcodeId(Long configuredcodeId){this.rptHead[20] = configuredcodeId;}

	public void setProjectId(Long projectId){this.rptHead[21] = projectId;}

	public void setTracknumberId(Long tracknumberId){this.rptHead[22] = tracknumberId;}

	/**
	 * This is the only create method that marks the report as having bills; the other create
	 * methods alone leave flushRptInfo doing nothing.
	 */
	public int createNewEntry(LocalRow row) {
		this.hasBill = true;// 有效单据行标记，有分录创建时才是true
		Object[] result = new Object[15];
		result[0] = this.fid;
		result[1] = DB.genLongId("t_cal_caloutrptentry");
		// Example: with two entries already present, the new entry gets fseq 3, and the method
		// returns index 2 for the setters.
		result[2] = this.size + 1;// 从1开始
		result[3] = row.getBizbillid();// bizbillid 没有关联其他单据为0
		result[4] = row.getBizbillentryid();// bizbillentryid没有关联其他单据为0
		result[5] = row.getBilltypenum();// billtypenum
		result[6] = row.getBilltype();// billtype
		result[7] = row.getBillnumber();// billnumber
		result[8] = "";// finstr
		result[9] = "";// foutstr
		result[10] = "";// fbalancestr
		result[11] = 0l;// fparententryid
		// Converts dates to Timestamp for the JDBC insert, and a missing date stays null.
		if (row.getBizDate() != null) {
			result[12] = new Timestamp(row.getBizDate().getTime());
		} else {
			result[12] = null;
		}
		if (row.getAuditTime() != null) {
			result[13] = new Timestamp(row.getAuditTime().getTime());
		} else {
			result[13] = null;

		}

		result[14] = "";
		this.size = this.size + 1;
		this.entrys.add(result);
		return this.size - 1;
	}

	/**
	 * Builds an entry for a cost adjustment with a fixed bill type number and localized name, and
	 * puts the create-type description into fdescribe; it does not set hasBill.
	 */
	public int createNewEntry(CostAdjustInfo costAdjustInfo) {
		Object[] result = new Object[15];
		result[0] = this.fid;
		result[1] = DB.genLongId("t_cal_caloutrptentry");
		result[2] = this.size + 1;// 从1开始
		result[3] = costAdjustInfo.getCostAdjustId();// bizbillid 没有关联其他单据为0
		result[4] = costAdjustInfo.getCostAdjustEntryId();// bizbillentryid没有关联其他单据为0
		result[5] = "cal_costadjustbill";// billtypenum
		result[6] = ResManager.loadKDString("成本调整单", "DataInputFactory_1", "fi-calx-algox");// billtype
		result[7] = costAdjustInfo.getBillNo();// billnumber
		result[8] = "";// finstr
		result[9] = "";// foutstr
		result[10] = "";// fbalancestr
		result[11] = 0l;// fparententryid
		if (costAdjustInfo.getBizDate() != null) {
			result[12] = new Timestamp(costAdjustInfo.getBizDate().getTime());
		} else {
			result[12] = null;
		}
		if (costAdjustInfo.getAuditDate() != null) {
			result[13] = new Timestamp(costAdjustInfo.getAuditDate().getTime());
		} else {
			result[13] = null;
		}
		result[14] = CostAdjustBilCreateTypeEnum.getEnumDesc(costAdjustInfo.getCreateType());
		this.size = this.size + 1;
		this.entrys.add(result);
		return this.size - 1;
	}

	/**
	 * parentIndex is a list index returned by an earlier create call. The balance formula goes
	 * into the bill number slot (7), not fbalancestr, and the parent's fentryid becomes
	 * fparententryid.
	 */
	public int createNewSubEntry(int parentIndex, String balanceFormula) {
		Object[] patentResult = this.entrys.get(parentIndex);
		Object parentEntryID = patentResult[1];
		Object[] result = new Object[15];
		result[0] = this.fid;
		result[1] = DB.genLongId("t_cal_caloutrptentry");
		result[2] = this.size + 1;// 从1开始
		result[3] = 0L;// 填充为0，无业务单据
		result[4] = 0L;// 填充为0，无业务单据
		result[5] = "";// billtypenum
		result[6] = "";// billtype
		result[7] = balanceFormula;
		result[8] = "";
		result[9] = "";
		result[10] = "";
		result[11] = parentEntryID;
		result[12] = null;
		result[13] = null;
		result[14] = "";
		this.size = this.size + 1;
		this.entrys.add(result);
		return this.size - 1;
	}

	/**
	 * Adds a blank entry with no business bill, which the callers then fill through the
	 * index-based setters.
	 */
	public int createNewEntry() {
		Object[] result = new Object[15];
		result[0] = this.fid;
		result[1] = DB.genLongId("t_cal_caloutrptentry");
		result[2] = this.size + 1;// 从1开始
		result[3] = 0L;// 填充为0，无业务单据
		result[4] = 0L;// 填充为0，无业务单据
		result[5] = "";// billtypenum
		result[6] = "";// billtype
		result[7] = "";
		result[8] = "";
		result[9] = "";
		result[10] = "";
		result[11] = 0l;
		result[12] = null;
		result[13] = null;
		result[14] = "";
		this.size = this.size + 1;
		this.entrys.add(result);
		return this.size - 1;
	}

	/**
	 * 设置单据类型
	 * 
	 * @param index
	 * @param billtype
	 */
	public void setBillType(int index, String billtype) {
		Object[] result = this.entrys.get(index);
		result[6] = billtype;
	}

	/**
	 * 设置入库公式
	 * 
	 * @param index
	 * @param inFormula
	 */
	public void setInFormula(int index, String inFormula) {
		Object[] result = this.entrys.get(index);
		// Strings longer than 450 characters are cut to their first 449, so a 500-character
		// formula keeps 449 and a 450-character one stays whole.
		if (inFormula.length() > 450) {
			inFormula = inFormula.substring(0, 449);
		}
		result[8] = inFormula;
	}

	/**
	 * 拼接入库公式
	 * 
	 * @param index
	 * @param inFormula
	 */
	public void appendInFormula(int index, String inFormula) {
		Object[] result = this.entrys.get(index);
		// Concatenates onto the stored text, which starts as "", and truncates the combined string
		// to 449 characters when it exceeds 450.
		inFormula = result[8] + inFormula;
		if (inFormula.length() > 450) {
			inFormula = inFormula.substring(0, 449);
		}
		result[8] = inFormula;
	}

	/**
	 * 设置出库公式
	 * 
	 * @param index
	 * @param outFormula
	 */
	public void setOutFormula(int index, String outFormula) {
		Object[] result = this.entrys.get(index);
		if (outFormula.length() > 450) {
			outFormula = outFormula.substring(0, 449);
		}
		result[9] = outFormula;
	}

	/**
	 * 拼接出库公式
	 * 
	 * @param index
	 * @param outFormula
	 */
	public void appendOutFormula(int index, String outFormula) {
		Object[] result = this.entrys.get(index);
		outFormula = result[9] + outFormula;
		if (outFormula.length() > 450) {
			outFormula = outFormula.substring(0, 449);
		}
		result[9] = outFormula;
	}

	/**
	 * 设置结存公式
	 * 
	 * @param index
	 * @param balanceFormula
	 */
	public void setBalanceFormula(int index, String balanceFormula) {
		Object[] result = this.entrys.get(index);
		if (balanceFormula.length() > 450) {
			balanceFormula = balanceFormula.substring(0, 449);
		}
		result[10] = balanceFormula;
	}

	/**
	 * 拼接结存公式
	 * 
	 * @param index
	 * @param balanceFormula
	 */
	public void appendBalanceFormula(int index, String balanceFormula) {
		Object[] result = this.entrys.get(index);
		balanceFormula = result[10] + balanceFormula;
		if (balanceFormula.length() > 450) {
			balanceFormula = balanceFormula.substring(0, 449);
		}
		result[10] = balanceFormula;
	}

	/**
	 * 设置分录指定列数值
	 */
	public void setEntryValue(int index, int entryIndex, Object value) {
		// entryIndex is a raw slot number from 0 to 14 in INSERT_RPTENTRY_SQL column order; an
		// out-of-range value throws ArrayIndexOutOfBoundsException.
		Object[] result = this.entrys.get(index);
		result[entryIndex] = value;
	}

	public void flushRptInfo(DBRoute route) {
		if (!this.hasBill) {// 如果没有单据就不落日志
			logger.info("CalOutRptHolder-当期没有单据不写报告");
			return;
		}
		if (this.entrys.size() > 0) {
			// A configuration flag chooses between a synchronous database write and publishing to
			// the queue.
			if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.SYNC_WRITE_CALRPT)) {
				this.flushRptInfoToDB(route);
			} else {
				logger.info("CalOutRptHolder-开始push队列");
				MessagePublisher pub = MQFactory.get().createSimplePublisher(CalOutRptHolder.FI_REGION,
						CalOutRptHolder.CAL_RPT_QUEUE);
				try {
					// The message body is this holder itself, so every field must remain
					// serializable for publishing to work.
					pub.publish(this);
				} catch (Exception e) {
					logger.info("CalOutRptHolder-push队列出现异常：" + e.getClass().getName());
					logger.error("CalOutRptHolder flushRptInfo", e);
					// On failure the rows are written synchronously and the exception is still
					// rethrown, so the report is saved but the caller sees the error; finally
					// closes the publisher either way.
					flushRptInfoToDB(route);
					throw e;
				} finally {
					logger.info("CalOutRptHolder-结束push队列");
					pub.close();
				}
			}

		} else {
			return;
		}
	}

	public void flushRptInfoToDB(DBRoute route) {
		logger.info("CalOutRptHolder:开始执行日志插入数据库，共" + entrys.size() + "条");
		// fnextseq becomes the next unused sequence number: with 4 entries it is 5. It is set
		// before the header insert so the stored header includes it.
		this.rptHead[11] = this.entrys.size() + 1;
		if (this.entrys != null && !this.entrys.isEmpty()) {

			// The header is inserted only when entries exist; the entry batch then runs under a
			// sharding hint built from the header's cost account and calculation time.
			DB.execute(route, INSERT_RPTHEAD_SQL, this.rptHead);
			// 以分表键作为分片提示条件
			try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_caloutrpt",
					new ShardingHintContext.ShardingHintCondition[] {
							new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, rptHead[1]),
							new ShardingHintContext.ShardingHintCondition("fcaltime", FilterType.eq, rptHead[9]) })) {
				ctx.set();
				DB.executeBatch(route, INSERT_RPTENTRY_SQL, this.entrys);
				logger.info("CalOutRptHolder:结束日志插入数据库");
			}
		}

		// Detail rows are inserted regardless of whether any entries were written.
		if (this.matrixDtls != null && this.matrixDtls.size() > 0) {
			logger.info("CalOutRptHolder-matrixdtl:方程组明细插入数据库开始");
			DB.executeBatch(route, INSERT_MATRIX_DTL_SQL, this.matrixDtls);
			logger.info("CalOutRptHolder-matrixdtl:方程组明细插入数据库结束");
		}

	}

	/**
	 * Returns the live array, so changes made through it reach the later insert.
	 */
	public Object[] getRptHead() {
		return this.rptHead;
	}

	/**
	 * A replacement array must keep all 23 slots in header column order, or the insert parameters
	 * shift.
	 */
	public void setRptHead(Object[] rptHead) {
		this.rptHead = rptHead;
	}

	public List<Object[]> getEntrys() {
		return this.entrys;
	}

	public void setEntrys(List<Object[]> entrys) {
		this.entrys = entrys;
	}

	public void setHasBill(boolean hasBill) {
		this.hasBill = hasBill;
	}

	/**
	 * The flush methods do not read this map; it is only held and travels with the serialized
	 * holder.
	 */
	public Map<Integer, Boolean> getUpdateCostPriceMap() {
		return updateCostPriceMap;
	}

	public void setUpdateCostPriceMap(Map<Integer, Boolean> updateCostPriceMap) {
		this.updateCostPriceMap = updateCostPriceMap;
	}

	/**
	 * 设置描述信息
	 * 
	 * @param index
	 * @param describe
	 */
	public void setDescribe(int index, String describe) {
		Object[] result = this.entrys.get(index);
		result[14] = describe;
	}

	/**
	 * 添加明细
	 * 
	 * @param dtlInfo
	 */
	public void addMatrixDtl(Object[] dtlInfo) {
		// Stores the caller's array as given, unchecked, for the batch insert in flushRptInfoToDB.
		this.matrixDtls.add(dtlInfo);
	}

	public List<Object[]> getMatrixDtls() {
		return this.matrixDtls;
	}


}
