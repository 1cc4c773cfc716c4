package com.velvovik.adapters.google.core

import android.os.Parcel
import android.os.Parcelable

/**
 * Names the BridgeAdLoader of one Google request in the request's network extras for CASBridge.
 * Parcelled, it keeps only [loaderId], by which MediationTracker finds the loader again.
 */
internal class LoaderToken(val loaderId: Int, val loader: BridgeAdLoader?) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the id is written. The loader is not parcelled.
        dest.writeInt(loaderId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LoaderToken> {
            // A token read from a parcel has no loader; MediationTracker finds it again by the id.
            override fun createFromParcel(source: Parcel): LoaderToken = LoaderToken(source.readInt(), null)

            override fun newArray(size: Int): Array<LoaderToken?> = arrayOfNulls(size)
        }
    }
}
