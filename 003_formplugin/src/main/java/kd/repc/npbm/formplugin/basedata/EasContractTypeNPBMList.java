/*
 * Hides the iscontainnow control once the standard tree-list setup in super.initialize has run.
 */
package kd.repc.npbm.formplugin.basedata;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class EasContractTypeNPBMList extends StandardTreeListPlugin {
	@Override
	public void initialize() {
		super.initialize();
		this.getView().setVisible(false, new String[]{"iscontainnow"});
	}
}
