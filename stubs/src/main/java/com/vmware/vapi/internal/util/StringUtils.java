// Stands in for StringUtils of VMware's vSphere Automation SDK runtime (vapi.internal.util): the
// string helpers this project calls. Not VMware code.
package com.vmware.vapi.internal.util;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The elements' string forms separated by the separator; "null" for a null element, null for a
     * null array.
     */
    public static String join(Object[] elements, String separator) {
        if (elements == null) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            if (i > 0) {
                joined.append(separator);
            }
            joined.append(elements[i]);
        }
        return joined.toString();
    }

    /**
     * The index of the ordinal-th occurrence (1 for the first) of searchStr in str, or -1 when there
     * are fewer occurrences or either string is null. For example ("a.b.c.d", ".", 3) gives 5.
     */
    public static int ordinalIndexOf(String str, String searchStr, int ordinal) {
        if (str == null || searchStr == null || ordinal <= 0) {
            return -1;
        }
        int index = -1;
        for (int found = 0; found < ordinal; found++) {
            index = str.indexOf(searchStr, index + 1);
            if (index < 0) {
                return -1;
            }
        }
        return index;
    }
}
