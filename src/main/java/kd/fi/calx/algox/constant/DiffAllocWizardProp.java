package kd.fi.calx.algox.constant;

/**
 * kd.fi.calx.algox.constant.DiffAllocWizardProp 
 * 差异分摊向导表单属性
 */
public class DiffAllocWizardProp {
    /**
     * 分摊设置
     */
    public static final String ALLOCMODEL ="allocmodel";

    /**
     * 进位规则
     */
    public static final String CARRYRULE = "carryrule";

    /**
     * 生成分摊报表
     */
    public static final String ISWRITERPT = "iswriterpt";

    /**
     * 生成差异报表
     */
    public static final String ISWRITEERRRPT = "iswriteerrrpt";

    /**
     * 立即执行
     */
    public static final String RUNJOB = "runjob";

    /**
     * 分摊明细
     */
    public static final String ENTRYENTITY = "entryentity";

    /**
     * 成本科目
     */
    public static final String COSTACCOUNT = "costaccount";

    /**
     * 期间
     */
    public static final String PERIOD = "period";

    /**
     * 核算组织
     */
    public static final String CALORG = "calorg";

    /**
     * 开始日期
     */
    public static final String STARTDATE = "startdate";

    /**
     * 结束日期
     */
    public static final String ENDDATE = "enddate";

    /**
     * 核算范围
     */
    public static final String CALRANGE = "calrange";

    /**
     * 物料分类
     */
    public static final String MATGROUP = "matgroup";

    /**
     * 物料至
     */
    public static final String MATTO = "matto";

    /**
     * 物料自
     */
    public static final String MATFROM = "matfrom";

    /**
     * 分摊按钮
     */
    public static final String ALLOCBTN = "allocbtn";

    /**
     * 物料分摊条件类型
     */
    public static final String MATCONDITIONTYPE = "matconditiontype";

}
