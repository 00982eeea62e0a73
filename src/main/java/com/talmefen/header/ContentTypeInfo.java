/*
 * Value object pairing a MimeType with the parameters of a Content-Type header, with equality and
 * hashing over both fields.
 */
package com.talmefen.header;

import java.util.HashMap;
import java.util.Map;

public class ContentTypeInfo {
	private final MimeType _mimeType;
	private final Map<String, String> _parameters;
	
	public ContentTypeInfo(MimeType mimeType) {
		this(mimeType, new HashMap<String, String>());
	}

	public ContentTypeInfo(MimeType mimeType, Map<String, String> parameters) {
		this._mimeType = mimeType;
		// The map is stored as given, not copied, so later changes by the caller show through
		// getParameter and equals.
		this._parameters = parameters;
	}

	private Map<String, String> getParameters() {
		return _parameters;
	}

	public MimeType getMimeType() {
		return _mimeType;
	}

	public String getParameter(String key) {
		// Returns null both for a missing key and for a key mapped to null.
		return getParameters().containsKey(key) == true
				? getParameters().get(key)
				: null;
	}

	@Override
	public boolean equals(Object object) {
		if(this == object) {
			return true;
		}
		if(object == null) {
			return false;
		}
		if(getClass() != object.getClass()) {
			return false;
		}
		ContentTypeInfo other = (ContentTypeInfo) object;
		// Identity comparison is enough because MimeType is an enum.
		if(_mimeType != other._mimeType) {
			return false;
		}
		if (_parameters == null) {
			if (other._parameters != null) {
				return false;
			}
		} 
		else if (!_parameters.equals(other._parameters)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// With prime 31 the result is 31*(31 + mime hash) + parameters hash, using 0 for a null
		// field, so equal objects hash alike.
		int hashCode = prime + (_mimeType == null ? 0 : _mimeType.hashCode());
		hashCode = prime * hashCode + (_parameters == null ? 0 : _parameters.hashCode());
		return hashCode;
	}
	
	@Override
	public String toString() {
		return "ContentTypeInfo ["
				+ "_parameters=" + _parameters 
				+ ", _mimeType=" + _mimeType 
				+ "]";
	}
}
