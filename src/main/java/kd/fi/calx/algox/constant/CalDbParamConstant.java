/*
 * Names the string keys of the cost-calculation parameters and pairs almost all of them with a
 * built-in default value. Each key is a static String field holding the parameter name. The static
 * block at the end reads those fields and stores name-to-default pairs in keyDefaultValueMap.
 * Every default is a string, so numbers such as "1000" and flags such as "true" must be parsed by
 * whoever reads them. Nothing here loads configured values; the map holds only the defaults.
 */
package kd.fi.calx.algox.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * description: 存储算法平台所需的参数
 */
public class CalDbParamConstant {
    /**
     * Shared, public and mutable map from parameter-name string to default string, filled once by
     * the static block. The 16 is only the initial capacity, and the HashMap grows as the block
     * adds its entries. A key with no entry gives null from get.
     */
    public static Map<String, String> keyDefaultValueMap = new HashMap<String, String> (16);

    /**
     * 同步算余额的自动补偿重试次数
     */
    public static String SYNC_AUTO_RETRYTIMES = "sync_auto_retrytimes";
    /**
     * 分布式锁过期时间
     */
    public static String SYNC_REDISLOCK_EXPIRETIME = "sync_redislock_expiretime";

    /**
     * 更新余额数据批次量
     */
    public static String BALUPDATE_BATCHSIZE = "balupdate_batchsize";

    /**
     * 更新核算成本表批次量
     */
    public static String COSTRECORDUPDATE_BATCHSIZE = "costrecordupdate_batchsize";

    /**
     * 是不是启用开放的账簿单元计算模式
     */
    public static String ACCOUNTGROUP_NEWMODEL = "enable_accountgroup_newmodel";

    /**
     * Has no Javadoc of its own; its default is "false", the same as ACCOUNTGROUP_NEWMODEL above.
     */
    public static String BIZGROUP_MODEL = "enable_bizgroup_model";

    /**
     * 跨期调整批量量
     */
    public static String DIFFALLOC_MAT_BATCHSIZE = "diffalloc_mat_batchsize";

    /**
     * 是不是写入方程明细报表
     */
    public static String MATRIX_WRITE_DTLRPT = "matrix_write_dtlrpt";

    /**
     * 期初单期初期间与计算期间重合时，是否使用期初数量
     */
    public static String MATRIX_SAMEVAR_USE_BEGININ = "matrix_samevar_use_beginin";

    /**
     * 是否取核算系统数据替换成本合并主体
     */
    public static String REPLACE_GROUP_SRC = "replace_group_src";

    /**
     * 成本表校验跨期数据时，物料批次量
     */
    public static String RECALBALANCE_MAT_BATCHSIZE = "recalbalance_mat_batchsize";

    /**
     * 差异单是否直接保存数据库 true:是 false:只打印
     */
    public static String DIFFBILL_SAVE_BYSQL = "diffbill_save_bysql";

    /**
     * 期初期间，期间，期财年，暂估单，是否自动加载
     */
    public static String MATRIX_DISTINCT = "matrix_distinct";

    /**
     * 发出成本计算模式：A-成本域，B-账簿
     */
    public static String CALCULATEOUT_MODEL = "calculateout_model";
    /**
     * 是否处理尾差: true-是，false-否
     */
    public static String DIFFALLOC_DEAL_DIFF = "diffalloc_deal_diff";
    /**
     * 调整尾差比例
     */
    public static String DEAL_DIFF_CEOF = "deal_diff_ceof";
    /**
     * 是不是写入跨期调整明细报表
     */
    public static String DIFFALLOC_IS_DEBUG = "diffalloc_is_debug";
    /**
     * 要不要对成本表计算的数据进行压缩
     */
    public static String CAL_BAL_DATA_COMPRESSION = "cal_bal_data_compression";
    /**
     * 成本计算是不是写数据库日志表
     */
    public static String CALX_IS_DEBUG = "calx_is_debug";
    /**
     * 生成账簿组织批大小
     */
    public static String GENACTGROUP_BATCHSIZE = "genactgroup_batchsize";

    /**
     * 成本计算移动成本费用分摊按照[核算成本表]排序取数据
     */
    public static String CALCMOVE_ORDER_MODEL = "calcmove_order_model";

