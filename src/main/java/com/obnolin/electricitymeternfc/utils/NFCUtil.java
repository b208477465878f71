/*
 * Every method is static and stateless; the hex helpers read text two characters per byte,
 * ignoring an odd trailing character.
 */
package com.obnolin.electricitymeternfc.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import java.text.DecimalFormat;

/**
 * 协议数据转换：字节与十六进制文本互转（小端），数值格式化，提示音模式与振动
 */
public class NFCUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转大写十六进制文本
     */
    public static String printHexBinary(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift removes sign extension: byte -1 gives (-1 >> 4) & 0xF = 15
            // and 15, so "FF".
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }

    /**
     * 合并四次读取的数据为十六进制文本
     */
    public static String byteMerger(byte[] b1, byte[] b2, byte[] b3, byte[] b4) {
        return printHexBinary(b1) + printHexBinary(b2) + printHexBinary(b3) + printHexBinary(b4);
    }

    /**
     * 合并七次读取的数据为十六进制文本
     */
    public static String byteMerger1(byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7) {
        return byteMerger(b1, b2, b3, b4) + printHexBinary(b5) + printHexBinary(b6) + printHexBinary(b7);
    }

    /**
     * 十六进制文本转字节数组
     */
    public static byte[] hexToByte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair parses as 0..255 and is cast, so "E8" becomes byte -24.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 小端十六进制文本转无符号十进制文本，如 "E803" -> "1000"
     */
    public static String decodeHexString(String hex) {
        long value = 0;
        // Walks pairs from the last, which is most significant, shifting earlier bytes in below:
        // "E803" gives 0x03, then 0x03 << 8 | 0xE8 = 1000.
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            value = (value << 8) | Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return String.valueOf(value);
    }

    /**
     * 小端两字节十六进制文本转有符号16位整数
     */
    public static int parseHex4(String hex) {
        // The cast restores the sign: "FFFF" decodes to 65535, which becomes -1.
        return (short) Integer.parseInt(decodeHexString(hex));
    }

    /**
     * int转4字节小端数组
     */
    public static byte[] intToBytes4L(int value) {
        // Low byte first: 1000 gives E8 03 00 00, and -1 gives four 0xFF bytes.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * 二进制文本转字节，如 "10000000" -> 0x80
     */
    public static byte decodeBinaryString(String binary) {
        // Eight digits above 127 wrap: 128 casts to -128, which is 0x80; longer strings keep only
        // the low 8 bits.
        return (byte) Integer.parseInt(binary, 2);
    }

    /**
     * bytes[0] 的8个位，下标为位号
     */
    public static byte[] getBooleanArray(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        byte[] array = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Shifting then masking keeps each bit's value even for negative bytes: 0x05 yields 1,
            // 0, 1, 0, 0, 0, 0, 0.
            array[i] = (byte) ((bytes[0] >> i) & 1);
        }
        return array;
    }

    /**
     * value * multiple 四舍五入取整，如金额转分
     */
    public static int formatDoubleTOInt(double value, double multiple) {
        // Math.round absorbs floating error: 3.456 * 100 is 345.5999..., which rounds to 346.
        return (int) Math.round(value * multiple);
    }

    public static String format0(double value) {
        // DecimalFormat uses HALF_EVEN rounding and the default locale's decimal separator, with
        // no grouping.
        return new DecimalFormat("0").format(value);
    }

    public static String format1(double value) {
        return new DecimalFormat("0.0").format(value);
    }

    public static String format2(double value) {
        return new DecimalFormat("0.00").format(value);
    }

    public static String format3(double value) {
        return new DecimalFormat("0.000").format(value);
    }

    /**
     * 系统铃声模式，0 为静音
     */
    public static int getSystemVois(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode();
    }

    public static void setVibrator(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 200 ms; the app needs the VIBRATE permission.
        vibrator.vibrate(200);
    }
}
