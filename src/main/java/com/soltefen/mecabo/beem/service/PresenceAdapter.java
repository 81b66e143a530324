/*
 * Carries a presence type code and a recipient JID across AIDL as a Parcelable.
 * PresenceType.getPresenceTypeFrom turns the code back into a Smack type.
 */
package com.soltefen.mecabo.beem.service;

import android.os.Parcel;
import android.os.Parcelable;

/** A presence to send: its type (a PresenceType code) and the JID it goes to. */
public class PresenceAdapter implements Parcelable {
	private final int mType;
	private final String mTo;

	public static final Parcelable.Creator<PresenceAdapter> CREATOR = new Parcelable.Creator<PresenceAdapter>() {
		@Override
		public PresenceAdapter createFromParcel(Parcel source) {
			// Reads in the order writeToParcel writes, int then string; changing one order without
			// the other would swap the fields' contents.
			return new PresenceAdapter(source.readInt(), source.readString());
		}

		@Override
		public PresenceAdapter[] newArray(int size) {
			return new PresenceAdapter[size];
		}
	};

	public PresenceAdapter(int type, String to) {
		mType = type;
		mTo = to;
	}

	public int getType() {
		return mType;
	}

	public String getTo() {
		return mTo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mType);
		dest.writeString(mTo);
	}
}