    /**
     * 同步算是不是写入成本计算精度差异报表
     */
    public static String SYNC_WRITE_CALRPT = "sync_write_calrpt";
    /**
     * 是否计算每日余额
     */
    public static String DAILY_BAL = "daily_bal";

    /**
     * 计算核算成本表模式 A-尽量全部计算  B-尽量少有计算
     */

    public static String CALC_MODEL = "calc_model";
    /**
     * 跨期调整模式 A-算发出时候处理差异 B-差异核算单追加
     */
    public static String DIFFALLOC_MODEL = "diffalloc_model";

    /**
     * 余额获取数据方程使用的维度 其他 也分摊
     */
    public static String EQUATION_DIMS = "equation_dims";

    /**
     * 尾差检测过程中，是计算的寸单状态核算的比较早，还是摧决算不核算的比较早
     */
    public static String DIFF_CHECK_MATTRAN_BYCAL = "diff_check_mattran_bycal";

    /**
     * 决算时候自动生成的核算组织 分割天数
     */
    public static final String GEN_GROUP_SPLIT_DAY = "gen_group_split_day";
    /**
     * 决算时候自动生成的核算组织，该天数前有余额就会自动生成核算组织
     */
    public static final String GEN_GROUP_START_BEFORE_DAY = "gen_group_start_before_day";

    /**
     * 向成本管家发成本更新通知批量量
     */
    public static String COST_UPDATE_NOTICE_BATCHSIZE = "cost_update_notice_batchsize";

    /**
     * 成本更新通知，详情数量
     */
    public static String COST_UPDATE_NOTICE_OPENDETAIL_COUNT = "cost_update_notice_opendetail_count";

    /**
     * 是否生成初始化核算组织差异单
     */
    public static String ISGROUPDIFFBILL = "isgroupdiffbill";

    /**
     * 是否按照出库单进行单独跨期调整
     */
    public static String ISDO_DIFFALLOC_BY_OUTBILL = "is_diffalloc_by_outbill";

    /**
     * 存储算是否去读余额表
     */
    public static String IS_WRITERPT_BY_CALSYS = "is_writerpt_by_calsys";

    /**
     * 单据编号超过此数，使用in拆分查询
     */
    public static String QUERY_IN_SPRITSIZE = "query_in_spritsize";
    /**
     * 傻瓜日志级别：H：高 M:中 L:低 C:低到高
     */
    public static String DBLOG_LEVEL = "dblog_level";

    /**
     * 月末发出成本核算时，最大的物料批数量
     */
    public static String CALOUT_MATERIALSPLIT_BATCHSIZE = "calout_materialsplit_batchsize";

    /**
     * 是否执行非对应关系跨期
     */
    public static String ISDO_NOMFMAT_DIFFALLOC = "isdo_nomfmat_diffalloc";

    /**
     * 是否处理尾差修改准确差异率点
     */
    public static String ISDO_DEALTAILDIFF = "isdo_dealtaildiff";

    /**
     * 是否成本要素全拆分
     */
    public static final String COSTREC_ADD_PRICE = "costrec_add_price";

    /**
     * 期初没有数量，期间有数量，按单价为一计算字典参数
     */
    public static final String MATRIX_CHANGE_ONE = "matrix_change_one";

    /**
     * 期间，期初，跨期，尾差是否补齐
     */
    public static final String MATRIX_ADJ_ENDDIFF = "matrix_adj_enddiff";

    /**
     * 计算日志
     */
    public static final String MATRIX_LOG = "matrix_log";

    /**
     * 成本域日志参数，日志打哪些成本域[成本域ID+,+成本域ID...]
     */
    public static final String MATRIX_DOMAINID_LOG = "matrix_domainid_log";

    /**
     * 是否使用新版本方程解法
     */
    public static final String MATRIX_NEW_RESOLVE = "matrix_new_resolve";

    /**
     * 成本域数量矩阵可能出现负数,此时数量配0
     */
    public static final String MATRIX_COVER_ZERO = "matrix_cover_zero";

    /**
     * 成本域数量矩阵可能出现负数,此时数量配负数
     */
    public static final String MATRIX_COVER_NEG = "matrix_cover_neg";

    /**
     * 月末发出成本核算时，缺失出库成本核算时，构建出库成本核算单的，剔除已有的发出对象
     */
    public static final String CAL_OUT_REBUILD_DOMAIN = "cal_out_rebuild_domain";

