/*
 * Null-tolerant string comparison and lowercase hex encoding of byte arrays.
 */
package com.dalvolin.gamemaster.engine.util;

/**
 * 字符串转换工具类
 */
public class StringUtils {

    /**
     * Case-sensitive form; two nulls compare equal, and null never equals a non-null string.
     */
    public static boolean isStringEqual(String s1, String s2) {
        return isStringEqual(s1, s2, false);
    }

    /**
     * 判断字符串是否相等
     * @param ss1 需要比较的字符串1
     * @param ss2 需要比较的字符串2
     * */
    public static boolean isStringEqual(String ss1, String ss2, boolean ignoreCase) {
        // Reference equality covers both arguments being null as well as the same instance, before
        // any null check is needed.
        if (ss1 == ss2) {
            return true;
        }
        if (ss1 == null || ss2 == null) {
            return false;
        }
        if (ignoreCase) {
            return ss1.equalsIgnoreCase(ss2);
        } else {
            return ss1.equals(ss2);
        }
    }

    /**
     * 将字节数组转换为小写十六进制字符串，空输入返回空串
     */
    public static String toHexString(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        // Two hex characters per byte, so the builder never has to grow.
        StringBuilder sb = new StringBuilder(data.length << 1);
        for (byte b : data) {
            // Masking with 0xFF makes negative bytes unsigned, so -1 gives "ff"; values below 0x10
            // get a leading zero, so 0x0A gives "0a" instead of "a".
            if ((b & 0xFF) < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b & 0xff));
        }
        return sb.toString();
    }

}
