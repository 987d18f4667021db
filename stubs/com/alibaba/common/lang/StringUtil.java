// Stand-in for the maker's own string library, which is not served: only the members MsgManager
// calls, each handing on to commons-lang's StringUtils.
package com.alibaba.common.lang;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    public static String[] split(String str, String separatorChars) {
        return StringUtils.split(str, separatorChars);
    }

    public static String trim(String str) {
        return StringUtils.trim(str);
    }

    public static String substringAfterLast(String str, String separator) {
        return StringUtils.substringAfterLast(str, separator);
    }

    public static String substringBefore(String str, String separator) {
        return StringUtils.substringBefore(str, separator);
    }
}