    /**
     * 无解时统计方程个数的报告状态
     */
    public static final String MATRIX_NEG_RPT_STA = "matrix_neg_rpt_sta";

    /**
     * 性能要求跨期调整改为分组后异步执行
     */
    public static String ISDO_DIFFALLOC_BY_TASK = "isdo_diffalloc_by_task";

    /** 核算组织缓存超时时间 */
    public static String BIZGROUP_CACHE_TIMEOUT = "bizgroup_cache_timeout";

    /**
     * 求解方程模式：A 普通模式  B 增强模式(尾差处理)
     */
    public static String LINEAREQU_RESOLVE_MODEL = "linearequ_resolve_model";
    
    /**
     * 开启多线程
     */
    public static String START_MULTI_THREAD="start_multi_thread";
    /**
     * 跨期调整多线程待机时间时间
     */
    public static String DIFFALLOC_WAITTIME="diffalloc_waittime";

    /**
     * 跨期调整多线程数量：默认每个组织下对应的成本域线程
     */
    public static String DIFFALLOC_QUERYBATCH="diffalloc_querybatch";
    /**
     * 是否进行下期阶段 调整
     */
    public static String ISDO_FINAL_ADJUSTMENT="isdo_final_adjustment";
    /**
     * 是否决算结转 标准差异
     */
    public static String ISDO_STANDCOSTADJUST="isdo_standcostadjust";

    /**
     * 期间，期初，尾差无出库时是否使用入库单价处调整
     */
    public static final String MATRIX_USE_OUTPRICE = "matrix_use_outprice";

    /**
     * 计算想要的waittype超时时间： 毫秒
     */
    public static final String CALX_BAL_WAITTYPE_TIMEOUT="calx_bal_waittype_timeout";

    /**
     * 是否处理余额表的记录
     */
    public static String SAVE_BAL_RECORD = "save_bal_record";

    /**
     * 计算时单据单价可以负数
     */
    public static final String ISDO_NEGATIVE_UNIT_PRICE="isdo_negative_unit_price";

    /**
     * 清洗业务成本结转时按日期分批次
     */
    public static final String COSTPRICE_BOOKDATE_SPLIT_SIZE="costprice_bookdate_split_size";

    /**
     * 清洗业务成本结转时配置成本要素
     */
    public static final String COSTPRICE_FILTER_SUBELEMENT="costprice_filter_subelement";
    /**
     * 尾差调整的范围
     */
    public static String ALLOC_DIFF_RANGE = "alloc_diff_range";

    /**
     * 联立求解的调整方程除了区分成本域还区分物料
     */
    public static String DIFF_ALLOC_DIMS_ISMAT = "diff_alloc_dims_ismat";

    /**
     * 从业务系统拉取数据,true 记录当前
     */
    public static String ISGETDATA_FROM_COSYS = "isgetdatafromcosys";

    /**
     * 内部模拟计算按期间批量取时批量量
     */
    public static final String PERIOD_BATCH_SIZE = "period_batch_size";

    /**
     * 补分录时使用是否只拉取返工数据
     */
    public static String ISONLYGETREWORK = "isonlygetrework";

    /**
     * 返工的时候是否进行环内调整
     */
    public static String ISDO_REWORK_CIRCLE_ADJUSTDIFF = "isdo_rework_circle_adjustdiff";
    /**
     * 计算过程中是否校验分录是否稳定
     */
    public static String CHECK_CALBAL_STABAL = "check_calbal_stabal";

    /**
     * 月末计算标准成本模式： 1 核算单位*数量   (非计价之前)   2 核算单位*数量*采购单价  (计价之前 ， 计价之时)
     */
    public static String UNDIFF_STANDARD_MODEL = "undiff_stand_model";

    /**
     * 是否拆分表头与分录查询
     */
    public static String QUERY_HEAD_ENTRY_SPILT="query_head_entry_spilt";

    /**
     * 查询库存分录生成核算记录时，保持关联关系
     */
    public static String STAY_CONNECTED = "stay_connected";

    /**
     * 挂账核销抵消合并差异核算单，false 生成差异核算单一单单据生成 true 后续根据条件在额外生成
     */
    public static String CHARGE_OFFED_MERGE_AGAIN = "charge_offed_merge_again";

