/*
 * Server entry that Gson fills from the JSON keys in the annotations and that moves between
 * Android components as a Parcelable. Identity rests on originalPosition alone: equals and
 * hashCode ignore every other field. Ping and position are the only mutable state. The parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.syvano.hypervpn.base.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class RemoteServerData(
    private var originalPosition: Int? = null,

    @SerializedName("flag_url_big")
    val flagUrl: String? = "",

    @SerializedName("country")
    val serverName: String,

    @SerializedName("conf")
    val serverData: String,

    @SerializedName("is_free")
    val isFree: Boolean,

    @SerializedName("ip")
    val ip: String,

    @SerializedName("server")
    private val serverCode: String?,

    private var ping: Float = 0f

) : Parcelable {

    /**
     * Kotlin evaluates these named arguments top to bottom, which keeps the reads in write order.
     * A 0 marker means a null position; otherwise the next int is the value. The !! calls throw if
     * a non-null string field arrives as null.
     */
    private constructor(parcel: Parcel) : this(
        originalPosition = if (parcel.readInt() == 0) null else parcel.readInt(),
        flagUrl = parcel.readString(),
        serverName = parcel.readString()!!,
        serverData = parcel.readString()!!,
        isFree = (parcel.readInt() != 0),
        ip = parcel.readString()!!,
        serverCode = parcel.readString(),
        ping = parcel.readFloat(),
    )

    fun getOriginalPosition(): Int? = originalPosition

    fun setOriginalPosition(position: Int?) = run { originalPosition = position }

    /**
     * Sets the position and returns the same instance for chaining, so it also changes this
     * object's equality and hash.
     */
    fun withOriginalPosition(original: Int) = run {
        originalPosition = original
        this
    }

    fun getPing(): Float {
        return ping
    }

    fun setPing(newPing: Float) {
        ping = newPing
    }
    val serverCodeToUse
        get () = serverCode.orEmpty()

    /**
     * Two instances are equal when their positions match, including when both are null, even if
     * their name, IP or config differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteServerData) return false
        if (originalPosition != other.originalPosition) return false
        return true
    }

    override fun hashCode(): Int {
        // A null position hashes to 0, the same as a position of 0; equals still tells them apart,
        // so this costs only a collision.
        return originalPosition ?: 0
    }

    override fun toString(): String {
        return "RemoteServerData(" +
                "originalPosition=$originalPosition, " +
                "flagUrl=$flagUrl, " +
                "serverName='$serverName', " +
                "serverData='${serverData.take(10)}', " +
                "isFree=$isFree, " +
                "ip='$ip', " +
                "serverCode='$serverCodeToUse', " +
                "ping=$ping)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val originalPosition1 = originalPosition
        if (originalPosition1 == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(originalPosition1)
        }
        parcel.writeString(flagUrl)
        parcel.writeString(serverName)
        parcel.writeString(serverData)
        parcel.writeInt(if (isFree) 1 else 0)
        parcel.writeString(ip)
        parcel.writeString(serverCode)
        parcel.writeFloat(ping)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RemoteServerData> =
            object : Parcelable.Creator<RemoteServerData> {
                override fun createFromParcel(parcel: Parcel): RemoteServerData {
                    return RemoteServerData(parcel)
                }

                override fun newArray(i: Int): Array<RemoteServerData?> {
                    return arrayOfNulls(i)
                }
            }
    }

}
