/*
 * Holds the bounds of the NFC user data area: pages 0x80 to 0xFF and two-byte addresses 0x0000 to
 * 0xFFFF.
 */
package com.obnolin.electricitymeternfc.utils;

public class DemoConstants {

    // NFC用户数据区起始page
    public final static int MIN_PAGE_NUMBER = 0x80;
    // NFC用户数据区终止page
    public final static int MAX_PAGE_NUMBER = 0xFF;

    // NFC用数据区起始地址
    public final static byte[] MIN_ADDR_NUMBER = new byte[]{0x00, 0x00};
    // NFC用户数据区终止地址，如果用可以假设使用到这个地址的命令，<= 这个地址即可
    public final static byte[] MAX_ADDR_NUMBER = new byte[]{(byte) 0xFF, (byte) 0xFF};

}
