/*
 * Pins the rules of the constant types: BidProjectDateNPBMEnum is declared in non-decreasing index
 * order from designdrawingenddate to approachdate. AnalysisDimeEnum lookups match the value string
 * exactly and return null otherwise. PurPlanConstant.contains matches constant names
 * case-sensitively and is false for null.
 */
package kd.repc.npbm.common.constant;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.repc.npbm.common.constant.entity.PurPlanConstant;
import kd.repc.npbm.common.constant.enums.AnalysisDimeEnum;

class ConstantRulesTest {

    @Test
    void milestoneDatesRunInIndexOrder() {
        BidProjectDateNPBMEnum[] dates = BidProjectDateNPBMEnum.values();
        assertEquals(BidProjectDateNPBMEnum.designdrawingenddate, dates[0]);
        assertEquals(BidProjectDateNPBMEnum.approachdate, dates[dates.length - 1]);
        for (int i = 1; i < dates.length; i++) {
            assertTrue(dates[i - 1].getIndex() <= dates[i].getIndex(), dates[i].name());
        }
        assertEquals("定标日期", BidProjectDateNPBMEnum.valueOf("biddecisiondate").getAlias());
    }

    @Test
    void analysisDimensionIsFoundByItsValueOnly() {
        assertEquals(AnalysisDimeEnum.MEASURESFEE_RATE, AnalysisDimeEnum.getAnalysisDimeEnumByValue("measuresfee_rate"));
        assertEquals("费率对比", AnalysisDimeEnum.getAliasByValue("indirectcostsrate"));
        // "TOTALCOST" is a constant name, not a value, so the lookup finds nothing.
        assertNull(AnalysisDimeEnum.getAnalysisDimeEnumByValue("TOTALCOST"));
        assertNull(AnalysisDimeEnum.getAliasByValue(null));
    }

    @Test
    void planTypeContainsComparesConstantNames() {
        assertTrue(PurPlanConstant.contains("SEASON", PurPlanConstant.PurType.values()));
        assertFalse(PurPlanConstant.contains("season", PurPlanConstant.PurType.values()));
        assertFalse(PurPlanConstant.contains(null, PurPlanConstant.PurType.values()));
    }
}
