/*
 * Collects form and entity identifier strings, most with an npbm_ prefix, grouped by the headings
 * above them: purchase project, announcement, online evaluation, evaluation, price clarification,
 * bid opening, plan and contract forms. Several constants share one value: three hold bidsection,
 * and pairs hold npbm_bidopen, npbm_purplan and npbm_projectentry. Comparing a form id against
 * these values therefore cannot show which constant it came from. A few values break the prefix
 * pattern, such as the bare tab keys and the rebm_ rule set entity.
 */
package kd.repc.npbm.common.constant;

/**
 * 表单ID
 */
public class FormNPBMConstants {
	public static final String NPBM_APP_ID = "npbm";
	public static final String NPBM_BIDMODE = "npbm_bidmode";
	
	/**
	 * The qualification template forms: the header, its major, project, education and work
	 * experience entries, and a detail page; NPBM_PROFICIENT_F7 further down is a separate id.
	 */
	public static final String NPBM_PROFICIENTTYPE = "npbm_proficienttype";//资格能力模板
	public static final String NPBM_PROF_MAJOR_ENTRY = "npbm_profmajorentry";//资格能力模板专业条目
	public static final String NPBM_PROFICIENT = "npbm_proficient";//资格能力模板详情页
	public static final String NPBM_PROFPROJENTRY = "npbm_profprojentry";//资格能力项目条目
	public static final String NPBM_PROFEDUCEXPEENTRY = "npbm_profeducexpeentry";//资格能力教育经历条目
	public static final String NPBM_PROFWORKEXPEENTRY = "npbm_profworkexpeentry";//资格能力工作经历条目
    public static final String NPBM_PURTYPE = "npbm_purtype";//资格能力采购类型模板
    public static final String NPBM_VALUATIONMODE = "npbm_valuationmode";//评标方式模板
    public static final String NPBM_EVALUATEDECUDEWAY = "npbm_evaluatedecideway";//评标定标方式模板
    public static final String NPBM_SUPPLIER_STATISTIC = "npbm_supplierstatistic";//报名材料统计
	
	public static final String NPBM_PUR_PLAN_ENTRY_F7 = "npbm_purplanentry_f7";
	public static final String NPBM_PROFICIENT_F7 = "npbm_proficient_f7";
	
	// 采购项目
	public static final String NPBM_PROJECT = "npbm_project";
	public static final String NPBM_ADJUST_PRO_MSG = "npbm_adjustpromsg";
	public static final String NPBM_PROJECT_PROCESS = "npbm_projectprocess";
	
	// 招标公告
	public static final String NPBM_OPEN = "npbm_bidopen";
	public static final String NPBM_PUBLISH = "npbm_bidpublish";
	/**
	 * The section form id, distinct from the bare bidsection tab keys below.
	 */
	public static final String NPBM_PROJECT_SECTION = "npbm_bidprojectsection";//招标标段
		
	//网上评标
	public static final String NPBM_ONLINE_BID_EVAL = "npbm_onlinebideval";//网上评标页面
	/**
	 * Bare bidsection with no prefix; NPBM_EVAL_SECTION and NPBM_PRIC_CLAR_SECT_ENTRY hold the
	 * same string, so a check against this key cannot tell the three pages apart.
	 */
	public static final String NPBM_ONL_BID_EVAL_SECT = "bidsection";//网上评标标段页签
	public static final String NPBM_ONL_SCORE_DETAIL = "npbm_onlinescoredetail";//评委评分信息页面
	public static final String NPBM_ONL_SUPP_DETAIL = "npbm_onlinesupplierdeta";//投标单位价格明细页面
	public static final String NPBM_ONLINE_BID_EVAL_SCORE = "npbm_onlinebidevalscore";//打分模板
	/**
	 * Same string as the constant above without the npbm_ prefix; EXPERT_GRADING relates to
	 * NPBM_EXPERT_GRADING in the same way.
	 */
	public static final String ONLINE_BID_EVAL_SCORE = "onlinebidevalscore";
	
	//评标
	public static final String NPBM_EVALUATION = "npbm_bidevaluation";//imdex中的表单标识
	public static final String NPBM_EXPERT_GRADING = "npbm_expertgrading";
	public static final String EXPERT_GRADING = "expertgrading";
	public static final String NPBM_EVAL_SECTION = "bidsection";
	public static final String NPBM_EVALUATION_ENTRY = "npbm_bidevaluationentry";
	public static final String NPBM_EVAL_SCORE_DETAIL = "npbm_bidevalscoredetail";
	
	
	//清标
	public static final String NPBM_PRICE_CLARIFY = "npbm_priceclarify";
	public static final String NPBM_PRIC_CLAR_SECT_ENTRY = "bidsection";
	public static final String NPBM_PRIC_CLAR_SUPP_DETAIL = "npbm_pricclarsuppdetail";
	
