/*
 * Holds the details of one simple signature and converts them to and from slash-separated text of
 * the form SIMPLE_SIGN/employeeId/employeeName/channel/number/code. parse reads that text into an
 * instance, and toString writes it back. The channel is written through its own toString, which
 * gives the same name that getByChannelName looks up.
 */
package com.melrinia.ibank.print.document.data;

public class InfSimpleSignInfo {

	/**
	 * Prefix shared by parse and toString; parse rejects any text that does not start with it.
	 */
	private static final String HEADER = "SIMPLE_SIGN/";

	private final long employeeId;
	private final String employeeName;
	private final InfSimpleSignChannel channel;
	private final String number;
	private final String code;


	public InfSimpleSignInfo (long employeeId, String employeeName, InfSimpleSignChannel channel,
									String number, String code) {
		this.employeeId = employeeId;
		this.employeeName = employeeName;
		this.channel = channel;
		this.number = number;
		this.code = code;
	}

	public enum InfSimpleSignChannel {
		SMS("SMS");

		private final String channel;

		InfSimpleSignChannel(String channel) {
			this.channel = channel;
		}

		/**
		 * Compares the name exactly and case-sensitively with each constant's name; any other
		 * value, including null, ends in IllegalArgumentException.
		 */
		public static InfSimpleSignChannel getByChannelName(String channelName) {
			for (InfSimpleSignChannel channel : values()) {
				if (channel.channel.equals(channelName)) {
					return channel;
				}
			}
			throw new IllegalArgumentException("Канал доставки простой подписи с наименованием \"" +
					channelName + "\" не найден");
		}

		@Override
		public final String toString() {
			return channel;
		}
	}

	/**
	 * Needs the header and exactly six slash-separated parts: SIMPLE_SIGN/7/Name/SMS/123/456 gives
	 * id 7, channel SMS, number 123, code 456. A slash inside a field, or an empty trailing code
	 * (which split drops), changes the count and falls through to the RuntimeException; a
	 * non-numeric id fails in Long.parseLong.
	 */
	public static InfSimpleSignInfo parse(String signText) {
		if (signText.startsWith(HEADER)) {
			String[] split = signText.split("/");
			if (split.length == 6) {
				return new InfSimpleSignInfo(
						Long.parseLong(split[1]),
						split[2],
						InfSimpleSignChannel.getByChannelName(split[3]),
						split[4],
						split[5]
				);
			}
		}

		throw new RuntimeException("Некорректный формат простой подписи");
	}

	public String getCode() {
		return code;
	}

	public long getEmployeeId() {
		return employeeId;
	}

	public String getNumber() {
		return number;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public InfSimpleSignChannel getChannel() {
		return channel;
	}

	@Override
	public String toString() {
		// Inverse of parse; the text parses back only when no field contains a slash and the code
		// is not empty.
		return HEADER + employeeId + "/" + employeeName + "/" + channel + "/" + number + "/" + code;
	}
}
