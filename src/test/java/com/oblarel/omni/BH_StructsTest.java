/*
 * Feeds hand-built byte arrays to the BH_Structs parsers and checks the decoded fields, so the
 * tests also document the byte layouts. Multi-byte numbers are little-endian, years take two bytes
 * (0xE0 0x07 is 2016), and several packets carry their data from offset 3. Sport details and
 * totals are filled by appending bytes, and commitParse then reports whether the buffer was
 * accepted.
 */
package com.oblarel.omni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BH_StructsTest {

	/**
	 * Narrows each int to a byte so values above 0x7F can be written as plain literals.
	 */
	private static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = (byte) values[i];
		}
		return out;
	}

	@Test
	public void alarmFlagByteGivesOnOffAndWeekdays() {
		// Flag 0xC1 sets bit 7 (alarm on) and weekday bits 0 and 6, matching the masks in
		// Constants.
		BH_Structs.BH_AlarmItem alarm = new BH_Structs.BH_AlarmItem(bytes(0x80 | 0x01 | 0x40, 7, 30));
		assertTrue(alarm.isActivated);
		assertEquals(7, alarm.alarmhour);
		assertEquals(30, alarm.alarmminute);
		// Each weekday slot keeps its masked bit value rather than 1, so slot 6 holds 0x40.
		assertArrayEquals(new int[] {0x01, 0, 0, 0, 0, 0, 0x40}, alarm.weekStates);
		// 0x04 has bit 7 clear, so the alarm turns off and only slot 2 is set.
		alarm.setAlarm((byte) 0x04, (byte) 6, (byte) 0);
		assertFalse(alarm.isActivated);
		assertArrayEquals(new int[] {0, 0, 0x04, 0, 0, 0, 0}, alarm.weekStates);
	}

	/**
	 * Builds a 56-byte day: 4 date bytes, 24 two-byte hourly records from offset 4, then start
	 * hour, start minute, end hour and end minute at 52..55. Hour h gets low byte hourValue+h and
	 * high byte 1, so with 10 hour 23 reads 0x100 + 33.
	 */
	private static byte[] sportDay(int hourValue) {
		byte[] day = new byte[56];
		day[0] = (byte) 0xE0; day[1] = 0x07; day[2] = 3; day[3] = 9; // 2016-3-9
		for (int h = 0; h < 24; h++) {
			day[4 + 2 * h] = (byte) (hourValue + h);
			day[5 + 2 * h] = 0x01;
		}
		day[52] = 6; day[53] = 15; day[54] = 22; day[55] = 45;
		return day;
	}

	@Test
	public void sportDetailsParseMarkersSizeAndClear() {
		BH_Structs.BH_SportDetails details = new BH_Structs.BH_SportDetails();
		details.appendBytes(sportDay(10));
		assertTrue(details.commitParse());
		assertEquals(2016, details.year);
		assertEquals(3, details.month);
		assertEquals(9, details.day);
		assertEquals(0x100 + 10, details.recordInts[0]);
		assertEquals(0x100 + 33, details.recordInts[23]);
		assertEquals(6, details.starthour);
		assertEquals(15, details.startminute);
		assertEquals(22, details.endhour);
		assertEquals(45, details.endminute);

		details.clear();
		byte[] empty = sportDay(0);
		// A year of 0xFFFF marks the day as empty, so commitParse fails and setRecordsInt must
		// leave record 0 at 0, although its bytes would read 0x100.
		empty[0] = empty[1] = (byte) 0xFF;
		details.appendBytes(empty);
		assertFalse(details.commitParse());
		details.setRecordsInt();
		assertEquals(0, details.recordInts[0]);

		details.clear();
		// A buffer one byte short of 56 must be rejected.
		details.appendBytes(new byte[55]);
		assertFalse(details.commitParse());
	}

	private static BH_Structs.BH_SportTotals totals(int extraBytes) {
		BH_Structs.BH_SportTotals t = new BH_Structs.BH_SportTotals();
		// Twenty bytes: the date, 4-byte steps 0x2710 (10000) and run steps 0x03E8 (1000), then
		// 2-byte calories, distance, walk time and run time.
		for (byte b : bytes(0xE0, 0x07, 12, 31, 0x10, 0x27, 0, 0, 0xE8, 0x03, 0, 0,
				0x2C, 0x01, 0xD0, 0x07, 0x3C, 0, 0x0A, 0)) {
			t.append(b);
		}
		for (int i = 0; i < extraBytes; i++) {
			t.append((byte) 0);
		}
		return t;
	}

	@Test
	public void sportTotalsParseTwentyBytesOnly() {
		BH_Structs.BH_SportTotals t = totals(0);
		assertTrue(t.commitParse());
		assertEquals(2016, t.year);
		assertEquals(12, t.month);
		assertEquals(31, t.day);
		assertEquals(10000, t.totalsteps);
		assertEquals(1000, t.totalrunsteps);
		assertEquals(300, t.totalcalories);
		assertEquals(2000, t.totaldistance);
		assertEquals(60, t.totalwalktimes);
		assertEquals(10, t.totalruntimes);

		// A single byte past twenty makes the parse fail, so the length must be exact.
		assertFalse(totals(1).commitParse());
	}

	@Test
	public void sportBriefFromPacketAndFromTotals() {
		BH_Structs.BH_SportBrief brief = new BH_Structs.BH_SportBrief(bytes(0, 0, 0,
				0x20, 0xA1, 0x2C, 0x01, 0xD0, 0x07, 0x3C, 0, 0xE8, 0x03, 0x0A, 0, 0x07, 0x01, 85, 4));
		assertEquals(0x07A120, brief.todaysteps);
		assertEquals(300, brief.todaycalories);
		assertEquals(2000, brief.todaydistance);
		assertEquals(60, brief.todaywalktimes);
		assertEquals(0x0103E8, brief.todayrunsteps);
		assertEquals(10, brief.todayruntimes);
		assertEquals(85, brief.batvolume);
		assertEquals(4, brief.recordcount);

		BH_Structs.BH_SportTotals t = totals(0);
		t.commitParse();
		BH_Structs.BH_SportBrief fromTotals = new BH_Structs.BH_SportBrief(t);
		assertEquals(10000, fromTotals.todaysteps);
		assertEquals(1000, fromTotals.todayrunsteps);
		assertEquals(2016, fromTotals.year);
		assertEquals(12, fromTotals.month);
		assertEquals(31, fromTotals.day);
		assertEquals(0, fromTotals.batvolume);
	}

	@Test
	public void deviceInfoReversesMacAndTrimsName() {
		byte[] data = new byte[19];
		byte[] mac = bytes(0xFF, 0xEE, 0xDD, 0x0C, 0xBB, 0xAA);
		// The MAC sits reversed at offset 3, so FF EE DD 0C BB AA reads aa:bb:0c:dd:ee:ff, in
		// lower case with the leading zero kept; the zero bytes after the name must be trimmed.
		System.arraycopy(mac, 0, data, 3, 6);
		System.arraycopy("Z2band".getBytes(), 0, data, 9, 6);
		data[18] = 5;
		BH_Structs.BH_DeviceInfo info = new BH_Structs.BH_DeviceInfo(data);
		assertEquals("aa:bb:0c:dd:ee:ff", info.macaddress);
		assertEquals("Z2band", info.deviceName);
		assertEquals(5, info.version);
	}

	@Test
	public void userInfosRoundTripAtOffsetThree() {
		// Eleven bytes from offset 3: weight 65 at 3, a 4-byte steps target 0x2710 at 7..10 and
		// reachgoalday 3 at 13.
		byte[] data = bytes(0, 0, 0, 65, 60, 80, 30, 0x10, 0x27, 0, 0, 1, 2, 3);
		BH_Structs.BH_UserInfos infos = new BH_Structs.BH_UserInfos(data);
		assertEquals(65, infos.weight);
		assertEquals(10000, infos.steps_target);
		assertEquals(3, infos.reachgoalday);
		// getDataBytes must return those eleven bytes without the 3-byte prefix.
		byte[] out = infos.getDataBytes();
		for (int i = 0; i < 11; i++) {
			assertEquals(data[i + 3], out[i]);
		}
	}

	@Test
	public void deviceTimeFormatsTheDate() {
		// 0xE1 0x07 is 2017; month, day, hour, minute and second are zero-padded, and the last
		// byte does not appear in the string.
		BH_Structs.BH_DeviceTime time = new BH_Structs.BH_DeviceTime(bytes(0, 0, 0, 0xE1, 0x07, 2, 5, 8, 4, 9, 3));
		assertEquals("2017-02-05 08:04:09", time.getDateStr());
	}

	@Test
	public void conversions() {
		assertEquals(255, BH_Structs.byteToInt1((byte) 0xFF));
		// Four bytes read low first as a signed int: 0xFFFFFFFE is -2.
		assertEquals(-2, BH_Structs.byteToInt4((byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF));
		// 65537 is 0x10001; its low two bytes come out low first and the bit above them is
		// dropped.
		assertArrayEquals(bytes(0x01, 0x00), BH_Structs.intToByte2(65537));
	}
}
