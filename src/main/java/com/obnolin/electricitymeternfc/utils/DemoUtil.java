package com.obnolin.electricitymeternfc.utils;

public class DemoUtil {
    /**
     * byte[] 转化，按needlen分块，每块占needlen字节，最后不足一块的部分补0x0
     *
     * @param byteArrayData byte[] byte数组
     * @param needlen       包含字节数
     * @return 转化后的byte数组
     */
    public static byte[] transformData(byte[] byteArrayData, int needlen) {
        byte fillByte = 0x00;
        // needlen 0 throws ArithmeticException here.
        int blockCount = byteArrayData.length / needlen;
        int remainder = byteArrayData.length % needlen;
        // Each block takes needlen bytes. For example, 300 bytes with needlen 128 gives 2 blocks,
        // remainder 44, and 384 bytes.
        byte[] destData = new byte[(remainder != 0 ? blockCount + 1 : blockCount) * needlen];
        for (int i = 0; i < byteArrayData.length; i++) {
            destData[i] = byteArrayData[i];
        }
        // 只有最后一块不足时才补齐
        if (remainder != 0) {
            for (int i = 0; i < needlen - remainder; i++) {
                destData[byteArrayData.length + i] = fillByte;
            }
        }
        return destData;
    }
}
