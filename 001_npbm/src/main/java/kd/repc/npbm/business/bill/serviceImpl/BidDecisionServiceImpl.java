/*
 * Updates a bid decision's signing status when a contract is produced for a section and supplier.
 * The decision's current status picks the branch. "S" only logs. "C" moves to "S" or "R" depending
 * on how many recommended suppliers exist. "R" compares the recommended section–supplier pairs
 * with matching contracts to decide whether everything is signed. getSignedSupplier counts
 * recommended suppliers and can fill a section-to-supplier map, which getExitContracts uses to
 * count distinct matching contracts. The decision is saved after every branch.
 */
package kd.repc.npbm.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BidDecisionServiceImpl {

/**
 * A non-null contractId is left out of the duplicate check, so the contract being processed is not
 * counted as an existing duplicate of itself.
 */
public static void changeStatusByContract(Object decisionId,Object sectionId, Object supplierId,Object contractId) {
        //查询decision
        String selectPropertis = String.join(",", "billstatus", "bidsection", "supplierentry","isrecommended","supplier");
        DynamicObject decision = BusinessDataServiceHelper.loadSingle(decisionId, "rebm_decision",selectPropertis);
        //获取billstaus
        String billStatus = decision.getString("billstatus");
        
        // In the signed state nothing changes, but the decision is still saved at the end.
        if("S".equals(billStatus)) {
        	BizLog.log("该定标单已为已签约状态，不允许生成合同。");
        	
        }else if("R".equals(billStatus)) {	
        	List<QFilter> qFilters = new ArrayList<QFilter>();
        	qFilters.add(new QFilter("decisionbillid", "=", decisionId));
        	qFilters.add(new QFilter("decisionsectionid", "=", sectionId));
        	qFilters.add(new QFilter("partyb", "=", supplierId));
        	if (contractId != null) {
				qFilters.add(new QFilter("id", "!=", contractId));
			}
        	// This is true when some other contract already exists for this decision, section and
        	// supplier.
        	boolean isExixts = QueryServiceHelper.exists("recon_contractbill", qFilters.toArray(new QFilter[0]));
        	// Here the count includes existing contracts; for example, 3 recommended pairs with 3
        	// matched contracts set the status to "S".
        	if(isExixts) {
        		Map<String,List<String>> signSupplier = new HashMap<String,List<String>>();
    			//标段下所有推荐供应商家数
    			int signedSupplierCounts = getSignedSupplier(decision,signSupplier);
    			//获取标段下合同数
    			int i = getExitContracts(decisionId,signSupplier);
    			//如果推荐供应商家数等于标段下合同数，变更状态为全部签约
    			if(i==signedSupplierCounts && !"S".equals(decision.getString("billstatus"))){
    				decision.set("billstatus", "S");		
    			}
    			BizLog.log("该供应商已生成合同，不允许重复生成。");
        	}else {
        		// This branch treats the current supplier as not yet counted, so matched contracts
        		// one short of the total means it is the last pair; 3 recommended with 2 matched
        		// give "S".
        		Map<String,List<String>> signSupplier = new HashMap<String,List<String>>();
    			//查询标段下推荐供应商家数
    			int signedSupplierCounts = getSignedSupplier(decision,signSupplier);
    			//获取标段下合同数
    			int i = getExitContracts(decisionId,signSupplier);
    			//当前供应商为最后一家尚未签约的推荐供应商
    			if(i == signedSupplierCounts-1) {
    				//满足条件则变更状态为全部签约
    				decision.set("billstatus", "S");
    			}
        	}
        	
		}else if("C".equals(billStatus)) {
			
    		// A null map makes getSignedSupplier only count. With exactly one recommended
    		// supplier, the first contract completes signing; otherwise the decision becomes
    		// partly signed.
    		int signedSupplierCounts = getSignedSupplier(decision, null);
    		//判断标段下推荐供应商家数
			if(signedSupplierCounts==1) {
				//变更状态为全部签约
				decision.set("billstatus", "S");
			}else {
				//变更状态为部分签约
				decision.set("billstatus", "R");
			}
		}
        SaveServiceHelper.save(new DynamicObject[] { decision });
    }
	
	/**
	 * 查询定标单下与推荐供应商对应的合同份数
	 * @param decisionId
	 * @param signSupplier
	 * @return
	 */
	protected static int getExitContracts(Object decisionId, Map<String,List<String>> signSupplier) {
    	// Each contract whose section and party b appear in signSupplier adds one, and each
    	// section and party b pair is counted once.
    	int i = 0;
    	Set<String> counted = new HashSet<String>();
    	// Every contract of the decision is loaded, with only its section id and party b.
    	DynamicObject[] contracts = BusinessDataServiceHelper.load("recon_contractbill", "decisionsectionid,partyb", new QFilter[]{new QFilter("decisionbillid", "=", decisionId)});
    	for(int j=0;j<contracts.length;j++) {
    		DynamicObject contract = contracts[j];
    		String partbId = contract.getDynamicObject("partyb").getString("id");
    		String section = contract.getString("decisionsectionid");
    		if(signSupplier.get(section)!=null &&signSupplier.get(section).contains(partbId) && counted.add(section + "_" + partbId)) {
    			i++;
    		}
    	}
    	return i;
    }
	
	/**
	 * 查询标段下推荐供应商数
	 * @param decision
	 * @param signSupplier
	 * @return
	 */
	protected static int getSignedSupplier(DynamicObject decision,Map<String,List<String>> signSupplier) {
    	//遍历定标单标段分录，统计推荐供应商<标段+供应商>
    	int sum = 0;
    	DynamicObjectCollection bidsection = decision.getDynamicObjectCollection("bidsection");
    	for(int i = 0;i<bidsection.size();i++) {
    		DynamicObject section = (DynamicObject) bidsection.get(i);
    		// The section entry's primary key, as a string, is the map key that getExitContracts
    		// matches against a contract's decisionsectionid.
    		String sectionId = section.getPkValue().toString();
    		//获取分录供应商集合
    		DynamicObjectCollection suppliers = section.getDynamicObjectCollection("supplierentry");
    		List<String> ids = new ArrayList<String>();
    		for(int j = 0;j<suppliers.size();j++) {
    			DynamicObject supplier = (DynamicObject) suppliers.get(j);
    			//获取是否推荐
    			boolean isrecommend = supplier.getBoolean("isrecommended");
    			if(isrecommend) {
    				// A section is put into the map only once it has a recommended supplier, while
    				// sum counts recommended suppliers whether or not a map is given.
    				if(signSupplier!= null) {
    					String supplierId = supplier.getDynamicObject("supplier").getString("id");
    					ids.add(supplierId);
    					signSupplier.put(sectionId, ids);
    				}
    				sum++;
    			}
    		}
    	}
    	return sum;
    }
}
