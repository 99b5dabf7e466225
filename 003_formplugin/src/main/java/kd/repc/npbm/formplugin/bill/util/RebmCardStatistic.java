/*
 * Card statistics for the npbm app, using DutyFilterListNPBM as the duty filter list.
 */
package kd.repc.npbm.formplugin.bill.util;

import kd.repc.npbm.formplugin.bill.DutyFilterListNPBM;
import kd.scm.bid.formplugin.bill.util.CardStatistic;

public class RebmCardStatistic extends CardStatistic {

    @Override
    public void setDutyFilterList() {
        dutyFilterList = new DutyFilterListNPBM();
    }

    @Override
    public String getAppId() {
        return "npbm";
    }

}
