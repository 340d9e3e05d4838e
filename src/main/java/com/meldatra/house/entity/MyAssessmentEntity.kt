/*
 * Holds one valuation record and makes it Parcelable, so it can travel inside Intents and Bundles.
 * writeToParcel writes the thirteen fields in declaration order. The Parcel constructor reads them
 * back in the same order with matching types. The CREATOR companion sends Android's unparceling
 * through that constructor. A Parcel carries no field names, so the two sequences must stay
 * aligned. If a field is added, removed or moved on one side only, every field after it is
 * misread.
 */
package com.meldatra.house.entity

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import com.hack.Hack

//我的估值信息
data class MyAssessmentEntity(var xzId:Long,
                              //创建时间
                              var createTime:String?,
                              //地址
                              var locationInfo:String?,
                              //楼栋名称
                              var buildingNumber:String?,
                              //面积
                              var houseSize:Int,
                              //总楼层
                              var buildingAllFloor:Int,
                              //该楼层层级
                              var buildingFloor:String?,
                              //估值完成时间
                              var finishTime:String?,
                              //单价
                              var perPrice:Long,
                              //总价
                              var allPrice:Long,
                              var referPrice:Long,
                              var warnTxt:String?,
                              //失败原因
                              var failReason:String?):Parcelable{
    init {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                println(Hack::class.java)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * The read order matches the write order: one Long, three Strings, two Ints, two Strings,
     * three Longs, two Strings. readString can return null, and the nullable String properties
     * accept that.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString())

    /**
     * flags is not used, because every field is a primitive or a String with no nested Parcelable.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(xzId)
        parcel.writeString(createTime)
        parcel.writeString(locationInfo)
        parcel.writeString(buildingNumber)
        parcel.writeInt(houseSize)
        parcel.writeInt(buildingAllFloor)
        parcel.writeString(buildingFloor)
        parcel.writeString(finishTime)
        parcel.writeLong(perPrice)
        parcel.writeLong(allPrice)
        parcel.writeLong(referPrice)
        parcel.writeString(warnTxt)
        parcel.writeString(failReason)
    }

    /**
     * Zero means no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion must be named CREATOR so it compiles to the static CREATOR field that Android
     * looks up when it recreates the object.
     */
    companion object CREATOR : Parcelable.Creator<MyAssessmentEntity> {
        override fun createFromParcel(parcel: Parcel): MyAssessmentEntity {
            return MyAssessmentEntity(parcel)
        }

        override fun newArray(size: Int): Array<MyAssessmentEntity?> {
            // Returns an array of nulls; the caller fills the slots.
            return arrayOfNulls(size)
        }
    }

}
