/*
 * Holds one kind of expense with its calculation type, the inputs it requires and an optional
 * rate, and writes itself to an Android Parcel and rebuilds itself from one so it can pass between
 * components.
 */
package ch.garrenia.zeiterfassung.data.expenses

import android.os.Parcel
import android.os.Parcelable

data class ExpenseType(
    val id: Long,
    val name: String,
    val calculationType: CalculationType,
    val requiresReceipt: Boolean,
    val requiresHours: Boolean,
    val requiresAmount: Boolean,
    val rate: Double?
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the format: createFromParcel must read the fields back in exactly
     * this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(calculationType.name)
        parcel.writeInt(if (requiresReceipt) 1 else 0)
        parcel.writeInt(if (requiresHours) 1 else 0)
        parcel.writeInt(if (requiresAmount) 1 else 0)
        // A 0/1 flag comes before the rate so null survives the round trip; for example, rate 12.5
        // writes 1 and then 12.5.
        if (rate == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(rate)
        }
    }

    @Suppress("unused")
    companion object CREATOR : Parcelable.Creator<ExpenseType> {
        /**
         * Reads the fields in writeToParcel's order and restores the enum by name through valueOf,
         * which throws if no constant matches.
         */
        override fun createFromParcel(parcel: Parcel): ExpenseType {
            return ExpenseType(
                id = parcel.readLong(),
                name = parcel.readString()!!,
                calculationType = CalculationType.valueOf(parcel.readString()!!),
                requiresReceipt = parcel.readInt() != 0,
                requiresHours = parcel.readInt() != 0,
                requiresAmount = parcel.readInt() != 0,
                rate = if (parcel.readInt() == 0) null else parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<ExpenseType?> {
            return arrayOfNulls(size)
        }
    }
}
