/*
 * Holds one alarm event as a value with no setters: its source type, sequence number and start
 * time in epoch milliseconds. It can serve as a map key or set element because equals and hashCode
 * cover all three fields and accept nulls.
 */
package com.dalvarix.android.model;

import com.dalvarix.android.model.list.AlarmEventType;
import com.welrozo.android.framework.cache.LogUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmEventData implements Serializable
{
	private AlarmEventType source;
	private Integer sequence;
	private Long startTime;

	public AlarmEventData(final AlarmEventType source, final Integer sequence, final Long startTime)
	{
		super();
		this.source = source;
		this.sequence = sequence;
		this.startTime = startTime;
	}

	public AlarmEventType getSource()
	{
		return source;
	}

	/**
	 * Returns "" when startTime is null. It also returns "" when formatting throws, after logging
	 * the cause. SimpleDateFormat is not thread-safe, so a format shared across threads needs
	 * outside locking.
	 */
	public String formatStartTime(SimpleDateFormat format) {
		String startDate = "";
		try
		{
			startDate = (startTime == null) ? "" : format.format(new Date((long) startTime));
		}
		catch (Exception e)
		{
			LogUtils.errorWithCause("Failed to get interval start timestamp", e);
		}
		return startDate;
	}
	public Integer getSequence()
	{
		return sequence;
	}

	public Long getStartTime()
	{
		return startTime;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// This is the usual 31-multiplier hash. A null field contributes 0, which matches equals,
		// where two nulls compare equal.
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		result = prime * result + ((sequence == null) ? 0 : sequence.hashCode());
		result = prime * result + ((startTime == null) ? 0 : startTime.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// The getClass comparison means an instance of a subclass never equals an AlarmEventData,
		// even when all three fields match.
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		final AlarmEventData other = (AlarmEventData) obj;
		return (source == null ? other.source == null : source.equals(other.source))
				&& (sequence == null ? other.sequence == null : sequence.equals(other.sequence))
				&& (startTime == null ? other.startTime == null : startTime.equals(other.startTime));
	}
}
