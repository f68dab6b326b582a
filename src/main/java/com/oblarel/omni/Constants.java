package com.oblarel.omni;

public class Constants {
	// Alarm flag byte: bit 7 switches the alarm on, bits 0..6 are the weekdays.
	public static final int MASK_ALARM_ACTIVATED = 0x80;
	public static final int MASK_WEEK0 = 0x01;
	public static final int MASK_WEEK1 = 0x02;
	public static final int MASK_WEEK2 = 0x04;
	public static final int MASK_WEEK3 = 0x08;
	public static final int MASK_WEEK4 = 0x10;
	public static final int MASK_WEEK5 = 0x20;
	public static final int MASK_WEEK6 = 0x40;
}
