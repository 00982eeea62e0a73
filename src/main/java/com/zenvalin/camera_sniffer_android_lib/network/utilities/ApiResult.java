package com.zenvalin.camera_sniffer_android_lib.network.utilities;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiResult extends XmlNode implements Parcelable {
    private String error;
    private final int code;
    private boolean ok = false;

    /**
     * The root must carry a numeric "code" attribute, or Integer.parseInt throws. ok is true when
     * any direct Ok child exists, and error takes the first Error child's text.
     */
    public ApiResult(XmlNode node){
        super(node);

        code = Integer.parseInt(node.getAttribute("code"));

        XmlNode errorNode = node.findChild("Error");
        if(errorNode != null){
            error = errorNode.getValue();
        }

        if(node.findChild("Ok") != null){
            ok = true;
        }
    }

    public XmlNode asNode(){
        return this;
    }

    public final static Parcelable.Creator<ApiResult> CREATOR = new Parcelable.Creator<ApiResult>(){
        @Override
        public ApiResult createFromParcel(Parcel parcel) {
            return new ApiResult(parcel);
        }

        @Override
        public ApiResult[] newArray(int size) {
            return new ApiResult[size];
        }

    };

    /**
     * Reads fields in the order writeToParcel writes them, after the XmlNode part. The two methods
     * must change together.
     */
    public ApiResult(Parcel in) {
        super(in);
        error = in.readString();
        code = in.readInt();
        ok = in.readInt() == 1;
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(error);
        parcel.writeInt(code);
        parcel.writeInt(ok ? 1 : 0);
    }
}
