/*
 * Rebuilds NoticeData objects from an Android Parcel for Parcelable unmarshalling, and sizes
 * NoticeData arrays.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelItemCreator implements Parcelable.Creator {

   @Override
   public final Object createFromParcel(Parcel parcel) {
      // Parcel values come back in write order, so this int-then-seven-strings sequence must match
      // the writer's.
      NoticeData item = new NoticeData();
      item.noticeId = parcel.readInt();
      item.noticeType = parcel.readString();
      item.url = parcel.readString();
      item.title = parcel.readString();
      item.message = parcel.readString();
      item.status = parcel.readString();
      item.stationCode = parcel.readString();
      item.seventhText = parcel.readString();
      return item;
   }

   @Override
   public final Object[] newArray(int size) {
      return new NoticeData[size];
   }
}
