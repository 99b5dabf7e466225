/*
 * Overrides getOpenFormId so the inherited announcement edit form opens npbm_announcement_preview
 * for announcement_preview, and gets null for any other form type.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidProjectAnnouncementEditUI;

public class BidAnnouncementNPBMEditUI extends BidProjectAnnouncementEditUI {

    public BidAnnouncementNPBMEditUI() {
    }

    @Override
    public String getOpenFormId(String formType) {
        switch (formType) {
            case "announcement_preview":
                return "npbm_announcement_preview";
            default:
                return null;
        }
    }
}
