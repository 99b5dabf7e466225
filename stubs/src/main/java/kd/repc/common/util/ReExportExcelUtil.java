// Stand-in for the base module kd.repc.common's ReExportExcelUtil, with only the members that this project calls.
package kd.repc.common.util;

public class ReExportExcelUtil {

    /** The formula wrapped so that a cell shows nothing instead of an error such as #DIV/0!. */
    public static String proofingErrorFormula(String formula) {
        return "IFERROR(" + formula + ",\"\")";
    }
}
