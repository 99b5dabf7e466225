// Stand-in for the host platform's InitImportDataEventArgs, with only the members that this project calls (none).
package kd.bos.entity.datamodel.events;

public class InitImportDataEventArgs {
}
