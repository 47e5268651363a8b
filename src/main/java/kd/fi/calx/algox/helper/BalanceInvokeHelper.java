/*
 * Runs the balance-update operation for a set of cost record ids. When the save-balance-record
 * parameter is on, it then writes one cal_balance_updaterecord per cost record entry to describe
 * the change. updateBalance drives the flow: it executes the operation and then calls
 * addBalanceUpdateRecord. That method calls init to fill the dimension field lists held in
 * instance fields, then getCostRecords to build a joined data set with one row per cost detail,
 * split into in and out quantities and costs. Finally createBalanceRecord4CostRecord folds those
 * rows into saved records. init must run before getCostRecords, because the query and select
 * strings are built from the lists it fills.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.balance.BalanceSourceEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.util.ArrayUtils;

public class BalanceInvokeHelper {
	private static final Log logger = LogFactory.getLog(BalanceInvokeHelper.class);
	/**
	 * Dimension field names, used both as select aliases in the cost record query and as the
	 * property names set on each update record; filled once by init.
	 */
	private List<String> dimFieldSet = new ArrayList<>();
	/**
	 * Comma-joined copy of dimFieldSet with a trailing comma, built by init so it can be spliced
	 * directly in front of costElementFields in the final select.
	 */
	private String dimFields = "";
	private String costElementFields = "costelement,costsubelement";
	// 出库成本记录查询的分录字段 as 余额模型维度字段 e.g:costaccount as costaccount,....
	private StringBuilder costRecordAliasSelectsFields = new StringBuilder();

	/**
	 * Runs updatebal on cal_costrecord_subentity for the given ids, then records the change. A
	 * timeout parameter above zero adds wait settings (interval 600 and the configured timeout) to
	 * the option; zero or less leaves the option without them.
	 */
	public void updateBalance(Set<Long> idSet, BalanceSourceEnum sourceEnum) {
		OperateOption option = OperateOption.create();
		Integer balWaitTimeout = CalDbParamServiceHelper.getInteger("calx_bal_waittype_timeout");
		if (balWaitTimeout > 0) {
			// 设置循环间隔时间
			option.setVariableValue("bal_waittype_interval", "600");
			// 设置超时时间
			option.setVariableValue("bal_waittype_timeout", String.valueOf(balWaitTimeout));
		}
		OperationServiceHelper.executeOperate("updatebal", "cal_costrecord_subentity", idSet.toArray(), option);

		// 记录余额更新
		addBalanceUpdateRecord(idSet, sourceEnum);
	}


	/**
	 * 新增余额更新记录
	 * @param idSet
	 */
	private void addBalanceUpdateRecord(Set<Long> idSet, BalanceSourceEnum sourceEnum) {
        // When this parameter is false no update records are written, though the operation in
        // updateBalance has already run.
        Boolean saveBalRecord = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.SAVE_BAL_RECORD);
		if (!saveBalRecord) {
			return;
		}
		// 基于出库成本记录生成余额变更记录

		try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[] {
				new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range,idSet) })) {
			// Activates the sharding hint that limits t_cal_calcostrecord lookups to fid values in
			// idSet for the queries run inside this block; try-with-resources closes it
			// afterwards.
			ctx.set();
			init();

			DataSet costRecords = getCostRecords(idSet);
			try {
				createBalanceRecord4CostRecord(costRecords, sourceEnum);
			} finally {
				// Closed in finally so the data set is released even when building or saving
				// records throws.
				costRecords.close();
			}

		} catch (Exception ex) {
			// Any failure while building or saving records is logged and swallowed, so a balance
			// update that already ran is not reported as failed because of its update record.
			logger.info("新余额模型生成存货成本日志发生异常==>{}", ex);
		}
	}
	
	/**
	 * 根据出库成本记录生成余额变更记录
	 * 
	 * @param recordset
	 * @param source 
	 */
	private void createBalanceRecord4CostRecord(DataSet recordset, BalanceSourceEnum source) {
		// Rows of one entry must arrive next to each other: a new record starts whenever entryid
		// differs from the previous row's, so an entryid that reappears after another one yields a
		// second record.
		Long entryid = null;
		DynamicObject updateRecord = null;
		List<DynamicObject> recordList = new LinkedList<>();
		String userId = RequestContext.get().getUserId();
		Date date = new Date();
		// Records are saved in batches of at most this many to bound the list held in memory.
		int batchSize = 100000;
		while (recordset.hasNext()) {
			Row row = recordset.next();
			//余额记录按分录分组，即每个分组一条记录
			//分录id变化说明是一个新分组
			if(!row.getLong("entryid").equals(entryid)) {
				entryid = row.getLong("entryid");
				updateRecord = BusinessDataServiceHelper.newDynamicObject("cal_balance_updaterecord");
				updateRecord.set("billno", row.get("billno"));
				updateRecord.set("billentity", "cal_costrecord_subentity");
				updateRecord.set("period", row.get("periodid"));
				updateRecord.set("inorout", row.get("calbilltype"));
				updateRecord.set("billid", row.get("id"));
				updateRecord.set("billentryid", row.get("entryid"));
				updateRecord.set("user", userId);
				updateRecord.set("actualcost", BigDecimal.ZERO);
				// Quantity is taken from the first row of the entry only; every detail row of an
				// entry repeats the same entry baseqty, so adding it per row would multiply it.
				BigDecimal baseqty = null;
				if("IN".equals(updateRecord.getString("inorout"))) {
					baseqty = row.getBigDecimal("inbaseqty");
				}else {
					baseqty = row.getBigDecimal("outbaseqty");
				}
				updateRecord.set("baseqty", baseqty);
				updateRecord.set("source", source.getValue());
				updateRecord.set("updatetime", date);
				//核算维度字段赋值
				for (String field : dimFieldSet) {
					updateRecord.set(field, row.get(field));
				}
				
				// The flush runs before the new record is added, so a saved batch holds only
				// records whose rows are all read, while the record still collecting sub-entries
				// stays in the list.
				if (recordList.size() >= batchSize) {				
					SaveServiceHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
					recordList.clear();				
				}			   
				recordList.add(updateRecord);		
			}
			
			if (updateRecord == null) {
				return;
			}
			// Each row is one cost detail: it adds a sub-entry with its cost subelement and cost,
			// and that cost is added to the record total. For example, an OUT entry with detail
			// rows of 30 and 70 outactualcost ends with actualcost 100.
			DynamicObject entry = updateRecord.getDynamicObjectCollection("entryentity").addNew();
			entry.set("costsubelement", row.getLong("costsubelement"));
			BigDecimal subactualcost = null;
			if("IN".equals(updateRecord.getString("inorout"))) {
				subactualcost = row.getBigDecimal("inactualcost");
			}else {
				subactualcost = row.getBigDecimal("outactualcost");
			}
			entry.set("subactualcost", subactualcost);
			updateRecord.set("actualcost", updateRecord.getBigDecimal("actualcost").add(subactualcost));
		}
		// Saves the last partial batch; nothing is saved when the data set had no rows.
		if (!recordList.isEmpty()) {
			SaveServiceHelper.save(recordList.toArray(new DynamicObject[0]));
		}

	}

	private DataSet getCostRecords(Set<Long> idSet) {		
		logger.info("BalanceCalculatorNew-开始查询成本记录：" + System.currentTimeMillis());					
		// Header and entry fields, with costRecordAliasSelectsFields supplying the dimension
		// columns; that string ends in a comma, which keeps the concatenated field list valid.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cal_costrecord",
				"id,billno,bizdate,period as periodid,period.periodyear as year,period.periodnumber as month,calbilltype,"
						+ "costaccount.calsystem as calsystem,costaccount.calorg as calorg,costaccount.calpolicy as calpolicy,"
						+ "entry.id as entryid,"						
						+ costRecordAliasSelectsFields
						+ "costaccount.enablestandardcost as enablestd,entry.accounttype as acctype,"
						+ "entry.baseunit as baseunit,entry.baseqty as baseqty,entry.calrange as calrange,entry.caldimension caldimension,"
						+ "invscheme.isforwardamount as isinvschecal,entry.invtype.isforwardamount as isinvtypecal",
				new QFilter("id", "in", idSet).toArray(), null);		
		// Entry ids of the requested records are collected first so the detail query can be
		// filtered by entryid.
		Set<Long> entryIds = new HashSet<>();
		DataSet entryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cal_costrecord",
				"entry.id as entryid",
				new QFilter("id", "in", idSet).toArray(), null);
		for (Row row : entryDataSet) {
			entryIds.add(row.getLong("entryid"));
		}
		entryDataSet.close();
		DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cal_costrecord_detail",
				"id,entryid,costelement,costsubelement,standardcost,actualcost",
				new QFilter("entryid", "in", entryIds).toArray(), null);
		// The inner join on entryid yields one row per cost detail, with the entry columns
		// repeated on each; entries without detail rows drop out.
		DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("entryid", "entryid")
				.select(ArrayUtils.concatAll(
						new String[]{"id", "billno", "bizdate", "periodid", "year", "month", "calbilltype", "calsystem", "calorg", "calpolicy", 
								"entryid", "baseunit", "baseqty", "acctype", "enablestd", "calrange", "caldimension", "isinvschecal", "isinvtypecal"},
						new String[][] {dimFieldSet.toArray(new String[0])}),
						new String[] { "id as detailid", "costelement", "costsubelement", "standardcost", "actualcost" })
				.finish();

		// Splits each detail row into in and out columns by calbilltype. For IN rows, inbaseqty is
		// baseqty and inactualcost is actualcost unless acctype is D; for D it is standardcost
		// only when both forward-amount flags hold, else 0. OUT rows mirror this into the out
		// columns. Example: an OUT row with acctype A, baseqty 5 and actualcost 50 gives
		// outbaseqty 5, outactualcost 50 and zero in columns. The cost difference columns are set
		// to 0.
		joinDataSet = joinDataSet.select(
				"id,billno,bizdate,periodid,year,month,calbilltype,calsystem,calorg,calpolicy,entryid,baseunit,baseqty,"
						+ "detailid,acctype,enablestd,calrange,caldimension,"
						+ dimFields
						+ costElementFields
						+ ",standardcost as standardcost," +
						 "actualcost as actualcost," +	
						 "case when calbilltype = 'IN' then baseqty else 0 end as inbaseqty," +
						 "case when calbilltype = 'IN' and (enablestd = TRUE or acctype = 'D') then standardcost else 0 end as instandardcost," +
						 "case when (calbilltype = 'IN' and acctype <> 'D') then actualcost"				
						+" when (calbilltype = 'IN' and (acctype = 'D' and isinvschecal and isinvtypecal)) then standardcost else 0 end as inactualcost,"
						+"case when calbilltype = 'IN' then 0 else baseqty end as outbaseqty," +
						 "case when calbilltype = 'IN' or (enablestd = FALSE and acctype <> 'D') then 0 else standardcost end as outstandardcost," +
						"case when calbilltype = 'IN' then 0 " 
						+"when (calbilltype = 'OUT' and acctype <> 'D') then actualcost "
						+"when (calbilltype = 'OUT' and (acctype = 'D' and isinvschecal and isinvtypecal)) then standardcost else 0 end as outactualcost," +
						"0 as incostdiff," +
						"0 as outcostdiff")
				;

		return joinDataSet;
	}

	/**
	 * 初始化出库成本记录查询字段
	 */
	private void init() {
		// Each block is guarded by an emptiness check, so repeated calls on the same instance
		// build the lists only once and never duplicate entries.
		if (dimFieldSet.isEmpty()) {
			// 核算维度（分录字段 as 余额模型字段）
			dimFieldSet.add("costaccount");
			dimFieldSet.add("storageorgunit");
			dimFieldSet.add("ownertype");
			dimFieldSet.add("owner");
			dimFieldSet.add("material");
			dimFieldSet.add("assist");
			dimFieldSet.add("lot");
			dimFieldSet.add("warehouse");
			dimFieldSet.add("location");
			dimFieldSet.add("invtype");
			dimFieldSet.add("invstatus");
			dimFieldSet.add("project");
			dimFieldSet.add("mversion");
			dimFieldSet.add("configuredcode");
			dimFieldSet.add("tracknumber");
		}
		if (costRecordAliasSelectsFields.length() == 0) {
			// Same order as dimFieldSet; costaccount and storageorgunit are read from the header,
			// the rest from the entry, each aliased back to the dimension name.
			costRecordAliasSelectsFields.append("costaccount as costaccount,"
				+"storageorgunit as storageorgunit,"
				+ "entry.ownertype as ownertype,"
				+ "entry.owner as owner,"
				+ "entry.material as material,"
				+ "entry.assist as assist,"
				+ "entry.lot as lot,"
				+ "entry.warehouse as warehouse,"
				+ "entry.location as location,"
				+ "entry.invtype as invtype,"
				+ "entry.invstatus as invstatus,"
				+ "entry.project as project,"
				+ "entry.mversion as mversion,");
			costRecordAliasSelectsFields.append("entry.configuredcode as configuredcode,");
			costRecordAliasSelectsFields.append("entry.tracknumber as tracknumber,");
		}
		if (dimFields.isEmpty()) {
			for (String dimField : dimFieldSet) {
				dimFields+=dimField+",";
			}
		}
	}	

	/**
	 * 初始化字段
	 * 
	 * @param balRule
	 * @param entityName
	 * @param aliasFields
	 */
	private void initBalanceFields(DynamicObject balRule, String entityName, StringBuilder aliasFields) {
		// Builds select aliases from a balance update rule. For every field map item with convert
		// type 0 and a non-null source field, it appends "source as target," to aliasFields. The
		// source gets its entry name as a prefix when its property sits on an entry. Other items
		// are skipped, and the trailing comma is left for the caller.
		BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
		MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(entityName);
		String balUpdateRuleId = balRule.getString("id");
		BalanceUpdateRuleMetadata ruleMetadata = reader.loadMeta(balUpdateRuleId, false);
		BalanceFieldMapPolicy fieldMapPolicy = ruleMetadata.getRuleElement().getFieldMapPolicy();
		for (BalanceFieldMapItem fieldMapItem : fieldMapPolicy.getBalanceFieldMapItems()) {
			String convertType = fieldMapItem.getConvertType();
			String targetField = fieldMapItem.getTargetField();
			if ("0".equals(convertType)) {
				String sourceField = fieldMapItem.getSourceField();
				if (sourceField != null) {
					if (bizEntityType.findProperty(sourceField).getParent() instanceof EntryType) {
						sourceField = bizEntityType.findProperty(sourceField).getParent().getName()+"."+sourceField;
					}
					aliasFields.append(sourceField).append(" as ").append(targetField).append(',');
				}
			}
		}
	}

}
