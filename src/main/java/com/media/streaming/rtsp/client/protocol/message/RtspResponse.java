/*
 * Holds one parsed RTSP reply: status code, CSeq, headers and body. Equality rests on the CSeq
 * alone, which lets a queue match a reply to the request that sent it.
 */
package com.media.streaming.rtsp.client.protocol.message;

import com.teldalio.client.core.transport.rtp.HeaderStore;

public class RtspResponse {
	private int mCode;
	private int mCseq;
	private HeaderStore mHeaders;
	private String mBody;


	/** Creates a response that only carries a CSeq, used as a lookup key. */
	public RtspResponse(int Cseq) {this.mCseq = Cseq;}

	public RtspResponse(int Code, int Cseq, HeaderStore headers, String body) {this(Cseq);mCode = Code;mHeaders = headers;mBody = body;}

	public int getCode() {	return mCode;}

	public int getCseq() {	return mCseq;}

	public HeaderStore getHeaders() {	return mHeaders;}

	public String getBody() {return mBody;}

	@Override
	public boolean equals(Object other) {
		// Code, headers and body are ignored, so new RtspResponse(5) equals any stored reply with
		// CSeq 5; List.contains and indexOf in the queue rely on this.
		return other instanceof RtspResponse && this.mCseq == ((RtspResponse)other).mCseq;
	}

	@Override
	public String toString() {
		return "RTSPResponse{" +
				"mCode=" + mCode +
				", mCseq=" + mCseq +
				", mHeaders=" + mHeaders +
				", mBody='" + mBody + '\'' +
				'}';
	}

}
