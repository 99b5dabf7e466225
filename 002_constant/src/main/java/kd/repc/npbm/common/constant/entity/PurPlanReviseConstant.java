/*
 * Adds the revision bill entity and its version fields to the inherited purchase plan constants.
 * It also adds keys for a revise entry that records the version, date, revisor, auditor, changed
 * content, old and new values and the change key.
 */
package kd.repc.npbm.common.constant.entity;

/**
 * 物资采购计划变更单常量类
 */
public class PurPlanReviseConstant extends PurPlanConstant {
    public static final String ENTITY_NAME = "rebm_purplanrevise";
	public static final String VERSIONNUM = "versionnum";
    public static final String VERSTATUS = "verstatus";
    public static final String SOURCEBILLID = "sourcebillid";
    public static final String BASEVERSIONID = "baseversionid";
    public static final String ISLATESTVERSION = "islatestversion";

    /**
     * Holds the same planstatus value as the inherited PLAN_STATUS, so either constant reads the
     * same field.
     */
    public static final String PLANENTRY_PLANSTATUS = "planstatus";//采购计划分录-采购计划状态
    /**
     * Keys the entry id this entry was copied from, alongside SOURCEBILLID and BASEVERSIONID for
     * the bill.
     */
    public static final String PLANENTRY_SOURCEENTRYID = "sourceentryid";//采购计划分录-源头分录id
    
    // 版本控制
	public static final String REVISEENTRY = "reviseentry";
	public static final String REVENTRY_VERSION = "rev_version";
	public static final String REVENTRY_REVISEDATE = "rev_revisedate";
	public static final String REVENTRY_REVISETOR = "rev_revisetor";
	public static final String REVENTRY_AUDITOR = "rev_auditor";
	public static final String REVENTRY_CONTENT = "rev_content";
	public static final String REVENTRY_NEWVALUE = "rev_newvalue";
	public static final String REVENTRY_OLDVALUE = "rev_oldvalue";
	public static final String REVENTRY_CHGKEY = "rev_chgkey";
}
