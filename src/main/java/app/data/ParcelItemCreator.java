package app.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelItemCreator implements Parcelable.Creator {

   @Override
   public final Object createFromParcel(Parcel parcel) {
      NoticeData item = new NoticeData();
      item.number = parcel.readInt();
      item.firstText = parcel.readString();
      item.secondText = parcel.readString();
      item.thirdText = parcel.readString();
      item.fourthText = parcel.readString();
      item.fifthText = parcel.readString();
      item.sixthText = parcel.readString();
      item.seventhText = parcel.readString();
      return item;
   }

   @Override
   public final Object[] newArray(int size) {
      // Typed as NoticeData[] so callers can cast the result to that array type.
      return new NoticeData[size];
   }
}
