/*
 * Hands two fixed record ids to the inherited evaluate-decide-way edit plugin through
 * getPreDataId, building a new list on each call.
 */
package kd.repc.npbm.formplugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.scm.bid.formplugin.basedata.EvaluatedecidewayEdit;

public class EvaluateDecideWayNPBMEdit extends EvaluatedecidewayEdit {
	public List<Long> getPreDataId(){
		List<Long> list = new ArrayList<>();
		list.add(500440646276878336L);
		list.add(500440734785081344L);
		return list;
	}
}
