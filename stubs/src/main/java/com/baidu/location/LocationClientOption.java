/*
 * Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location): whether GPS may
 * be used and how often (scanSpan, ms; below 1000 means once) a started client reports.
 */
package com.baidu.location;

public class LocationClientOption {

    private boolean openGps;
    private String coorType = "gcj02";
    private int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    /** Kept for the record: the stand-in reports positions as the device gives them, unconverted. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }
}
