/*
 * Plain data holder for one meter's details: its id, type and name, its instant readings, its
 * cumulative totals and the n24, n7, n15 and n30 values, each with a getter and setter that store
 * or return the field unchanged. Implementing Serializable lets an instance go through Java object
 * serialization, for example as an Intent or Bundle extra; every field is a String or an int, so
 * the whole object can be serialized. Nothing here validates or converts values, so readers must
 * parse the numeric strings themselves and handle null for any field never set.
 */
package com.obnolin.electricitymeternfc.bean;

import java.io.Serializable;

/**
 * 设备详情数据
 */
public class MeterDataInfo implements Serializable {

    private String deviceId;   //设备Id
    /**
     * A primitive int, so it reads 0 until setDeviceType is called, while every String field reads
     * null until set.
     */
    private int deviceType;   //设备类型

    /**
     * Readings are kept as text exactly as supplied; no unit or number format is enforced here.
     */
    private String vol;   //电压
    private String cur;    //电流
    private String nw;    //有功功率
    private String mw;    //无功功率
    private String ra;
    private String y;

    /**
     * The totals are strings too, so any arithmetic needs parsing first, for example
     * Double.parseDouble on ale before adding it to another amount.
     */
    private String ale;      //总电量    kwh
    private String alm;      //总金额    元
    private String alt;      //总用电时间    h

    /**
     * These values are also plain text; no setter checks their content or range.
     */
    private String n24;
    private String n7;
    private String n15;
    private String n30;
    private String deviceName;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getVol() {
        return vol;
    }

    public void setVol(String vol) {
        this.vol = vol;
    }

    public String getCur() {
        return cur;
    }

    public void setCur(String cur) {
        this.cur = cur;
    }

    public String getNw() {
        return nw;
    }

    public void setNw(String nw) {
        this.nw = nw;
    }

    public String getMw() {
        return mw;
    }

    public void setMw(String mw) {
        this.mw = mw;
    }

    public String getRa() {
        return ra;
    }

    public void setRa(String ra) {
        this.ra = ra;
    }

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }

    public String getAle() {
        return ale;
    }

    public void setAle(String ale) {
        this.ale = ale;
    }

    public String getAlm() {
        return alm;
    }

    public void setAlm(String alm) {
        this.alm = alm;
    }

    public String getAlt() {
        return alt;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public String getN24() {
        return n24;
    }

    public void setN24(String n24) {
        this.n24 = n24;
    }

    public String getN7() {
        return n7;
    }

    public void setN7(String n7) {
        this.n7 = n7;
    }

    public String getN15() {
        return n15;
    }

    public void setN15(String n15) {
        this.n15 = n15;
    }

    public String getN30() {
        return n30;
    }

    public void setN30(String n30) {
        this.n30 = n30;
    }

}
