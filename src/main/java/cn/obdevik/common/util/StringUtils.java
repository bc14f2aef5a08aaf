package cn.obdevik.common.util;

/**
 * <p>
 * 字符串工具.
 * </p>
 *
 */
public class StringUtils {

    /**
     * 字符串为null或空时返回true
     *
     * @param str 字符串
     * @return 是否为空
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
