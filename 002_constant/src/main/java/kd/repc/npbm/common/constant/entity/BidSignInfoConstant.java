/*
 * Names the signing information entity and its fields, the source bill fields a contract reads,
 * the two contract entity names, and the contract fields. The headings above each group mark which
 * group a constant belongs to. Some keys repeat the decision-to-contract constants with identical
 * values, such as decisionbillid, decisionsectionid, isrecommended and issigned.
 */
package kd.repc.npbm.common.constant.entity;

/**
 * 
 * 
 * 生成签约信息
 */
public class BidSignInfoConstant {
	//合同签约信息
	public final static String ENTITYNAME = "rebm_confirmsigninfo";
    public final static String STATUS = "status";
    public final static String SECTIONNAME = "sectionname";
    public final static String BIDSUPPLIER = "bidsupplier";
    public final static String FINALPRICE = "finalprice";
    public final static String TAXRATE = "taxrate";
    public final static String PROJECT = "project";
    public final static String TAXRATEPRICE = "taxrateprice";
    public final static String NOTAXRATEPRICE = "notaxrateprice";
    public final static String USER = "user";
    public final static String DATE = "date";
    public final static String SIGNINFOENTRY = "signinfoentry";
    /**
     * Unlike the other keys, this value is in mixed case as decisionId; typing it in lower case
     * gives a different string.
     */
    public final static String DECISIONID = "decisionId";
    public final static String BIDSECTION = "bidsection";
    public final static String SUPPLIER = "supplier";
    public final static String BIDPROJECT = "bidproject";
    public final static String ISSIGNED = "issigned";
    public final static String SUPPLIERENTRY = "supplierentry";
    public final static String FINALTAXRATE = "finaltaxrate";
    public final static String NAME = "name";
    public final static String SECTIONID = "sectionid";
    public final static String ISRECOMMENDED = "isrecommended";
    public final static String ISSIGN = "issign";

    //合同获取来源单据字段映射
    public final static String PROJECTENTRY = "projectentry";
    /**
     * The constant name reads PURENTRYOROJECT while its value is purentryproject, matching
     * PurPlanConstant.PLAN_FROMPROJECT; search by value when tracing uses.
     */
    public final static String PURENTRYOROJECT = "purentryproject";
    public final static String PROJECTSOURCE = "projectsource";
    public final static String BILLNO = "billno";
    public final static String ORG = "org";
    public final static String BILLSTATUS = "billstatus";

	//普通合同
	public final static String RECON_CONTRACT = "recon_contractbill";
	//会审合同
	public final static String RECON_CONTRACT_CC = "recon_contractbill_cc";

    //合同-------------------------------------------------------------------------------------------------------------
    public final static String DECISIONBILLID = "decisionbillid";
    public final static String DECISIONSECTIONID = "decisionsectionid";
    public final static String FULLNAME = "fullname";
    public final static String BDPROJECT = "bdproject";
    /**
     * An entity name, not a field, although it sits among the contract field names.
     */
    public final static String EC_CONTRACT = "ec_out_contract";
    public final static String ID = "id";
    public final static String CREATETIME = "createtime";
    public final static String BIZDATE  = "bizdate";
    public final static String BILLNAME = "billname";
    /**
     * PARTYB here and PARTB further down hold different strings, partyb and partb; use the one the
     * target entity defines.
     */
    public final static String PARTYB   = "partyb";
    public final static String PARTYBNAME = "partybname";
    public final static String CREATOR  = "creator";
    public final static String BIZSTATUS = "bizstatus";
    public final static String ORIAMT="oriamt";
    public final static String AMOUNT="amount";
    public final static String CURRENCY = "currency";
    /**
     * The constant name has a doubled R, but the value is oricurrency.
     */
    public final static String ORICURRRENCY = "oricurrency";
    public final static String HANDLER = "handler";
    public final static String ENABLE = "enable";
    public final static String CONTRACTTYPE = "contracttype";
    public final static String FIACCOUNTORG = "fiaccountorg";
    public final static String PARTA = "parta";
    public final static String PARTB = "partb";
    public final static String ORIGINALOFTAXAMOUNT = "originaloftaxamount";
    public final static String TOTALOFTAXAMOUNT = "totaloftaxamount";
    public final static String ORIGINALAMOUNT = "originalamount";
    public final static String TAXAMOUNT = "taxamount";
    public final static String PAYDIRECTION = "paydirection";
    /**
     * STACURRENCY holds stdcurrency; the name and the value differ by one letter.
     */
    public final static String STACURRENCY = "stdcurrency";
    public final static String VALUATIONMODE = "valuationmode";

    public final static String FINALVAT = "finalvat";

    public final static String FINALEXCEPTVAT = "finalexceptvat";
    
}
