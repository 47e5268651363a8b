/*
 * Builds one cost-calculation report per group of matrix rows and writes it. reduce skips rows
 * with no cost account, builds the report header once from the first row that has one, and feeds
 * every such row into a single MatrixAfterCalDomainInfo. It then runs matrix cost roll-up, result
 * checks and end-of-period difference adjustment. The report is written only when commonInfo
 * allows it. reduce never writes to the collector, and the result meta is the input meta
 * unchanged.
 */
package kd.fi.calx.algox.matrix.function;

import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.MatrixEndCostDiffAdjHelper;
import kd.fi.calx.algox.matrix.MatrixRptManager;
import kd.fi.calx.algox.matrix.obj.MatrixAfterCalDomainInfo;
import kd.fi.calx.algox.report.CalOutRptHolder;
import kd.fi.calx.algox.report.RptStatus;

public class DealMatrixRptFunction extends GroupReduceFunction {
    /**
     * Field indexes are looked up by name in this meta for every read, and the same meta is handed
     * to the domain info and the report manager.
     */
    private final RowMeta rowMeta;

    private final CommonInfo commonInfo;

    public DealMatrixRptFunction(final CommonInfo commonInfo, final RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.commonInfo = commonInfo;
    }

    @Override
    public void reduce(final Iterable<RowX> iter, final Collector collector) {
        final Iterator<RowX> it = iter.iterator();
        CalOutRptHolder holder = null;
        MatrixAfterCalDomainInfo matrixDomainInfo = new MatrixAfterCalDomainInfo();
        matrixDomainInfo.setRowMeta(rowMeta);
        // Holds the billid of the latest qualifying row that had one, so later rows overwrite
        // earlier ones; it is only used by the end-difference adjustment.
        Long billId = null;

        while (it.hasNext()) {
            final RowX row = it.next();

            Long accountId = row.getLong(rowMeta.getFieldIndex("costaccount"));
            if (accountId == null) {// 无核算维度信息不需要生成核算表
                continue;
            }

            // A row with a null billid leaves the value from an earlier row in place.
            if (row.getLong(rowMeta.getFieldIndex("billid")) != null) {
                billId = row.getLong(rowMeta.getFieldIndex("billid"));
            }

            if (holder == null) {// 1、获取核算维度信息
                // 注意：这里每个组都只执行一次，存储核算维度信息
                holder = createHeader(row);
                // Runs only for the first row that has a cost account, so header and shared matrix
                // data come from that row alone.
                matrixDomainInfo.setMatrixComInfo(matrixDomainInfo, row);
            }

            // 2，提前设置出入库单据的单价信息
            matrixDomainInfo.setPriceInfo(commonInfo, row);
            // 3，设置成本汇总信息
            matrixDomainInfo.setMatrixSumCostInfo(matrixDomainInfo, row);
            // 4、未计算成功单据信息
            matrixDomainInfo.setMatrixNotCalInfo(commonInfo, matrixDomainInfo, row);
            // 5，出入库信息单据明细
            matrixDomainInfo.addBillDtl(commonInfo, row);
            // 6、错误类型
            matrixDomainInfo.setRptErrorType(row);
        }
        // Every row in the group lacked a cost account, so no cost calculation or report is
        // produced.
        if (holder == null) {
            return;
        }

        // 7，矩阵成本计算
        matrixDomainInfo.calEleCost2SumCost();
        // 8，计算结果判定
        matrixDomainInfo.endSubNotCalBill(commonInfo);
        // 9，期末尾差调整
        MatrixEndCostDiffAdjHelper matrixEndCostAdjHelper = new MatrixEndCostDiffAdjHelper();
        matrixEndCostAdjHelper.setCommonInfo(commonInfo);
        // The end-difference adjustment runs before the write-report check, so it still happens
        // when reports are turned off.
        matrixEndCostAdjHelper.dealEndDiff(matrixDomainInfo, billId);

        if (!commonInfo.isWriteRpt()) {
            return;
        }
        // 10，输出报告
        final MatrixRptManager matrixRptManager = new MatrixRptManager();
        matrixRptManager.setCommonInfo(commonInfo);
        matrixRptManager.setRowMeta(rowMeta);
        matrixRptManager.setMatrixDomainInfo(matrixDomainInfo);
        matrixRptManager.setRptHoder(holder);
        matrixRptManager.writeRpt();

    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * 创建报告标题信息
     */
    private CalOutRptHolder createHeader(RowX row) {
        // All header values come from the single row passed in, which is the first qualifying row
        // of the group.
        final CalOutRptHolder holder = new CalOutRptHolder();
        // 组织
        holder.setCalOrgID(row.getLong(rowMeta.getFieldIndex("calorg")));
        // 核算维度相关
        holder.setCostAccountID(row.getLong(rowMeta.getFieldIndex("costaccount")));
        holder.setPeriodID(row.getLong(rowMeta.getFieldIndex("periodid")));
        holder.setMaterialID(row.getLong(rowMeta.getFieldIndex("material")));
        holder.setDivideBasisID(row.getLong(rowMeta.getFieldIndex("divideBasis")));
        holder.setCalDimensionID(row.getLong(rowMeta.getFieldIndex("calDimension")));
        // 核算维度值
        holder.addDivideBasisValue(row.getString(rowMeta.getFieldIndex("divideBasisValue")));
        holder.setCalDimensionValue(row.getString(rowMeta.getFieldIndex("calDimensionValue")));
        String calDimensionStr = row.getString(this.rowMeta.getFieldIndex("calDimensionStr"));
        String calDimensionValue = row.getString(this.rowMeta.getFieldIndex("calDimensionValue"));
        // Names in calDimensionStr are comma separated and pair by position with the
        // underscore-separated values in calDimensionValue. For example, "assist,project" with
        // "101_" splits to only ["101"], so the assist ID becomes 101 and the project ID is not
        // set. "#" means no value; any other non-numeric value makes Long.parseLong throw.
        if (!StringUtils.isEmpty(calDimensionStr) && !StringUtils.isEmpty(calDimensionValue)) {
            // Names and values are split separately, so a missing value only leaves that
            // dimension's ID unset; empty names, such as those from ",,", are skipped below.
            String[] names = calDimensionStr.split(",");
            String[] values = calDimensionValue.split("_");
            for (int i = 0; i < names.length; i++) {
                if (StringUtils.isEmpty(names[i])) {
                    continue;
                }
                // 末尾的空维度值会被 split 丢弃
                String value = i < values.length ? values[i] : null;
                if ("assist".equals(names[i])) {
                    if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
                        holder.setAssistId(Long.parseLong(value));
                    }
                } else if ("configuredcode".equals(names[i])) {
                    if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
                        holder.setConfiguredcodeId(Long.parseLong(value));
                    }
                } else if ("project".equals(names[i])) {
                    if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
                        holder.setProjectId(Long.parseLong(value));
                    }
                } else if ("tracknumber".equals(names[i])) {
                    if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
                        holder.setTracknumberId(Long.parseLong(value));
                    }
                }
            }
        }

        // Account type is fixed to "A", and the status starts as success for every header built
        // here.
        holder.setAccountType("A");

        holder.setCalStatus(RptStatus.SUCESS);

        Long calRange = row.getLong(rowMeta.getFieldIndex("calrangeid"));
        // A missing calculation range is stored as 0 rather than null.
        calRange = calRange == null ? 0L : calRange;
        holder.setCalRangeID(calRange);

        holder.setMatrix(true);

        // 开帐日期
        boolean costEndDateEnable = commonInfo.isCostatenddateenable();
        holder.setCostatenddateenable(costEndDateEnable);
        // When the option is off, the holder's cost end date is never set.
        if (costEndDateEnable) {
            Date costEndDate = commonInfo.getCostatenddate();
            holder.setCostatenddate(costEndDate);
        }

        return holder;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
