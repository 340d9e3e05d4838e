/*
 * Parcelable area record with code, isZxs and name, whose identity is the code alone: equals and
 * hashCode ignore isZxs and name.
 */
package com.meldatra.house.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Description 区域
 */
public class Area implements Parcelable {

    private String code;
    private int isZxs;
    private String name;


    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getIsZxs() {
        return isZxs;
    }

    public void setIsZxs(int isZxs) {
        this.isZxs = isZxs;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Area area = (Area) o;

        // Two areas with the same code are equal even if their names differ; a null code here
        // throws NullPointerException, as it does in hashCode.
        return code.equals(area.code);

    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return "Area{" +
                "code='" + code + '\'' +
                ", isZxs=" + isZxs +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order code, isZxs, name must match the reads in Area(Parcel); changing one
        // side alone shifts every later field.
        dest.writeString(this.code);
        dest.writeInt(this.isZxs);
        dest.writeString(this.name);
    }

    public Area() {
    }

    protected Area(Parcel in) {
        this.code = in.readString();
        this.isZxs = in.readInt();
        this.name = in.readString();
    }

    /**
     * Rebuilds Area instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<Area> CREATOR = new Parcelable.Creator<Area>() {
        @Override
        public Area createFromParcel(Parcel source) {
            return new Area(source);
        }

        @Override
        public Area[] newArray(int size) {
            return new Area[size];
        }
    };
}
