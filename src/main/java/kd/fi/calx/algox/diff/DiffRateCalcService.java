/*
 * Builds and solves one system of linear equations per difference type and per group of dimension
 * values, and returns a difference rate for each dimension value in each group. The constructor
 * loads seven maps through a LinearEquationsDataFactory. Depending on a database parameter, it
 * runs these loads one after another or as pool tasks joined by a latch. calcRate then asks the
 * factory for the groups and calls resolve once for each pair of type and group. resolve builds
 * the constant vector and the coefficient matrix from the seven maps, drops the values that have
 * no output quantity, hands both to the factory's solver and keys each non-zero result by type
 * plus a SHA-256 hash of the value.
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalLogHelper;

import org.apache.commons.math3.exception.util.LocalizedFormats;

/**
 * 差异率计算服务
 */
public class DiffRateCalcService implements Serializable {

	private static final Log logger = LogFactory.getLog(DiffRateCalcService.class);
	/**
	 * Difference type codes. calcRate iterates all thirteen, and in threaded mode it runs one pool
	 * task per code; each code becomes the prefix of its result keys.
	 */
	private static String[] diffTypes = { "G", "H", "K", "M", "P", "Q", "R", "S", "T", "C", "X", "W", "Y" };
	/**
	 * Shared by the constructor (data loading), calcRate (grouping) and resolve (solving, then
	 * close after every solve).
	 */
	private LinearEquationsDataFactory linearEqDataFactory;
	/**
	 * Entry ids passed to the loaders that take them; the split-query variants and the
	 * input/begin-difference loaders are called without them.
	 */
	private Set<Long> crossMonthRecordEntryIds;
	// 当期度量
	/** 本期发出数量 */
	private Map<String,BigDecimal> periodOutputQtyMap;
	/** 本期固定发出数量 */
	private Map<String,BigDecimal> periodFixedOutputQtyMap;
	/** 维度间转入/转出数量，key 前缀为 IN# 或 OUT# */
	private Map<String, Map<String,BigDecimal>> transInQtyWithDmMap;
	/** 本期收入数量 */
	private Map<String,BigDecimal> periodIntputQtyMap;
	
	/** 跨期转出差异 */
	private Map<String,BigDecimal> crossPeriodOutputDiffMap;
	/** 本期收入差异（含跨期） */
	private Map<String,BigDecimal> periodInputDiffMap;
	/** 期初差异 */
	private Map<String,BigDecimal> periodBeginDiffMap;


	/**
	 * 初始化用于计算的数据
	 */
	public DiffRateCalcService(DiffAllocParamter param, DiffAllocParamterEntry paramEntry, Set<Long> entryIds){

		// The id set must be assigned before any loader runs, because both loading paths read this
		// field rather than the parameter.
		this.crossMonthRecordEntryIds = entryIds;
		linearEqDataFactory = new LinearEquationsDataFactory(param, paramEntry);

        // A missing parameter counts as false, so by default the seven maps load sequentially on
        // the calling thread.
        Boolean startMultiThread = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.START_MULTI_THREAD);
        if (startMultiThread == null) {
            startMultiThread = false;
        }

