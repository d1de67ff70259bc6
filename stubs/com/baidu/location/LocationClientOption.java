/*
 * Plain stand-in for Baidu location (not served): how fixes are taken.
 */
package com.baidu.location;

public class LocationClientOption {

    /**
     * Only two modes here; Baidu's enum also has Device_Sensors.
     */
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving
    }

    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    private String coorType = "gcj02";
    private int scanSpan;
    private boolean needAddress;

    public void setLocationMode(LocationMode mode) {
        locationMode = mode;
    }

    public void setCoorType(String type) {
        coorType = type;
    }

    public void setScanSpan(int span) {
        scanSpan = span;
    }

    public void setIsNeedAddress(boolean need) {
        needAddress = need;
    }
}
