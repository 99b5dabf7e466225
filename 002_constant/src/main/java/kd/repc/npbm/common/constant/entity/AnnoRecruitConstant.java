/*
 * Holds the entity and field names of the prequalification announcement record: the header fields,
 * three entries with their paired t_ strings, the contact fields, and the title, content and rich
 * text fields. A REBM_ANNOUNCEMENT entity name follows them.
 */
package kd.repc.npbm.common.constant.entity;

/**
 * @Description 招标公告资格预审附件
 *
 */
public class AnnoRecruitConstant
{
	public static final String RESM_ANNORECRUIT = "resm_annorecruit";
	
	public static final String ORG = "org";
	
	public static final String BILLSTATUS = "billstatus";
	
	public static final String PUBLISHDATE = "publishdate";
	
	public static final String RECRUITDEADLINE = "recruitdeadline";
	
	/**
	 * This constant name is lower case, unlike its neighbours; callers must refer to it as
	 * creator.
	 */
	public static final String creator = "creator";

	/**
	 * 合格潜在投标人分录
	 */
    public static final String DBSUPPLIERTYPE = "dbsuppliertype";
    /**
     * Each entry key is followed by a t_-prefixed string of its own; if the entry key is renamed,
     * check the paired string as well.
     */
    public static final String T_RESM_ANNODBSUPTYPE = "t_resm_annodbsuptype";

	/**
	 * 地方政府扶持物资制造企业
	 */
    public static final String DBPROLOCAL = "dbprolocal";
    public static final String T_RESM_ANNODBPROLOCAL = "t_resm_annodbprolocal";
    
	/**
	 * 招标人联系方式分录
	 */
    public static final String DBCONTACT = "dbcontact";
    public static final String T_RESM_ANNODBCONTACT = "t_resm_annodbcontact";
	/**
	 * 联系电话
	 */
    public static final String CONTACTTEL = "contacttel";
	/**
	 * 联系邮箱
	 */
    public static final String CONTACTEMAIL = "contactemail";
	
    /**
	 * 公告标题
	 */
    public static final String ANNORECRUITTITLE = "annorecruittitle";
    /**
	 * 公告内容
	 */
    public static final String ANNOCONTENT = "annocontent";
    
    /**
	 * 资格预审文件
	 */
    public static final String RICHTEXTEDITORAP = "richtexteditorap";

    /**
	 *  招标公告
	 */
    public static final String REBM_ANNOUNCEMENT = "rebm_announcement";
}
