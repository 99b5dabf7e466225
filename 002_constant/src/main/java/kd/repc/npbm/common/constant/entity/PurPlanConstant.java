/*
 * Holds purchase plan field names, words for building display text, separators, operation keys and
 * entity names. It also nests three enums for the plan period, the quarter and the plan entry
 * status. The static contains method checks a string against enum constant names. It compares with
 * name(), such as YEAR or FIRST, and not with the lower-case value() strings, so callers holding a
 * value() string must not use it.
 */
package kd.repc.npbm.common.constant.entity;

import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description 采购计划通用常量
 */
public class PurPlanConstant {
	
	public static final String ID = "id";
	public static final String BILLNO = "billno";
	public static final String NAME = "name";
	public static final String ORG = "org";
	public static final String PUR_PROJECT = "purproject";
	
	/**
	 * PUR_TYPE is enumpurtype while PLAN_PURTYPE below is purtype; they are different fields.
	 */
	public static final String PUR_TYPE = "enumpurtype";
	
	public static final String YEAR = "year";
	public static final String SEASON = "season";
	public static final String MONTH = "month";
	public static final String BILLSTATUS = "billstatus";
	public static final String MODIFIER = "modifier";
	public static final String MODIFYTIME = "modifytime";
	public static final String CREATOR = "creator";
	public static final String CREATETIME = "createtime";
	
	public static final String PLAN_STATUS = "planstatus";//采购计划-状态
	public static final String PLAN_FROMPROJECT = "purentryproject";//采购计划-来源项目
	public static final String PLAN_NAME = "planname";//采购计划分录-采购名称
	public static final String PLAN_CONTRACT = "contract";//采购计划-合同
	public static final String PLAN_CQPROGCON = "cqprogcon";//采购计划-框架合同
	/**
	 * The plan's purchase way is stored under bidmode, not a key containing purway.
	 */
	public static final String PLAN_PURWAY = "bidmode";//采购计划-采购方式
	public static final String PLAN_PURTYPE = "purtype";//采购计划-采购类型
	public static final String PLAN_PROJECTDATE = "planprojectdate";//采购计划-立项日期
	public static final String PLAN_DRAWINGDATE = "drawingdate";//采购计划-设计图纸完成日期
	public static final String PLAN_TECHNICALDATE = "technicaldate";//采购计划-技术标编制完成日期
	public static final String PLAN_COMMERCIALDATE = "commercialdate";//采购计划-商务标编制完成日期
	public static final String PLAN_INVENTIONDATE = "inventiondate";//采购计划-入围邀请完成日期
	public static final String PLAN_PUBLISHDATE = "publishdate";//采购计划-发标日期
	public static final String PLAN_OPENDATE = "opendate";//采购计划-开标日期
	public static final String PLAN_DECISIONDATE = "decisiondate";//采购计划-定标日期
	public static final String PLAN_COMEINDATE = "comeindate";//采购计划-进场日期
	public static final String PLAN_ANSWERDATE = "answerdate";//采购计划-答疑完成日期
	public static final String PLAN_EVALBIDDINGDATE = "evalbiddingdate";//采购计划-评标日期
	public static final String PLAN_BUSTALKDATE = "bustalkdate";//采购计划-业务洽谈日期
	public static final String PLAN_PARENT = "parent";//父物资采购计划
	public final static String ORGPARAM = "orgparam";//使用组织

	/**
	 * Plain Chinese words for year, month and purchase plan, not date format patterns.
	 */
	public static final String YEARFORMAT = "年";
	public static final String MONTHFORMAT = "月";
	public static final String NAMEFORMAT = "采购计划";

	// 分隔符
	public static final String POINT = ".";
	public static final String COMMA = ",";

	// Entry
	public static final String ENTRY = "entryentity";
	
	public static final String OPERATEKEY_CONFIRM = "confirm";
	public static final String OPERATEKEY_CLOSE = "close";
	
	public static final String OPERATE_TOGUIDE="toguide";
	//采购计划（编号）
	public static final String BILLID = "billid";
	//采购项目明细分录		
			
	public static final String PROJECT_ENTRY_PARENT = "purplanentry";			

	/**
	 * rebm_purplan differs from FormNPBMConstants.RENBPM_PUR_PLAN, which is npbm_purplan; check
	 * which entity a caller needs.
	 */
	public static final String PURPLANENTITY="rebm_purplan";
	/**
	 * Repeats PUR_PROJECT with the same value.
	 */
	public static final String PURPROJECT="purproject";
	//单据状态
	public static final String BILLSTATE="state";
	public static final String ADDPLAN="addplan";
	public static final String PURPROJECTENTITY="rebm_purproject";
	/**
	 * The value is spelled prucontrolamount; any lookup must match it exactly.
	 */
	public static final String PLAN_CONTROLAMOUNT="prucontrolamount";
	
	
	/**
	 * Scans values in order and returns true at the first element whose name() equals value. A
	 * null value returns false without scanning, and an empty array returns false. For example,
	 * contains("SEASON", PurType.values()) finds the third constant. When value is non-null,
	 * values must not be null, or the loop throws NullPointerException.
	 */
	public static boolean contains(String value, Enum<?>[] values) {
		if (value != null) {
			for (Enum<?> one : values) {
				if (StringUtils.equals(value, one.name())) {
					return true;
				}
			}
		}
		return false;
	}


    /**
     * 定义采购方式
     */
    public enum PurType {
        YEAR("year", "年度"), 
        SEASON("season", "季度"), 
        MONTH("month", "月度"), 
        FULLCYCLE("fullcycle", "项目全周期");

        private String value;
        private String alias;

        private PurType(String value, String alias) {
            this.value = value;
            this.alias = alias;
        }

        public String value() {
            return value;
        }

        public String alias() {
            return alias;
        }
    }

    /**
     * 定义采购季度   
     */
    public enum SeasonEnum {
        FIRST("first", "第一季度"), 
        SECOND("second", "第二季度"),
        THIRD("third", "第三季度"), 
        /**
         * The fourth quarter is spelled FORTH, with value forth; matching by name or value must
         * use that spelling.
         */
        FORTH("forth", "第四季度");
        private String value;
        private String alias;

        private SeasonEnum(String value, String alias) {
            this.value = value;
            this.alias = alias;
        }

        public String value() {
            return value;
        }

        public String alias() {
            return alias;
        }

    }

    /**
     * 采购计划明细状态 
     */
    public enum PlanStatus {
    	UNUSED("unused", "未使用"), 
        PROJECT("project", "立项引用"), 
        SEASON("season", "季度引用"), 
        MONTH("month", "月度引用");
        
        private String value;
        private String alias;

        private PlanStatus(String value, String alias) {
            this.value = value;
            this.alias = alias;
        }

        public String value() {
            return value;
        }

        public String alias() {
            return alias;
        }
    }
}
