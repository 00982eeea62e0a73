package com.dalvarix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welrozo.android.framework.cache.TreeNode;

/**
 * <p>ResponseStatus class.</p>
 *
 */
public class ResponseStatus extends TreeNode implements Parcelable {
	private String error;
	private final int code;
	private boolean ok = false;
	
	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order of error, code and ok must match the read order in the Parcel
		// constructor.
		super.writeToParcel(parcel, flags);
		parcel.writeString(error);
		parcel.writeInt(code);
		parcel.writeInt(ok ? 1 : 0);
	}
	
	/**
	 * <p>Constructor for ResponseStatus.</p>
	 *
	 * @param in a {@link android.os.Parcel} object.
	 */
	public ResponseStatus(final Parcel in) {
		super(in);
		error = in.readString();
		code = in.readInt();
		// ok travels through the parcel as 1 or 0.
		ok = in.readInt() == 1 ? true : false;
	}
	
	/**
	 * <p>asElement.</p>
	 *
	 * @return a {@link com.welrozo.android.framework.cache.TreeNode} object.
	 */
	public TreeNode asElement() {
		return this;
	}
	
	/**
	 * <p>Constructor for ResponseStatus.</p>
	 *
	 * @param response a {@link com.welrozo.android.framework.cache.TreeNode} object.
	 */
	public ResponseStatus(final TreeNode response) {
		super(response);
		// The code attribute must be an integer. Otherwise Integer.parseInt throws
		// NumberFormatException.
		this.code = Integer.parseInt(response.getAttribute("code"));
		TreeNode error = response.findChild("Error");
		
		// With no Error child, error stays null and hasError() is false.
		if (error != null) {
			this.error = error.getValue();
		}
		// ok depends only on whether an Ok child exists, not on its value.
		if (response.findChild("Ok") != null) {
			ok = true;
		}
	}
	
	/**
	 * <p>Getter for the field <code>code</code>.</p>
	 *
	 * @return a int.
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * <p>Getter for the field <code>error</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getError() {
		return error;
	}
	
	/**
	 * <p>hasError.</p>
	 *
	 * @return a boolean.
	 */
	public boolean hasError() {
		return error != null;
	}
	
	/**
	 * <p>isOk.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isOk() {
		return ok;
	}
	
	/** Constant <code>CREATOR</code> */
	public static final Parcelable.Creator<ResponseStatus> CREATOR = new Parcelable.Creator<ResponseStatus>() {
		public ResponseStatus createFromParcel(final Parcel in) {
			return new ResponseStatus(in);
		}
		
		public ResponseStatus[] newArray(final int size) {
			return new ResponseStatus[size];
		}
		
	};
}