	// 开标
	public static final String NPBM_BIDDOCUMENT = "npbm_biddocument_edit";//物资招标文件
	public static final String NPBM_BIDOPEN = "npbm_bidopen";
	/**
	 * The value has an underscore before proficient, unlike NPBM_PROFICIENT_F7, so the two must
	 * not be built from one pattern.
	 */
	public static final String NPBM_EXTRACT_PROFICIENT = "npbm_extract_proficient";//添加资格能力模板界面
	
	//已开标，创建资审保存调价单的页面
	public static final String NPBM_BIDOPEN_PRO_ADJUST = "npbm_bidopen_proadjust";
	
	// 供应商邀请
	public static final String NPBM_SUPPLIER_INVITATION = "npbm_supplierinvitation";//物资供应商邀请
	//复用purinviteconfig1014（采购项目模板）
	
	// 采购项目成员
	public static final String NPBM_PROJECT_MEMBER = "npbm_memberentity";
	
	// 定标决策
	public static final String NPBM_DECISION = "npbm_decision";
	
	//供应商资格初表
	public static final String NPBM_SUPPLIER_FILE = "npbm_supplier_file";
	
	//供应商框架协议
	public static final String NPBM_STRATEGICAGREEMENT = "npbm_strategicagreement";	
	//物资采购计划主表
	public static final String NPBM_PURPLAN = "npbm_purplan";
	//物资采购计划主界面
	public static final String NPBM_PURPLAN_GUIDE = "npbm_purplan_guide";
	//招标公告答疑页面
	public static final String NPBM_ANSWER_QUESTION = "npbm_answerquestion";
	//发布公告收集页面
	public static final String NPBM_ANSWER_QUESTION_RECO= "npbm_answerquestion_rec";
	
	public static final String NPBM_PURPLAN_PLANDETAIL=
			"npbm_purplan_plandetail";
	
	/**
	 * NPBM_PROJECT_ENTRY further down holds the same npbm_projectentry value.
	 */
	public static final String NPBM_PROJECT_PURPLANENTRY = "npbm_projectentry";
	
	//保证金所属单项目 
	public static final String NPBM_BELONG_SINGLE_PROJECT = "npbm_belongsingleproject";
	//保证金所属多项目 
	public static final String NPBM_BELONG_MULTI_PROJECT = "npbm_belongmultiproject";
	
	/**
	 * Like NPBM_BUSTALK_FILE, this id is its parent form id with a _file suffix.
	 */
	public static final String NPBM_DECISION_ENTRY_FILE =
			"npbm_decisionentryfile";
	//招标公告
	public static final String NPBM_ANNOUNCEMENT =
			"npbm_announcement";
	//招标公告预览
	public static final String NPBM_ANNOUNCEMENT_PREVIEW =
			"npbm_announcement_preview";
	//投标人标段信息filter
	public static final String NPBM_ANNOSECTION =
			"npbm_annosection";
	//供应商业务洽谈界面
	public static final String NPBM_BUSTALK =
			"npbm_bustalk";
	public static final String NPBM_BUSTALK_FILE =
			"npbm_bustalk_file";
	/**
	 * Both the name and the value read clarificaiton; any lookup must use that exact spelling.
	 */
	public static final String NPBM_CLARIFICAITON =
			"npbm_clarificaiton";
	//封底页签
	public static final String NPBM_BOTTOM_MAKE =
			"npbm_bottom_make";
	/*renbpm采购项目*/
	public static final String RENBPM_PUR_PROJECT =
			"npbm_purproject";
	/*renbpm采购计划*/
	public static final String RENBPM_PUR_PLAN =
			"npbm_purplan";
	/* 规则集 */
	public static final String RENBPM_RULE_SET = "rebm_bidruleset";
	/*采购计划明细表*/
	public static final String NPBM_PROJECT_ENTRY =
			"npbm_projectentry";
	/**
	 * Neither this constant nor NPBM_BACK_VIEW has a heading comment; they are plain form ids like
	 * the rest.
	 */
	public static final String NPBM_CLEAR_SET = "npbm_bidclearsetting";
	public static final String NPBM_BACK_VIEW = "npbm_tenbackview";
	//评标汇总报表
	public static final String NPBM_SUMMARY_DETAIL = "npbm_summarydetail";
	public static final String NPBM_TOTAL_COSTCOM = "npbm_totalcostcom";
}
