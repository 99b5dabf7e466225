/*
 * Declares an operation plugin with an empty body, so only the default hooks of
 * AbstractOperationServicePlugIn apply.
 */
package kd.repc.npbm.opplugin.bill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class BidProjectCancel4REMOperation extends AbstractOperationServicePlugIn {

}
