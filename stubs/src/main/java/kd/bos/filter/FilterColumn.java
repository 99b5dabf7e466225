// Stand-in for the host platform's FilterColumn (a column of a list's filter panel), with only the members that this project calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {

    private final List<Object> defaultValues = new ArrayList<>();

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
