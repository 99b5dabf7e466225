/*
 * Holds the field names that link a decision bill and its sections to contract bills. They cover
 * the contract's source section, its supplier entry and supplier, and the decision's recommended
 * flag. They also cover the contract's signed flags and the ids of the decision bill and section.
 */
package kd.repc.npbm.common.constant.entity;

public class BidDecReleateToConConstant {
	public final static String CONTRACT_ENTITYNAME = "recon_contractbill";
    public final static String DECISION_ENTITYNAME = "rebm_decision";
    public final static String BILLSTATUS = "billstatus";
    //合同源头标段
    public final static String BIDSECTION = "bidsection";
    public final static String SECTIONNAME = "sectionname";
    public final static String SIGNSTATUS = "signstatus";
    //合同物资供应商
    public final static String SUPPLIERENTRY = "supplierentry";
    public final static String SUPPLIER = "supplier";
    /**
     * ISSIGN and ISSIGNED are separate keys with different values, issign and issigned, and cannot
     * be swapped.
     */
    public final static String ISSIGN = "issign";
    //决策推荐供应商
    public final static String ISRECOMMENDED = "isrecommended";
    //合同--是否签约
    public final static String ISSIGNED = "issigned";
    public final static String DECISIONBILLID = "decisionbillid";
    public final static String DECISIONSECTIONID = "decisionsectionid";
    public final static String PARTYB = "partyb";
    public final static String ID = "id";
}
