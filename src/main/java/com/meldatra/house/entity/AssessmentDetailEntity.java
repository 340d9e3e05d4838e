/*
 * Plain holder for one assessment result: building and location details, size, three prices, a
 * warning text, a status code and a failure reason. It has no logic beyond getters and setters.
 * Its fields are package-private and declared between their accessors.
 */
package com.meldatra.house.entity;

public class AssessmentDetailEntity {
    String buildingNumber;
    /**
     * buildingFloor is held as a String while buildingAllFloor is an int.
     */
    String buildingFloor;
    String finishTime;
    String locationInfo;
    /**
     * The int fields default to 0 when never set, so a real 0 cannot be told apart from an absent
     * value.
     */
    int houseSize;
    int buildingAllFloor;

    public String getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(String locationInfo) {
        this.locationInfo = locationInfo;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String buildingNumber) {
        this.buildingNumber = buildingNumber;
    }

    public int getHouseSize() {
        return houseSize;
    }

    public void setHouseSize(int houseSize) {
        this.houseSize = houseSize;
    }

    public int getBuildingAllFloor() {
        return buildingAllFloor;
    }

    public void setBuildingAllFloor(int buildingAllFloor) {
        this.buildingAllFloor = buildingAllFloor;
    }

    public String getBuildingFloor() {
        return buildingFloor;
    }

    public void setBuildingFloor(String buildingFloor) {
        this.buildingFloor = buildingFloor;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public Long getPerPrice() {
        return perPrice;
    }

    public void setPerPrice(Long perPrice) {
        this.perPrice = perPrice;
    }

    public Long getAllPrice() {
        return allPrice;
    }

    public void setAllPrice(Long allPrice) {
        this.allPrice = allPrice;
    }

    public Long getReferPrice() {
        return referPrice;
    }

    public void setReferPrice(Long referPrice) {
        this.referPrice = referPrice;
    }

    /**
     * Prices are boxed Long and stay null when unset, so unboxing the result of getPerPrice,
     * getAllPrice or getReferPrice into a long throws NullPointerException in that case.
     */
    Long perPrice;
    Long allPrice;
    Long referPrice;

    public String getWarnTxt() {
        return warnTxt;
    }

    public void setWarnTxt(String warnTxt) {
        this.warnTxt = warnTxt;
    }

    public int getXzStatus() {
        return xzStatus;
    }

    public void setXzStatus(int xzStatus) {
        this.xzStatus = xzStatus;
    }

    String warnTxt;
    int xzStatus;

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    String failReason;
}
