/*
 * Mutable holder for a meter entry's name and type strings, both null until set, read by
 * DeviceListAdapter for each grid item.
 */
package com.obnolin.electricitymeternfc.bean;

/**
 * 首页设备型号
 */
public class MeterInfo {

    private String meterName;
    private String meterType;

    public String getMeterName() {
        return meterName;
    }

    public void setMeterName(String meterName) {
        this.meterName = meterName;
    }

    public String getMeterType() {
        return meterType;
    }

    public void setMeterType(String meterType) {
        this.meterType = meterType;
    }
}
