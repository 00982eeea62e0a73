package com.zenvalin.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvalin.camera_sniffer_android_lib.CameraType;

/**
 * A camera device found by the sniffers. The sniffers fill brand, model, host, mac and port; the
 * model lookup then replaces brand and model with the display ones and sets the type.
 */
public class DeviceInfo implements Parcelable {

    public String brand;
    public String model;
    public String host;
    public String macAddress;
    public String port;
    public CameraType type;

    public DeviceInfo(String brand, String model, String host, String macAddress, String port) {
        this.brand = brand;
        this.model = model;
        this.host = host;
        this.macAddress = macAddress;
        this.port = port;
    }

    protected DeviceInfo(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        String typeName = in.readString();
        this.type = typeName == null ? null : CameraType.valueOf(typeName);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(brand);
        dest.writeString(model);
        dest.writeString(host);
        dest.writeString(macAddress);
        dest.writeString(port);
        dest.writeString(type == null ? null : type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
