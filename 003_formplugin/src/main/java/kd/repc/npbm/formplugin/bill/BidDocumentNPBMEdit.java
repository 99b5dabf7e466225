/*
 * Specializes the bid document edit form. After the inherited initialization it replaces the
 * document service with the NPBM implementation, and it reports an NPBM form id and a fixed
 * decide-way key.
 */
package kd.repc.npbm.formplugin.bill;

import kd.repc.npbm.business.bill.serviceImpl.BidDocumentNPBMServiceImpl;
import kd.scm.bid.formplugin.bill.BidDocumentEditUI;

public class BidDocumentNPBMEdit extends BidDocumentEditUI {

    @Override
    public void initialize() {
        super.initialize();
        this.bidDocumentService = new BidDocumentNPBMServiceImpl();
    }

    public String getFormId() {
        return "npbm_biddocument_edit";
    }

    public Long getDecideWay() {
        //定标方式主键
        return 500440646276878336L;
    }
}
