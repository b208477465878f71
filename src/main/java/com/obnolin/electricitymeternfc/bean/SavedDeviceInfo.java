/*
 * Groups a device's type, name and free-text details with an optional MeterDataInfo snapshot; its
 * accessors only store and return fields, and unlike MeterDataInfo it does not implement
 * Serializable.
 */
package com.obnolin.electricitymeternfc.bean;

public class SavedDeviceInfo {

    private int type;
    /**
     * Held by reference: the setter keeps the same object, so later changes made through either
     * holder are seen by both.
     */
    private MeterDataInfo dataInfo;
    private String deviceName;
    private String deviceDetails;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public MeterDataInfo getDataInfo() {
        return dataInfo;
    }

    public void setDataInfo(MeterDataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceDetails() {
        return deviceDetails;
    }

    public void setDeviceDetails(String deviceDetails) {
        this.deviceDetails = deviceDetails;
    }
}
