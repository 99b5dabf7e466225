// Stand-in for the host platform's BeforePackageDataListener (sees a list page before it is shown), with only the members that this project calls.
package kd.bos.entity.list.events;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;

public interface BeforePackageDataListener {

    void beforePackageData(BeforePackageDataEvent e);
}