        if (startMultiThread) {
            buildCalcParamByThread(param, linearEqDataFactory);
        } else {

            Long startTime = System.currentTimeMillis();
            Boolean splitQuery = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.QUERY_HEAD_ENTRY_SPILT);
            if (splitQuery == null) {
                splitQuery = false;
            }
            // The split-query flag only picks between the two output-quantity loaders and the two
            // input-quantity loaders; the other five maps load the same way in both cases.
            if (splitQuery) {
                periodOutputQtyMap = linearEqDataFactory.getCurrOutputQtyByBillNew();
            } else {
                periodOutputQtyMap = linearEqDataFactory.getCurrOutputQtyByBill(crossMonthRecordEntryIds);
            }
            Long endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getCurrOutputQtyByBill_time:"
                    + (endTime - startTime) + "ms");

            startTime = System.currentTimeMillis();
            periodFixedOutputQtyMap = linearEqDataFactory.getPeriodFixedOutputQty(crossMonthRecordEntryIds);
            endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getCurrOutputQtyByBill_time:"
                    + (endTime - startTime) + "ms");

            startTime = System.currentTimeMillis();
            // The nested map is keyed "IN#" or "OUT#" plus a trimmed dimension key;
            // setVariableMatrix reads both prefixes for each row.
            transInQtyWithDmMap = linearEqDataFactory.getCalcDmTransInQty(crossMonthRecordEntryIds);
            endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getCalcDmTransInQty_time:"
                    + (endTime - startTime) + "ms");

            startTime = System.currentTimeMillis();

            if (splitQuery) {
                periodIntputQtyMap = linearEqDataFactory.getInputQtyByBillNew();
            } else {
                periodIntputQtyMap = linearEqDataFactory.getInputQtyByBill();
            }
            endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getInputQtyByBill_time:"
                    + (endTime - startTime) + "ms");

            startTime = System.currentTimeMillis();
            // The three difference maps are looked up in setConstantMatrix with the key
            // diffType@value, which uses the full value; the quantity maps use the trimmed key
            // instead.
            crossPeriodOutputDiffMap = linearEqDataFactory.getCrossMonthOutDiffData(crossMonthRecordEntryIds);
            endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getCrossMonthOutDiffData_time:"
                    + (endTime - startTime) + "ms");

            startTime = System.currentTimeMillis();
            periodInputDiffMap = linearEqDataFactory.getPeriodInDiffDataByBill();
            endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getPeriodInDiffDataByBill_time:"
                    + (endTime - startTime) + "ms");

            startTime = System.currentTimeMillis();
            periodBeginDiffMap = linearEqDataFactory.getPeriodBeginDiffData();
            endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getPeriodBeginDiffData_time:"
                    + (endTime - startTime) + "ms");
        }
	}

    /**
     * 使用线程池构造计算数据
     */
    private void buildCalcParamByThread(DiffAllocParamter param, LinearEquationsDataFactory linearEqDataFactory) {

        // Threaded variant of the constructor's sequential loads: the same seven maps, but it
        // always uses the non-split loaders whatever the split-query parameter says.
        logger.info("buildCalcParamByThread start");
        // The count must equal the number of tasks submitted below (seven). A smaller count lets
        // await return before every map is filled, and a larger one blocks await forever.
        CountDownLatch latch = new CountDownLatch(7);
        // Holds only the first failure, because compareAndSet(null, e) ignores later ones. The
        // caller learns of a task failure through this reference, since a throw inside run stays
        // on the pool thread.
        AtomicReference<Exception> failure = new AtomicReference<>();
        Long startTime = System.currentTimeMillis();
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {

                	// The map fields are written on pool threads and read after latch.await();
                	// countDown followed by a returning await gives the happens-before edge that
                	// makes these writes visible to the calling thread.
                	periodOutputQtyMap = linearEqDataFactory.getCurrOutputQtyByBill(crossMonthRecordEntryIds);

                } catch (Exception e) {
                    failure.compareAndSet(null, e);
                    logger.error("CountDownLatch -> countDown 1 error ", e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    // The countDown sits in finally, so a failing task still releases the latch
                    // and the constructor never waits on it forever.
                    latch.countDown();
                }
            }
        });
        Long endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getCurrOutputQtyByBill_time:" + (endTime - startTime) + "ms");

        startTime = System.currentTimeMillis();
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {

                	periodFixedOutputQtyMap = linearEqDataFactory.getPeriodFixedOutputQty(crossMonthRecordEntryIds);

                } catch (Exception e) {
                    failure.compareAndSet(null, e);
                    logger.error("CountDownLatch -> countDown 2 error ", e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    latch.countDown();
                }
            }
        });
        endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getCurrOutputQtyByBill_time:" + (endTime - startTime) + "ms");

        startTime = System.currentTimeMillis();
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {

                	transInQtyWithDmMap = linearEqDataFactory.getCalcDmTransInQty(crossMonthRecordEntryIds);

                } catch (Exception e) {
                    failure.compareAndSet(null, e);
                    logger.error("CountDownLatch -> countDown 3 error ", e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    latch.countDown();
                }
            }
        });
        endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getCalcDmTransInQty_time:" + (endTime - startTime) + "ms");

        startTime = System.currentTimeMillis();
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {

                	periodIntputQtyMap = linearEqDataFactory.getInputQtyByBill();

                } catch (Exception e) {
                    failure.compareAndSet(null, e);
                    logger.error("CountDownLatch -> countDown 4 error ", e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    latch.countDown();
                }
            }
        });
        endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getInputQtyByBill_time:" + (endTime - startTime) + "ms");

        startTime = System.currentTimeMillis();
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {

                	crossPeriodOutputDiffMap = linearEqDataFactory.getCrossMonthOutDiffData(crossMonthRecordEntryIds);

                } catch (Exception e) {
                    failure.compareAndSet(null, e);
                    logger.error("CountDownLatch -> countDown 5 error ", e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    latch.countDown();
                }
            }
        });
        endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getCrossMonthOutDiffData_time:" + (endTime - startTime) + "ms");

        startTime = System.currentTimeMillis();
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {

                	periodInputDiffMap = linearEqDataFactory.getPeriodInDiffDataByBill();

                } catch (Exception e) {
                    failure.compareAndSet(null, e);
                    logger.error("CountDownLatch -> countDown 6 error ", e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    latch.countDown();
                }
            }
        });
        endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getPeriodInDiffDataByBill_time:" + (endTime - startTime) + "ms");

        startTime = System.currentTimeMillis();
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {

                	periodBeginDiffMap = linearEqDataFactory.getPeriodBeginDiffData();

                } catch (Exception e) {
                    failure.compareAndSet(null, e);
                    logger.error("CountDownLatch -> countDown 6 error ", e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    latch.countDown();
                }
            }
        });

        try {
            // Blocks until all seven tasks have counted down, whether they succeeded or failed.
            latch.await();
        } catch (InterruptedException e) {
            logger.error("DiffRateCalcService->latch.await() error ", e);
            throw new KDBizException(e.getMessage());
        }
        // The first recorded task failure is rethrown with only its message, so the constructor
        // fails instead of going on with a null map.
        if (failure.get() != null) {
            throw new KDBizException(failure.get().getMessage());
        }
        // The last timing spans the final submission through the wait for all tasks.
        endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":linearEqDataFactory.getPeriodBeginDiffData_time:" + (endTime - startTime) + "ms");
    }

	/**
	 * 差异率计算
	 */
	public Map<String, BigDecimal> calcRate(DiffAllocParamter param) {

        // The result key is diffType@hash, so entries from different types never overwrite each
        // other. Within a type, two groups that share a value would collide, and the later put
        // wins.
        Map<String, BigDecimal> diffRateMap = new HashMap<>();

        Boolean startMultiThread = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.START_MULTI_THREAD);
        if (startMultiThread == null) {
            startMultiThread = false;
        }

        // Each key names one group of dimension values, and its list gives the value strings that
        // become the unknowns of one equation system.
        Map<String, List<String>> balanceDmDataMap = linearEqDataFactory.getBalanceDmData();

        if (startMultiThread) {

            // One task per difference type, and each task solves every group for its type.
            CountDownLatch latch = new CountDownLatch(diffTypes.length);
            AtomicReference<Exception> failure = new AtomicReference<>();

            for (String diffType : diffTypes) {
                ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Every task reads the same groups map and the same seven loaded maps;
                            // those are only read here and not written.
                            for (Map.Entry<String, List<String>> balanceDmData : balanceDmDataMap.entrySet()) {
                                Map<String, BigDecimal> resolveRs = resolve(param, diffType, balanceDmData.getKey(), balanceDmData.getValue());
                                // 多个线程共同写入结果集
                                synchronized (diffRateMap) {
                                    // The result map is a plain HashMap, so each merge locks on
                                    // it. Without the lock, two tasks putting at once could
                                    // corrupt it.
                                    diffRateMap.putAll(resolveRs);
                                }
                            }

                        } catch (Exception e) {
                            failure.compareAndSet(null, e);
                            logger.error("CountDownLatch -> countDown 1 error ", e);
                            throw new KDBizException(e.getMessage());
                        } finally {
                            latch.countDown();
                        }
                    }
                });
            }

            try {
                latch.await();
            } catch (InterruptedException e) {
                logger.error("calcRate->latch.await() error ", e);
                throw new KDBizException(e.getMessage());
            }
            // Reports the first task failure after the wait, in the same way as the constructor.
            if (failure.get() != null) {
                throw new KDBizException(failure.get().getMessage());
            }

        } else {

            // Sequential path: the same type-then-group order, merged straight into the result.
            for (String diffType : diffTypes) {
                for (Map.Entry<String, List<String>> balanceDmData : balanceDmDataMap.entrySet()) {
                    diffRateMap.putAll(resolve(param, diffType, balanceDmData.getKey(), balanceDmData.getValue()));
                }
            }
        }

		return diffRateMap;
	}

	/**
	 * Solves the system for one difference type and one group. Rows and unknowns follow the order
	 * of balanceDmDataValue, minus the values without output. It returns only non-zero rates,
	 * keyed diffType@SHA-256-Base64(value).
	 */
	private Map<String, BigDecimal> resolve(DiffAllocParamter param, String diffType, String balanceDmDataKey, List<String> balanceDmDataValue) {

		// A single timestamp is stamped on every log line of this solve, so the lines of one
		// system can be matched across interleaved threads.
		Long logTag = System.currentTimeMillis();
		DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_resolve_方程组划分维度：%2$s","DiffRateCalcService_0","fi-calx-algox",new Object[0]), logTag, balanceDmDataKey));

		Map<String, BigDecimal> resolveRsMap = new HashMap<>();

		//剔除掉当期没有产出数量的维度，不计算差异率
		Long startTime = System.currentTimeMillis();
		// The constant vector and the coefficient matrix each drop the same indexes on their own,
		// using the same null test on periodOutputQtyMap. This set lets the result loop skip
		// exactly those values, so that unknowns line up with results.
		Set<String> noOutputDims = getNoOutputDims(diffType, balanceDmDataKey, balanceDmDataValue);
		Long endTime = System.currentTimeMillis();

		//方程组结果集
		startTime = System.currentTimeMillis();
		BigDecimal[] constantMatrix = setConstantMatrix(diffType, balanceDmDataKey, balanceDmDataValue, logTag);
		endTime = System.currentTimeMillis();

		startTime = System.currentTimeMillis();
		//变量系数矩阵
		BigDecimal[][] variableMatrix = setVariableMatrix(diffType, balanceDmDataKey, balanceDmDataValue, logTag);
		endTime = System.currentTimeMillis();

        // Builds a readable table for the error message only: a header of the merged dimension
        // names joined with '#' plus elementid and subelementid, then one line per value in the
        // group.
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
        StringBuilder currEquDims = new StringBuilder();
        // 表头的维度名称
        String dims[] = diffallocDims.split(",");
        for (String dim : dims) {
            currEquDims.append(dim).append("#");
        }
        currEquDims.append("elementid#");
        currEquDims.append("subelementid");
        currEquDims.append("\r\n");

        for (String value : balanceDmDataValue) {
            currEquDims.append(value).append("\r\n");
        }

		//解线性方程组

        BigDecimal[] resolveResult = null;
        try {
            // If every value lacks output, both arrays are empty, and the solver can fail with a
            // commons-math "at least one row/column" error.
            resolveResult = linearEqDataFactory.resolveNew(variableMatrix, constantMatrix);
        } catch (Exception e) {
            // Empty-matrix errors are recognised by the commons-math message text and ignored,
            // which leaves resolveResult null so that no rates are produced. Any other failure is
            // logged with the group's table, and no rates come from this system either.
            if (e.toString().contains(LocalizedFormats.AT_LEAST_ONE_ROW.getSourceString())
                    || e.toString().contains(LocalizedFormats.AT_LEAST_ONE_COLUMN.getSourceString())) {
                // 空矩阵无需求解，忽略
            } else {
                logger.info("物料解方程出错，相关信息：" + balanceDmDataKey);
                logger.error("物料解方程出错，异常信息：", e);
                CalLogHelper.alwaysPrintLog(ResManager.loadKDString("方程组无解。", "DiffRateCalcService_17", "fi-calx-algox", new Object[0]),
                        String.format(ResManager.loadKDString("差异分摊维度组合：%1$s，解方程出错:%2$s", "DiffRateCalcService_18", "fi-calx-algox", new Object[0]), currEquDims, e.toString()));
            }
        } finally {
            // 关闭
            if (linearEqDataFactory != null) {
                // close runs after every solve, success or failure, on the single factory that all
                // calls share.
                linearEqDataFactory.close();
            }
        }

		//组装差异率结果
		int index=0;
		String valueStr="";
		// Example: values [A, B, C], where B has no output. The system is 2x2, result[0] maps to
		// A, B is skipped without advancing index, and result[1] maps to C.
		for(String value:balanceDmDataValue) {
			valueStr=getDomainStr(value);
			if(noOutputDims.contains(value)) {
				continue;
			}
			String key=diffType+"@"+valueStr;
			// Rates that are null or numerically zero, with compareTo so that 0.00 counts, are not
			// stored; the bound check covers a result shorter than the value list.
			if(resolveResult != null && index<resolveResult.length && resolveResult[index] != null && BigDecimal.ZERO.compareTo(resolveResult[index])!=0) {
				DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s差异率：%2$s","DiffRateCalcService_1","fi-calx-algox",new Object[0]),key,resolveResult[index]));
				resolveRsMap.put(key, resolveResult[index]);
			}
			// The index only advances for values that were kept, because the result array has no
			// slots for the values that were dropped.
			index++;
		}


		return resolveRsMap;

	}

	/**
	 * 获取当期没有产出的维度组合
	 * @param diffType
	 * @param balanceDmDataKey
	 * @param balanceDmDataValue
	 * @return
	 */
	private Set<String> getNoOutputDims(String diffType, String balanceDmDataKey,List<String> balanceDmDataValue) {
		// Decides absence only by a null lookup: a value whose output quantity is present but zero
		// is kept and still gets an unknown.
		Set<String> noOutPutDims = new HashSet<>(16);
		for (String value : balanceDmDataValue) {
			StringBuilder qtyKey = new StringBuilder();
			String[] values = value.split("@");
			// Drops the last two '@' segments to form the quantity key, e.g. "a@b@c@d" gives
			// "a@b". A value needs at least three segments, or the substring below gets end index
			// -1 and throws.
			for (int i = 0; i < values.length - 2; i++) {
				qtyKey.append(values[i]).append("@");
			}
			BigDecimal periodOutputQty = periodOutputQtyMap.get(qtyKey.substring(0, qtyKey.length() - 1));
			if (periodOutputQty == null) {
				noOutPutDims.add(value);
			}
		}
		return noOutPutDims;
	}

	/**
	 * 设置常量系数
	 * 
	 * @param diffType
	 * @param balanceDmDataKey
	 * @param balanceDmDataValue
	 * @return
	 */
	private BigDecimal[] setConstantMatrix(String diffType, String balanceDmDataKey, List<String> balanceDmDataValue,Long logTag) {
		// The vector starts at full group size; slots for values without output stay null until
		// compaction.
		int matrixCount = balanceDmDataValue.size();
		BigDecimal[] constantMatrix = new BigDecimal[matrixCount];
		//缓存没有获取到数据的索引位置
		List<Integer> noOutPutIndex=new ArrayList<>(16);
		int index=0;
		for (String value : balanceDmDataValue) {
			// The difference maps are keyed by type plus the full value, while the quantity maps
			// use the trimmed key shared by values that differ only in their last two segments.
			String diffKey = diffType+"@" + value;
			StringBuilder qtyKey = new StringBuilder();
			String[] values = value.split("@");
			for (int i = 0; i < values.length - 2; i++) {
				qtyKey.append(values[i]).append("@");
			}
			// Strips the trailing '@' that the loop always appends.
			String qtyKeyStr=qtyKey.substring(0, qtyKey.length() - 1);

			// A missing difference of any of the three kinds counts as zero, so a value with only
			// quantities gets a constant of zero.
			BigDecimal crossPeriodOutDiff = crossPeriodOutputDiffMap.get(diffKey);
			BigDecimal periodInputDiff = periodInputDiffMap.get(diffKey);
			BigDecimal periodBeginDiff = periodBeginDiffMap.get(diffKey);

			BigDecimal periodOutputQty = periodOutputQtyMap.get(qtyKeyStr);
			BigDecimal periodIntputQty = periodIntputQtyMap.get(qtyKeyStr);

			if(crossPeriodOutDiff==null) {
				crossPeriodOutDiff=BigDecimal.ZERO;
			}
			if(periodInputDiff==null) {
				periodInputDiff=BigDecimal.ZERO;
			}
			if(periodBeginDiff==null) {
				periodBeginDiff=BigDecimal.ZERO;
			}
			// The same null test as getNoOutputDims, so this index list matches the set resolve
			// skips. The index still advances so that later slots keep their positions until
			// compaction.
			if(periodOutputQty==null) {
				noOutPutIndex.add(index++);
				continue;
			}
			if(periodIntputQty==null) {
				periodIntputQty=BigDecimal.ZERO;
			}
			DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_setConstantMatrix_跨期转出差异%2$s:%3$s","DiffRateCalcService_2","fi-calx-algox",new Object[0]),logTag,diffKey,crossPeriodOutDiff.toString()));
			DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_setConstantMatrix_收入差异（含跨期）%2$s:%3$s","DiffRateCalcService_3","fi-calx-algox",new Object[0]),logTag,diffKey,periodInputDiff.toString()));
			DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_setConstantMatrix_期初差异%2$s:%3$s","DiffRateCalcService_4","fi-calx-algox",new Object[0]),logTag,diffKey,periodBeginDiff.toString()));

			DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_setConstantMatrix_本期发出总数量%2$s:%3$s","DiffRateCalcService_5","fi-calx-algox",new Object[0]),logTag,diffKey,periodOutputQty.toString()));
			DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_setConstantMatrix_本期收入总数量%2$s:%3$s","DiffRateCalcService_6","fi-calx-algox",new Object[0]),logTag,diffKey,periodIntputQty.toString()));

			// Constant = crossOutDiff*inputQty - inputDiff*outputQty - beginDiff*outputQty.
			// Example: crossOutDiff 10, inputQty 4, outputQty 5, inputDiff 3, beginDiff 2 gives 40
			// - 15 - 10 = 15.
			BigDecimal crossPeriodRate = BigDecimal.ZERO;
			if (BigDecimal.ZERO.compareTo(periodOutputQty) != 0) {
				crossPeriodRate = crossPeriodOutDiff.multiply(periodIntputQty);
			}
			BigDecimal periodInputRate = BigDecimal.ZERO;
			BigDecimal periodBeginRate = BigDecimal.ZERO;
			// With zero input quantity, both subtracted terms stay zero, and the cross term is
			// zero too because it multiplies by that input, so the constant is 0.
			if (BigDecimal.ZERO.compareTo(periodIntputQty) != 0) {
				periodInputRate = periodInputDiff.multiply(periodOutputQty);
				periodBeginRate = periodBeginDiff.multiply(periodOutputQty);
			}
			constantMatrix[index++] = crossPeriodRate.subtract(periodInputRate).subtract(periodBeginRate);
		}
		//剔除本期没有产出的维度
		if(!noOutPutIndex.isEmpty()) {
			// Copies the non-null slots in their original order. noOutPutIndex is a List, so each
			// contains call scans it.
			BigDecimal[] finalConstantMatrix = new BigDecimal[matrixCount-noOutPutIndex.size()];
			int finalindex=0;
			for(int i=0;i<matrixCount;i++) {
				if(!noOutPutIndex.contains(i)) {
					finalConstantMatrix[finalindex++]=constantMatrix[i];
				}
			}
			constantMatrix=finalConstantMatrix;
		}

		StringBuilder constantMatrixStr = new StringBuilder();
		for(BigDecimal value:constantMatrix) {
			constantMatrixStr.append(value).append("\n");
		}
		// The logged vector is the compacted one, so its length equals the number of unknowns.
		DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_setConstantMatrix_常量系数：%2$s@%3$s:%4$s","DiffRateCalcService_16","fi-calx-algox",new Object[0]),logTag,diffType,balanceDmDataKey,constantMatrixStr));

		return constantMatrix;
	}

	/**
	 * 设置变量系数
	 * @param diffType
	 * @param balanceDmDataKey
	 * @param balanceDmDataValue
	 * @return
	 */
	private BigDecimal[][] setVariableMatrix(String diffType, String balanceDmDataKey,List<String> balanceDmDataValue,Long logTag) {
		// Square matrix: row index is the first dimension value, column index the second, and both
		// follow the order of balanceDmDataValue.
		int matrixCount = balanceDmDataValue.size();
		BigDecimal[][] variableMatrix = new BigDecimal[matrixCount][matrixCount];
		//缓存没有获取到数据的索引位置
		List<Integer> noOutPutIndex=new ArrayList<>(16);
		int index=0;
		int secdIndex=0;
		String firsDmKeyStr="";
		// Rows are indexed by the loop variable, so a skipped row stays all null at its position
		// until compaction removes it.
		for(index=0;index<balanceDmDataValue.size();index++) {
			secdIndex=0;
			/**** 第一维度****/
			String firsDmKey=balanceDmDataValue.get(index);
			StringBuilder firsDmKeySb = new StringBuilder();
			String[] firsDmKeys = firsDmKey.split("@");
			for (int i = 0; i < firsDmKeys.length - 2; i++) {
				firsDmKeySb.append(firsDmKeys[i]);
				firsDmKeySb.append("@");
			}
			firsDmKeyStr=firsDmKeySb.substring(0, firsDmKeySb.length() - 1);
			// Transfer maps hold, for this row's trimmed key, the quantities exchanged with every
			// other trimmed key. A missing map means no transfers, so those terms become zero.
			Map<String,BigDecimal> transInDataMap=transInQtyWithDmMap.get("IN#"+firsDmKeyStr);
			DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_setVariableMatrix_transInDataMap是否为空：%2$s","DiffRateCalcService_7","fi-calx-algox",new Object[0]),logTag,transInDataMap==null));
			Map<String,BigDecimal> transOutDataMap=transInQtyWithDmMap.get("OUT#"+firsDmKeyStr);

			DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_setVariableMatrix_transOutDataMap是否为空：%2$s","DiffRateCalcService_8","fi-calx-algox",new Object[0]),logTag,transOutDataMap==null));

			BigDecimal inputQty=periodIntputQtyMap.get(firsDmKeyStr);
			DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_setVariableMatrix_收入总数量%2$s:%3$s","DiffRateCalcService_9","fi-calx-algox",new Object[0]),logTag,firsDmKeyStr,inputQty));
			BigDecimal periodOutputQty=periodOutputQtyMap.get(firsDmKeyStr);
			DiffAllocHelper.writeLog(logger,ResManager.loadKDString("%1$s_DiffRateCalcService_setVariableMatrix_发出总数量%2$s:%3$s","DiffRateCalcService_10","fi-calx-algox",new Object[0]),logTag,firsDmKeyStr,periodOutputQty);

			// Missing input counts as zero here, while missing output drops the whole row, which
			// matches the constant vector's rule.
			if(inputQty==null) {
				inputQty=BigDecimal.ZERO;
			}
			if (periodOutputQty == null) {
				noOutPutIndex.add(index);
				continue;
			}

			/**** 第二维度****/

			for(String value:balanceDmDataValue) {
				// Columns use the same trimmed key rule as rows, so two values that differ only in
				// their last two segments get identical columns.
				String secDmKeyStr="";
				String[] secDmKeys = value.split("@");
				StringBuilder secDmKeySb = new StringBuilder();
				for (int i = 0; i < secDmKeys.length - 2; i++) {
					secDmKeySb.append(secDmKeys[i]);
					secDmKeySb.append("@");
				}
				secDmKeyStr=secDmKeySb.substring(0, secDmKeySb.length() - 1);
				BigDecimal transQty=BigDecimal.ZERO;
				// Transfer-in quantity from the column's key into the row's key; it defaults to
				// zero.
				if(transInDataMap!=null&&transInDataMap.containsKey(secDmKeyStr)) {
					transQty=transInDataMap.get(secDmKeyStr);
				}
				DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_setVariableMatrix_互转数量%2$s->%3$s:%4$s","DiffRateCalcService_11","fi-calx-algox",new Object[0]),logTag,firsDmKeyStr,secDmKeyStr,transQty));

				BigDecimal periodOutputQtyNoCross = BigDecimal.ZERO;
				BigDecimal transOutQty = BigDecimal.ZERO;
				// The own-output term, output minus fixed output, applies only where the column's
				// trimmed key equals the row's. Every column sharing that key gets it, not only
				// the diagonal cell.
				if (secDmKeyStr.equals(firsDmKeyStr) && periodOutputQtyMap.get(secDmKeyStr) != null) {
					BigDecimal fixedOutQty= periodFixedOutputQtyMap.get(secDmKeyStr);
					DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_setVariableMatrix_固定出数量%2$s->%3$s:%4$s","DiffRateCalcService_12","fi-calx-algox",new Object[0]),logTag,firsDmKeyStr,secDmKeyStr,fixedOutQty));
					periodOutputQtyNoCross = periodOutputQtyMap.get(secDmKeyStr).subtract(fixedOutQty==null?BigDecimal.ZERO : fixedOutQty);
					}

				// Transfer-out quantity from the row's key toward the column's key; it defaults to
				// zero when absent.
				if (transOutDataMap != null && transOutDataMap.get(secDmKeyStr) != null) {
					transOutQty = transOutDataMap.get(secDmKeyStr) == null ? BigDecimal.ZERO
							: transOutDataMap.get(secDmKeyStr);
					DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_setVariableMatrix_第二维度转出出数量%2$s->%3$s:%4$s","DiffRateCalcService_13","fi-calx-algox",new Object[0]),logTag,firsDmKeyStr,secDmKeyStr,transOutQty));
				}
				DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$s_DiffRateCalcService_setVariableMatrix_本期发出（不含跨期）%2$s->%3$s:%4$s","DiffRateCalcService_14","fi-calx-algox",new Object[0]),logTag,firsDmKeyStr,secDmKeyStr,periodOutputQtyNoCross));

				BigDecimal inDiffRate=BigDecimal.ZERO;
				// Cell = transIn*outputQty - ownOutNoCross*inputQty - transOut*inputQty. Example
				// off the diagonal: transIn 2, output 5, input 4, transOut 1 gives 10 - 0 - 4 = 6;
				// on the diagonal with output 5, fixed 1, input 4 and no transfers it gives -16.
				if(inputQty!=null&&BigDecimal.ZERO.compareTo(inputQty)!=0) {
					inDiffRate=transQty.multiply(periodOutputQty);
				}
				BigDecimal outDiffRate=BigDecimal.ZERO;
				BigDecimal transOutRate=BigDecimal.ZERO;
 				// The same zero test as the constant vector: with zero output the two negative
 				// terms are skipped, and with zero input all three terms come out zero.
 				if(BigDecimal.ZERO.compareTo(periodOutputQty)!=0) {
					outDiffRate=periodOutputQtyNoCross.multiply(inputQty);
					transOutRate=transOutQty.multiply(inputQty);
				}
 				// secdIndex restarts at zero for each row, so it counts columns over the full,
 				// uncompacted value list.
 				variableMatrix[index][secdIndex++]=inDiffRate.subtract(outDiffRate).subtract(transOutRate);

			}

		}

		// Rows and columns are removed by the same index list as the constant vector, which keeps
		// the system square and aligned with it.
		if(!noOutPutIndex.isEmpty()) {
			//剔除没有产出的维度对应的行，再剔除对应的列
			BigDecimal[][] tempVariableMatrix = new BigDecimal[matrixCount-noOutPutIndex.size()][matrixCount];
			BigDecimal[][] finalVariableMatrix = new BigDecimal[matrixCount-noOutPutIndex.size()][matrixCount-noOutPutIndex.size()];
			int tempindex=0;
			for(int i=0;i<matrixCount;i++) {
				if(!noOutPutIndex.contains(i)) {
					tempVariableMatrix[tempindex++]=variableMatrix[i];
				}
			}
			// Example: with index 1 removed from a 3x3 matrix, rows 0 and 2 are kept, then columns
			// 0 and 2 of each, giving a 2x2 matrix.
			for(int i=0;i<(matrixCount-noOutPutIndex.size());i++) {
				tempindex=0;
				for(int j=0;j<matrixCount;j++) {
					if(!noOutPutIndex.contains(j)) {
						finalVariableMatrix[i][tempindex++]=tempVariableMatrix[i][j];
					}
				}
			}
			variableMatrix=finalVariableMatrix;
		}

		StringBuilder variableMatrixStr = new StringBuilder();
		for(BigDecimal[] values:variableMatrix) {
			for(BigDecimal value:values) {
				variableMatrixStr.append(value).append(",");
			}
			variableMatrixStr.append("\n");
		}
		DiffAllocHelper.writeLog(logger,String.format(ResManager.loadKDString("%1$sDiffRateCalcService_变量系数：%2$s@%3$s:%4$s","DiffRateCalcService_15","fi-calx-algox",new Object[0]),logTag,diffType,balanceDmDataKey,variableMatrixStr));

		return variableMatrix;
	}

	/**
	 * 将维度key转换为SHA-256哈希值（Base64编码）
	 * @param value
	 * @return
	 */
	private String getDomainStr(String value) {
		// The hash gives a fixed-length result key whatever the length of the value.
		return getSHA256Base64Str(value);
	}

    /**
     * 计算字符串的SHA-256摘要并以Base64编码返回
     *
     * @param message 字符串
     * @return Base64编码的摘要 (32 bytes,256 bits)
     */
    private static String getSHA256Base64Str(String message) {
        try {
            // SHA-256 is an algorithm every Java platform must support, so the catch below only
            // guards the checked exception.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();
            // A 32-byte digest encodes to a 44-character Base64 string with padding.
            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            // Rethrows as the platform's business exception and includes the input in the message.
            throw new KDBizException(
                    String.format("getSHA256Base64Str:[%s] args:[%s]",e.getMessage(), message));

        }
    }

	/**
	 * The getters return the field references loaded by the constructor, not copies, so changes
	 * made by a caller are seen by later calcRate calls.
	 */
	public Map<String, BigDecimal> getPeriodOutputQtyMap() {
		return periodOutputQtyMap;
	}
	public Map<String, BigDecimal> getPeriodFixedOutputQtyMap() {
		return periodFixedOutputQtyMap;
	}
	public Map<String, Map<String,BigDecimal>> getTransInQtyWithDmMap() {
		return transInQtyWithDmMap;
	}
	public Map<String, BigDecimal> getPeriodIntputQtyMap() {
		return periodIntputQtyMap;
	}
	public Map<String, BigDecimal> getPeriodInputDiffMap() {
		return periodInputDiffMap;
	}
	public Map<String, BigDecimal> getPeriodBeginDiffMap() {
		return periodBeginDiffMap;
	}
	public Map<String, BigDecimal> getCrossPeriodOutputDiffMap() {
		return crossPeriodOutputDiffMap;
	}

}
