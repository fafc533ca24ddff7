package app.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notice handed to the notice dialog and to MainActivity through the "notice_data" extra:
 * a push notification (title, message, url) or a link to open (noticeType "6" with url).
 * status is "2" while the notification is pending and "1" once the dialog is opened.
 */
public class NoticeData implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ParcelItemCreator();

    public int noticeId;
    /** "5" is a station notice, with its station code in stationCode. */
    public String noticeType;
    public String url;
    public String title;
    public String message;
    public String status;
    public String stationCode;
    public String seventhText;

    // The names some callers use for url, status and message.
    public String getNoticeUrl() {
        return url;
    }

    public void setNoticeUrl(String value) {
        url = value;
    }

    public String getReadStatus() {
        return status;
    }

    public void setReadStatus(String value) {
        status = value;
    }

    public String getBody() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Same order as ParcelItemCreator.createFromParcel reads them.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(noticeId);
        dest.writeString(noticeType);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(status);
        dest.writeString(stationCode);
        dest.writeString(seventhText);
    }
}
