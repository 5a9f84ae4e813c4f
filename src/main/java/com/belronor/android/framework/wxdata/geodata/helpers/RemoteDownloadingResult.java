/*
 * Carries the outcome of a remote download across the Binder in IWatchWarningBoxUtilService. It is
 * an immutable triple of result id, error and extra data, which writeToParcel flattens and the
 * private Parcel constructor reads back in the same order.
 */
package com.belronor.android.framework.wxdata.geodata.helpers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer of a download done by a remote service: a result id (0 = OK), the error of a failed
 * download, and additional data (for the watch/warning service: the path of the file that holds
 * the marshalled data).
 */
public class RemoteDownloadingResult implements Parcelable {

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    private final int resultId;
    /**
     * Sent with writeSerializable, so the Throwable, its cause and its stack trace must all be
     * serializable to cross the process boundary. It may be null.
     */
    private final Throwable error;
    private final String additionalData;

    public RemoteDownloadingResult(int resultId, Throwable error, String additionalData) {
        this.resultId = resultId;
        this.error = error;
        this.additionalData = additionalData;
    }

    public int getResultId() {
        return resultId;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * The name is used as it stands. For the watch/warning service this holds the path of the file
     * with the marshalled boxes.
     */
    public String getaAdditionalData() {
        return additionalData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(resultId);
        out.writeSerializable(error);
        out.writeString(additionalData);
    }

    /**
     * The Parcel machinery looks up this field by name, and the proxy in
     * IWatchWarningBoxUtilService calls it directly to rebuild results.
     */
    public static final Parcelable.Creator<RemoteDownloadingResult> CREATOR = new Parcelable.Creator<RemoteDownloadingResult>() {
        @Override
        public RemoteDownloadingResult createFromParcel(Parcel in) {
            return new RemoteDownloadingResult(in);
        }

        @Override
        public RemoteDownloadingResult[] newArray(int size) {
            return new RemoteDownloadingResult[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel wrote them: the result id, then the error,
     * then the extra data.
     */
    private RemoteDownloadingResult(Parcel in) {
        resultId = in.readInt();
        error = (Throwable) in.readSerializable();
        additionalData = in.readString();
    }
}