    static {
        // Runs once at class initialization, after every key field above has been assigned,
        // because static initializers run in textual order and this block comes last. Each put
        // uses the field's value at that moment. If a non-final key field is reassigned later, the
        // map still holds the old string.
        keyDefaultValueMap.put(SYNC_AUTO_RETRYTIMES, "3");
        keyDefaultValueMap.put(SYNC_REDISLOCK_EXPIRETIME, "15");
        // Both batch-size defaults are the text "1000", not an int, so the reader has to convert
        // them before using them as a count.
        keyDefaultValueMap.put(BALUPDATE_BATCHSIZE, "1000");
        keyDefaultValueMap.put(COSTRECORDUPDATE_BATCHSIZE, "1000");
        // Boolean parameters are stored as the literal strings "true" or "false", so a comparison
        // against these exact words is what distinguishes them.
        keyDefaultValueMap.put(ACCOUNTGROUP_NEWMODEL, "false");
        keyDefaultValueMap.put(BIZGROUP_MODEL, "false");
        keyDefaultValueMap.put(DIFFALLOC_MAT_BATCHSIZE, "100");
        keyDefaultValueMap.put(MATRIX_WRITE_DTLRPT, "true");
        keyDefaultValueMap.put(MATRIX_SAMEVAR_USE_BEGININ, "true");
        keyDefaultValueMap.put(REPLACE_GROUP_SRC, "true");
        keyDefaultValueMap.put(RECALBALANCE_MAT_BATCHSIZE, "100");
        keyDefaultValueMap.put(DIFFBILL_SAVE_BYSQL, "false");
        keyDefaultValueMap.put(MATRIX_DISTINCT, "false");
        // The put order has no effect on lookups as long as no two keys share a string. A repeated
        // key would keep only the value put last.
        keyDefaultValueMap.put(BIZGROUP_CACHE_TIMEOUT, "3600");
        // "A" picks the cost-domain mode out of the two letters (A cost domain, B account book)
        // listed in the key's Javadoc.
        keyDefaultValueMap.put(CALCULATEOUT_MODEL, "A");
        keyDefaultValueMap.put(DIFFALLOC_DEAL_DIFF, "true");
        keyDefaultValueMap.put(DEAL_DIFF_CEOF, "200");
        keyDefaultValueMap.put(DIFFALLOC_IS_DEBUG, "false");
        keyDefaultValueMap.put(CALX_IS_DEBUG, "false");
        keyDefaultValueMap.put(CAL_BAL_DATA_COMPRESSION, "false");
        keyDefaultValueMap.put(GENACTGROUP_BATCHSIZE, "1000");
        keyDefaultValueMap.put(CALCMOVE_ORDER_MODEL, "A");
        keyDefaultValueMap.put(CALC_MODEL, "A");
        keyDefaultValueMap.put(SYNC_WRITE_CALRPT, "false");
        keyDefaultValueMap.put(DAILY_BAL, "true");
        // "B" selects, per the key's Javadoc, appending difference accounting bills rather than
        // handling differences while calculating issues.
        keyDefaultValueMap.put(DIFFALLOC_MODEL, "B");
        // This is one comma-joined string naming two dimensions, costaccount and material, rather
        // than two map entries, so a reader must split it on the comma to get the list.
        keyDefaultValueMap.put(EQUATION_DIMS, "costaccount,material");
        keyDefaultValueMap.put(DIFF_CHECK_MATTRAN_BYCAL, "true");
        // Only these two keys in this block are final fields. Their defaults are 10 for the split
        // and 60 for the look-back, both stored as text.
        keyDefaultValueMap.put(GEN_GROUP_SPLIT_DAY, "10");
        keyDefaultValueMap.put(GEN_GROUP_START_BEFORE_DAY, "60");
        keyDefaultValueMap.put(COST_UPDATE_NOTICE_BATCHSIZE, "1000");
        keyDefaultValueMap.put(COST_UPDATE_NOTICE_OPENDETAIL_COUNT, "10000");
        keyDefaultValueMap.put(ISGROUPDIFFBILL, "false");
        keyDefaultValueMap.put(ISDO_DIFFALLOC_BY_OUTBILL, "true");
        keyDefaultValueMap.put(IS_WRITERPT_BY_CALSYS, "false");
        keyDefaultValueMap.put(QUERY_IN_SPRITSIZE, "5000");
        // "C" is the widest of the levels H, M, L and C that the key's Javadoc lists, covering low
        // through high.
        keyDefaultValueMap.put(DBLOG_LEVEL, "C");
        keyDefaultValueMap.put(CALOUT_MATERIALSPLIT_BATCHSIZE, "5000");
        keyDefaultValueMap.put(ISDO_NOMFMAT_DIFFALLOC, "true");
        keyDefaultValueMap.put(ISDO_DEALTAILDIFF, "true");
        keyDefaultValueMap.put(MATRIX_CHANGE_ONE, "true");
        keyDefaultValueMap.put(MATRIX_ADJ_ENDDIFF, "true");
        keyDefaultValueMap.put(MATRIX_LOG, "false");
        // The key's Javadoc describes a comma-separated list of cost-domain IDs, yet the default
        // is the word "all" instead of any ID list.
        keyDefaultValueMap.put(MATRIX_DOMAINID_LOG, "all");
        keyDefaultValueMap.put(MATRIX_NEW_RESOLVE, "true");
        keyDefaultValueMap.put(CAL_OUT_REBUILD_DOMAIN, "false");
        keyDefaultValueMap.put(ISDO_DIFFALLOC_BY_TASK, "true");
        keyDefaultValueMap.put(LINEAREQU_RESOLVE_MODEL, "A");
        keyDefaultValueMap.put(START_MULTI_THREAD, "false");
        keyDefaultValueMap.put(DIFFALLOC_WAITTIME, "50000");
        keyDefaultValueMap.put(DIFFALLOC_QUERYBATCH, "4");
        keyDefaultValueMap.put(ISDO_FINAL_ADJUSTMENT, "false");
        keyDefaultValueMap.put(ISDO_STANDCOSTADJUST, "true");
        // The two negative-quantity options default to opposite values, "true" for covering with
        // zero and "false" for keeping the negative. By default, only the zero cover is on.
        keyDefaultValueMap.put(MATRIX_COVER_ZERO, "true");
        keyDefaultValueMap.put(MATRIX_COVER_NEG, "false");
        // Unlike the flags around it, this default is the status word "ERROR", so a reader
        // comparing it to "true" or "false" would match neither.
        keyDefaultValueMap.put(MATRIX_NEG_RPT_STA, "ERROR");
        keyDefaultValueMap.put(MATRIX_USE_OUTPRICE, "false");
        // The key's Javadoc gives the unit as milliseconds, so "5000" here means a timeout of 5
        // seconds.
        keyDefaultValueMap.put(CALX_BAL_WAITTYPE_TIMEOUT, "5000");
        keyDefaultValueMap.put(SAVE_BAL_RECORD, "true");
        keyDefaultValueMap.put(ISDO_NEGATIVE_UNIT_PRICE, "false");
        // The date-batch default is "2", and the related subelement filter just below defaults to
        // "true".
        keyDefaultValueMap.put(COSTPRICE_BOOKDATE_SPLIT_SIZE, "2");
        keyDefaultValueMap.put(COSTPRICE_FILTER_SUBELEMENT, "true");
        keyDefaultValueMap.put(ALLOC_DIFF_RANGE, "5");
        keyDefaultValueMap.put(DIFF_ALLOC_DIMS_ISMAT, "true");
        keyDefaultValueMap.put(ISGETDATA_FROM_COSYS, "false");
        keyDefaultValueMap.put(PERIOD_BATCH_SIZE, "5");
        keyDefaultValueMap.put(ISONLYGETREWORK, "false");
        keyDefaultValueMap.put(ISDO_REWORK_CIRCLE_ADJUSTDIFF, "true");
        keyDefaultValueMap.put(CHECK_CALBAL_STABAL, "false");
        // "1" picks the first standard-cost mode in the key's Javadoc, accounting unit times
        // quantity, as opposed to mode 2, which also multiplies by the purchase price.
        keyDefaultValueMap.put(UNDIFF_STANDARD_MODEL, "1");
        keyDefaultValueMap.put(QUERY_HEAD_ENTRY_SPILT,"false");
        keyDefaultValueMap.put(STAY_CONNECTED,"true");
        // This is the last entry. COSTREC_ADD_PRICE is the only key declared above with no put in
        // this block, so keyDefaultValueMap.get on its value returns null.
        keyDefaultValueMap.put(CHARGE_OFFED_MERGE_AGAIN,"false");
    }
}
