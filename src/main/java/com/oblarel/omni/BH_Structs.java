/*
 * Defines the data types exchanged with a wristband, plus little-endian helpers that decode and
 * encode their fields. Most parsers read a raw byte array by fixed index, often starting at index
 * 3. BH_SportDetails and BH_SportTotals instead queue bytes one at a time through append, and turn
 * them into fields only when commitParse sees the exact expected length. BH_UserInfos also writes
 * its device fields back into a payload with getDataBytes. BH_SportBrief can be built either from
 * a summary packet or from a parsed BH_SportTotals.
 */
package com.oblarel.omni;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BH_Structs {
	
	public static class BH_Upgrade {
//	  Upgradetable[m]:{Build,Version,UpdateDate,UpdateMandatory,DeviceType,DeviceSubType,UpdateContent,FileName,FileSize,FileURL}
		public List<BH_UpgradeItem> UpgradeTable ;
	}
	
	public static class BH_UpgradeItem {		
		public String Build;
		public String Version;
		public String UpdateDate;
		public boolean UpdateMandatory;
		public String DeviceType;
		public String DeviceSubType;
		public String UpdateContent;
		public String FileName;
		public String FileSize;
		public String FileURL;
	}

	/**
	 * One alarm slot: a flag byte plus hour and minute, where parseWeek splits the flag byte into
	 * an activated state and seven day states.
	 */
	public static class BH_AlarmItem {
		public byte alarmset;
		public int alarmhour;
		public int alarmminute;
		public int[] weekStates;
		public boolean isActivated = false;
		public BH_AlarmItem(){
			alarmset = 0;
			alarmhour = alarmminute = 0;
			weekStates = new int[7];
			for (int i = 0; i < 7; i++) {
				weekStates[i] = 0;
			}
		}
		
		/**
		 * Expects the layout flag byte, hour, minute, so infos needs at least three bytes; hour
		 * and minute are read unsigned.
		 */
		public BH_AlarmItem(byte[] infos) {
			this.weekStates = new int[7];
			this.alarmset = infos[0];
			this.alarmhour = BH_Structs.byteToInt1(infos[1]);
			this.alarmminute = BH_Structs.byteToInt1(infos[2]);
			this.parseWeek();
		}		
		
		/**
		 * Re-runs parseWeek so that isActivated and weekStates match the new flag byte instead of
		 * the previous one.
		 */
		public void setAlarm(byte alarmset, byte hour, byte minute) {
			this.alarmset = alarmset;
			this.alarmhour = BH_Structs.byteToInt1(hour);
			this.alarmminute = BH_Structs.byteToInt1(minute);
			this.parseWeek();
		}
		
		/**
		 * Each weekStates entry keeps the masked bits themselves, so a selected day holds a
		 * nonzero value rather than 1 and should be tested against zero.
		 */
		public void parseWeek() {
			if ((this.alarmset & Constants.MASK_ALARM_ACTIVATED) == 0) {
				isActivated = false;
			} else {
				isActivated = true;
			}
			this.weekStates[0] = (this.alarmset & Constants.MASK_WEEK0);
			this.weekStates[1] = (this.alarmset & Constants.MASK_WEEK1);
			this.weekStates[2] = (this.alarmset & Constants.MASK_WEEK2);
			this.weekStates[3] = (this.alarmset & Constants.MASK_WEEK3);
			this.weekStates[4] = (this.alarmset & Constants.MASK_WEEK4);
			this.weekStates[5] = (this.alarmset & Constants.MASK_WEEK5);
			this.weekStates[6] = (this.alarmset & Constants.MASK_WEEK6);			
		}		
	}
	
	public static class BH_Alarm {
		public BH_AlarmItem[] alarmInfos;
	}
	
	/**
	 * Places the byte lowest in a zero-padded little-endian int, so it reads as unsigned:
	 * (byte)0xC8 gives 200 rather than -56.
	 */
	public static int byteToInt1(byte b1) {
		byte[] bres = new byte[] {b1, 0x00, 0x00, 0x00};
		return ByteBuffer.wrap(bres).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
	
	/**
	 * b1 is the low byte and b2 the high one, giving 0 to 65535; for example, 0x10, 0x27 gives
	 * 0x2710 = 10000.
	 */
	public static int byteToInt2(byte b1, byte b2) {
		byte[] bres = new byte[] {b1, b2, 0x00, 0x00};
		return ByteBuffer.wrap(bres).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
	
	/**
	 * Same layout with b3 as the top byte; callers may pass bytes that are not adjacent in a
	 * packet, as BH_SportBrief does.
	 */
	public static int byteToInt3(byte b1, byte b2, byte b3) {
		byte[] bres = new byte[] {b1, b2, b3, 0x00};
		return ByteBuffer.wrap(bres).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
	
	/**
	 * All four bytes are used, so the result is signed: four 0xFF bytes give -1.
	 */
	public static int byteToInt4(byte b1, byte b2, byte b3, byte b4) {
		byte[] bres = new byte[] {b1, b2, b3, b4};
		return ByteBuffer.wrap(bres).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
	
	/**
	 * Inverse of byteToInt2, low byte first: 300 becomes {0x2C, 0x01}, and bits above the low 16
	 * are dropped.
	 */
	public static byte[] intToByte2(int integer) {
	   byte[] byteArray = new byte[2];
	   //低字节在前,高字节在后
	   byteArray[0] = (byte) (integer & 0x000000FF);
	   byteArray[1] = (byte) ((integer >> 8) & 0x000000FF);
	   return byteArray;
	}
	
	public static byte[] intToByte4(int integer) {
	   byte[] byteArray = new byte[4];
	   byteArray[0] = (byte) (integer & 0x000000FF);
	   byteArray[1] = (byte) ((integer >> 8) & 0x000000FF);
	   byteArray[2] = (byte) ((integer >> 16) & 0x000000FF);
	   byteArray[3] = (byte) ((integer >> 24) & 0x000000FF);
	   return byteArray;
	}
	
	/**
	 * One day of hourly activity, queued with append or appendBytes. commitParse needs the whole
	 * 56-byte record: 2 year bytes, month, day, 48 record bytes (2 per hour for 24 hours), then
	 * start hour, start minute, end hour and end minute.
	 */
	public static class BH_SportDetails {
		public int []recordInts = new int[24];
		public byte []recordBytes = new byte[48];//2字节一个小时	
		public  int day,month,year;
		public  int startminute,starthour,endminute,endhour;  //24小时制
		/**
		 * Grows across calls until clear empties it, so appending a second record without clear
		 * makes the size wrong and commitParse returns false.
		 */
		private List<Byte> results = new ArrayList<Byte>();
		public BH_SportDetails(){
			day = month = year = 0;
			startminute = starthour = endminute = endhour = 0;
			for (int i = 0; i < recordInts.length; i++) {
				recordInts[i] = 0;
			}
			
			for (int i = 0; i < recordBytes.length; i++) {
				recordBytes[i] = 0;
			}
		}
		/**
		 * Rebuilds recordInts from recordBytes, pairing bytes 2i and 2i+1 low byte first, for when
		 * recordBytes was filled directly rather than through commitParse.
		 */
		public void setRecordsInt(){
			if(recordBytes.length == 48){
				for(int i = 0; i < 24; i++){
					recordInts[i] =  BH_Structs.byteToInt2(recordBytes[i*2], recordBytes[i*2+1]);
				}
			}
		}
		
		public void appendBytes(byte[] data) {
			for (byte b : data) {
				results.add(b);
			}
		}
		
		public void clear() {
			day = month = year = 0;
			if (results != null) {
				results.clear();
			}
			
			for (int i = 0; i < recordInts.length; i++) {
				recordInts[i] = 0;
			}

			for (int i = 0; i < recordBytes.length; i++) {
				recordBytes[i] = 0;
			}

			starthour = startminute = endhour = endminute = 0;
		}

		public void append(byte b) {
			results.add(b);
		}
		
		/**
		 * A record whose two year bytes are both 0x00 or both 0xFF counts as empty; at least two
		 * bytes must be queued.
		 */
		private boolean isNoData() {
			if (results.get(0) == 0 && results.get(1) == 0) {
				return true;
			} else if (results.get(0) == (byte)0xFF && results.get(1) == (byte)0xFF) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Returns true only for exactly 56 queued bytes that do not form an empty record;
		 * otherwise it returns false and leaves the fields unchanged. The queue is not cleared
		 * here.
		 */
		public boolean commitParse() {
			boolean isCommitOk = false;
			int datacount = results.size();
			if (datacount == 56) {
				if (isNoData()) {
					Log.e("BH_SportDetails", "no record!");
				} else{
					// decode year,month,day
					year = BH_Structs.byteToInt2(results.get(0),results.get(1));
					month = results.get(2);
					day = results.get(3);
					Log.i("BH_SportHours", "the date is " + year + "-" + month + "-" + day);

					// decode record bytes
					for (int i = 0; i < recordBytes.length; i++) {
						recordBytes[i] = results.get(4 + i);
					}
					
					// Hour i sits at queued bytes 4+2i (low) and 5+2i (high): hour 0 uses bytes 4
					// and 5, and hour 23 uses bytes 50 and 51.
					for(int i = 0; i < 24; i++){
						recordInts[i] =  BH_Structs.byteToInt2(results.get(4+i*2), results.get(4+i*2+1));
					}
					
					// decode start and end time
					starthour = results.get(datacount-4);
					startminute = results.get(datacount-3);
					endhour = results.get(datacount-2);
					endminute = results.get(datacount-1);
					isCommitOk = true;
				}
			}
			
			return isCommitOk;
		}
	}
		
		/**
		 * Daily totals record, queued like BH_SportDetails but 20 bytes long: year (2), month,
		 * day, steps (4), run steps (4), then calories, distance, walk times and run times (2
		 * each), all little-endian.
		 */
		public static class BH_SportTotals {
			public int day = 0;
			public int month = 0;
			public int year = 0;
			public int totalsteps = 0;
			public int totalrunsteps = 0;
			public int totalcalories = 0;
			public int totaldistance = 0;
			public int totalwalktimes = 0;
			public int totalruntimes = 0;
			
			protected List<Byte> results = new ArrayList<Byte>();
			
			public void append(byte value) {
				results.add(value);
			}
			
			/**
			 * Empties only the queue; the decoded totals keep their values until the next
			 * successful commitParse.
			 */
			public void clear() {
				if (results != null) {
					results.clear();	
				}		
			}
			
			/**
			 * Any size other than 20 returns false and changes nothing.
			 */
			public boolean commitParse() {
				boolean isCommitOk = false;
				if(results.size() == 20) {
					this.year = BH_Structs.byteToInt2(results.get(0),results.get(1));
					this.month = results.get(2);
					this.day = results.get(3);
					Log.i("BH_SportTotals", "the date is " + year + "-" + month + "-" + day);
					
					this.totalsteps = BH_Structs.byteToInt4(results.get(4),results.get(5),results.get(6),results.get(7));
					// Reads the same four step bytes in reverse order; the value is only logged
					// next to totalsteps and is never stored.
					int totalsteps2 = BH_Structs.byteToInt4(results.get(7),results.get(6),results.get(5),results.get(4));
					
					Log.i("BH_SportTotals", "totalsteps1 = " + totalsteps + " totalsteps2 = " + totalsteps2);
					
					this.totalrunsteps =BH_Structs.byteToInt4(results.get(8),results.get(9),results.get(10),results.get(11));
					this.totalcalories =BH_Structs.byteToInt2(results.get(12),results.get(13));
					this.totaldistance =BH_Structs.byteToInt2(results.get(14),results.get(15));
					this.totalwalktimes =BH_Structs.byteToInt2(results.get(16),results.get(17));
					this.totalruntimes =BH_Structs.byteToInt2(results.get(18),results.get(19));
					
					isCommitOk = true;
				}			
				return isCommitOk;	
			}
		}

		public static class BH_SportBrief {
			public int todaysteps;
			public int todaycalories;
			public int todaydistance;
			public int todaywalktimes;
			public int todayrunsteps;
			public int todayruntimes;
			public int batvolume;
			public int recordcount;
			public int day,month,year;
			
			protected int todaysteps24H;
			protected int todayrunsteps24H;
			
			public BH_SportBrief() {
				
			}
			/**
			 * Battery and record count stay 0 on this path.
			 */
			public BH_SportBrief(BH_SportTotals todaytotals){
				this.year = todaytotals.year;
				this.month = todaytotals.month;
				this.day = todaytotals.day;
				this.todaysteps = todaytotals.totalsteps;
				this.todaycalories = todaytotals.totalcalories;
				this.todaydistance = todaytotals.totaldistance;
				this.todaywalktimes = todaytotals.totalwalktimes;
				this.todayrunsteps = todaytotals.totalrunsteps;
				this.todayruntimes = todaytotals.totalruntimes;
			}
			
			/**
			 * Parses immediately, so summary must hold at least 19 bytes.
			 */
			public BH_SportBrief(byte []summary) {
				init(summary);
			}
			
			/**
			 * The step and run-step counts are 24-bit values whose high byte is stored apart from
			 * the low two. Steps use indices 3, 4 and 15, so 0x10, 0x27, 0x01 gives 0x012710 =
			 * 75536. The date is not in the packet; it comes from the phone clock at parse time.
			 */
			private void init(byte []summary) {
				this.todaysteps = BH_Structs.byteToInt3(summary[3], summary[4], summary[15]);
				this.todaycalories = BH_Structs.byteToInt2(summary[5], summary[6]);
				this.todaydistance = BH_Structs.byteToInt2(summary[7], summary[8]);
				this.todaywalktimes = BH_Structs.byteToInt2(summary[9], summary[10]);
				this.todayrunsteps = BH_Structs.byteToInt3(summary[11], summary[12], summary[16]);
				this.todayruntimes = BH_Structs.byteToInt2(summary[13], summary[14]);
				this.batvolume = summary[17];
				this.recordcount = summary[18];

				Calendar c = Calendar.getInstance();
				year = c.get(Calendar.YEAR);
				// Calendar months start at 0, so adding 1 gives 1 to 12.
				month = c.get(Calendar.MONTH) + 1;
				day = c.get(Calendar.DAY_OF_MONTH);
			}
			
			/**
			 * Re-parses a newer summary into the same object, overwriting every field including
			 * the date.
			 */
			public void update(byte[] summary) {
				init(summary);
			}
		}

		/**
		 * Device identity from one packet: MAC address in bytes 3 to 8, a 9-byte name in bytes 9
		 * to 17, and a version byte at 18, so data needs at least 19 bytes.
		 */
		public static class BH_DeviceInfo {
			public byte version;
			public String deviceName;
			public String macaddress;
			
			private byte []macaddr = new byte[6];
			private byte []devicename = new byte[9];
			
			public BH_DeviceInfo(byte []deviceinfos) {
				init(deviceinfos);
			}
				
			public void init(byte[] data) {
				StringBuffer sb = new StringBuffer();
				for(int i = 0; i < macaddr.length;i++) {
					// The MAC bytes arrive in reverse: macaddr[0] takes data[8] and macaddr[5]
					// takes data[3]. Each is printed as two lowercase hex digits, zero-padded, and
					// joined by colons.
					macaddr[i] = data[macaddr.length-1-i+3];
					String temp = Integer.toHexString(macaddr[i] & 0xFF);
					if (temp.length()==1){
						temp= "0"+temp;
					}
					
					if(i>0) sb.append(":");
					sb.append(temp);
				}
				this.macaddress = sb.toString();
				
				sb.delete(0, sb.length());
				for(int i = devicename.length -1; i > -1; i--) {
					devicename[i] = data[i+9];
				}
				// trim also strips NUL padding, since it removes every char up to U+0020; if the
				// charset lookup throws, deviceName keeps its previous value.
				try {
					this.deviceName =  new String(devicename, "UTF-8").trim();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				this.version =data[18];
			}		
		}

		/**
		 * User settings. The byte methods read and write only the device fields; usrname, gender
		 * and height exist only in the app.
		 */
		public static class BH_UserInfos {
			public int weight; //公斤
			public int walk_stride; //cm
			public int run_stride; //cm
			public int steps_target;
			public int sit_long_alarm;//久坐提醒
			public byte notifyswitch;//通知开关
			public byte controlPoint;
			public int reachgoalday;
			public String usrname;
			public String gender;  //男,女
			public int height; //厘米
			
			/**
			 * Decodes exactly like init, but unlike the no-argument constructor it leaves usrname
			 * and gender null and height 0.
			 */
			public BH_UserInfos(byte[] data){
				this.weight = data[3];
				this.walk_stride = data[4];
				this.run_stride = data[5];
				this.sit_long_alarm = data[6];
				byte []value = new byte[4]; 
				value[0] = data[7];
				value[1] = data[8];
				value[2] = data[9];
				value[3] = data[10];
				// Bytes 7 to 10 hold the step target, lowest byte first.
				this.steps_target = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
				this.notifyswitch = data[11];
				this.controlPoint = data[12];
				
				// The goal day is read from one byte here but written as two bytes by
				// getDataBytes.
				this.reachgoalday = data[13];
			}
			
			public BH_UserInfos() {
				// set the default values
				weight = 0;
				walk_stride = 50;
				run_stride = 70;
				sit_long_alarm = 0;
				steps_target = 0;
				notifyswitch = 0;
				controlPoint = 0;
				reachgoalday = 0;
				
				usrname = "";
				gender = "男";
				height = 170;
			}
			
			/**
			 * Overwrites only the device fields; usrname, gender and height keep their current
			 * values.
			 */
			public void init(byte[] data) {
				this.weight = data[3];
				this.walk_stride = data[4];
				this.run_stride = data[5];
				this.sit_long_alarm = data[6];
				byte []value = new byte[4]; 
				value[0] = data[7];
				value[1] = data[8];
				value[2] = data[9];
				value[3] = data[10];
				this.steps_target = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
				this.notifyswitch = data[11];
				this.controlPoint = data[12];
				
				this.reachgoalday = data[13];
			}
			
			/**
			 * Builds a 12-byte payload in the order init reads, without the three leading bytes
			 * and with reachgoalday widened to two bytes at the end. Single-byte fields keep only
			 * their low byte, so a weight of 300 is sent as 44.
			 */
			public byte[] getDataBytes() {
				byte[] result = new byte[12];
				result[0] = (byte)weight;
				result[1] = (byte)walk_stride;
				result[2] = (byte)run_stride;
				result[3] = (byte)sit_long_alarm;
				byte []value = intToByte4(steps_target);
				result[4] = value[0];
				result[5] = value[1];
				result[6] = value[2];
				result[7] = value[3];
				
				result[8] = notifyswitch;
				result[9] = controlPoint;
				byte[] reachs = intToByte2(reachgoalday);
				result[10] = reachs[0];
				result[11] = reachs[1];
				
				return result;
			}
			
			/**
			 * Copies field by field; the String fields share the same instances.
			 */
			public BH_UserInfos copy() {
				BH_UserInfos usrinfos = new BH_UserInfos();
				usrinfos.weight = this.weight;
				usrinfos.walk_stride = this.walk_stride;
				usrinfos.run_stride = this.run_stride;
				usrinfos.steps_target = this.steps_target;
				usrinfos.sit_long_alarm = this.sit_long_alarm;
				usrinfos.notifyswitch = this.notifyswitch;
				usrinfos.controlPoint = this.controlPoint;
				usrinfos.reachgoalday = this.reachgoalday;
				usrinfos.usrname = this.usrname;
				usrinfos.gender = this.gender;
				usrinfos.height = this.height;
				
				return usrinfos;
			}
			
			public void reset(BH_UserInfos usrinfos) {
				this.weight = usrinfos.weight;
				this.walk_stride = usrinfos.walk_stride;
				this.run_stride = usrinfos.run_stride;
				this.steps_target = usrinfos.steps_target;
				this.sit_long_alarm = usrinfos.sit_long_alarm;
				this.notifyswitch = usrinfos.notifyswitch;
				this.controlPoint = usrinfos.controlPoint;
				this.reachgoalday = usrinfos.reachgoalday;
				this.usrname = usrinfos.usrname;
				this.gender = usrinfos.gender;
				this.height = usrinfos.height;
			}
			
			@Override
			protected Object clone() throws CloneNotSupportedException {  //重载clone()
				return super.clone();
			}
			
			@Override
			protected void finalize() throws Throwable { //重载finalize()
				super.finalize();
			}
			 
			public void log() {
				Log.i("BH_UserInfos" , "userinfo is  weight = "+ weight + " walk_stride = " + walk_stride + 
						" run_stride = " + run_stride + " sit_long_alarm = " + sit_long_alarm + 
						" steps_target = " + steps_target + " notifyswitch = " + notifyswitch +
						" controlPoint = " + controlPoint + " reachgoalday = " + reachgoalday);
			}
		}
		
		/**
		 * 设备时间
		 */
		public static class BH_DeviceTime {
			public int deviceYear;
			public byte deviceMonth;
			public byte deviceDay;
			public byte deviceHour;
			public byte deviceMinute;
			public byte deviceSecond;
			public byte deviceWeek;
			
			public BH_DeviceTime(byte[] date) {
				parseFromByte(date);
			}
			
			/**
			 * Reads bytes 3 and 4 as a little-endian year and the next six bytes as month, day,
			 * hour, minute, second and weekday, so date needs at least 11 bytes.
			 */
			public void parseFromByte(byte[] date) {
				deviceYear = BH_Structs.byteToInt2(date[3], date[4]);
				deviceMonth = date[5];
				deviceDay = date[6];
				deviceHour = date[7];
				deviceMinute = date[8];
				deviceSecond = date[9];
				deviceWeek = date[10];
			}
			
			/**
			 * Every field except the year is padded to two digits, so month 5 prints as 05.
			 */
			@SuppressLint("DefaultLocale")
			public String getDateStr() {
				// yyyy-MM-dd HH:mm:ss
				return String.format("%d-%02d-%02d %02d:%02d:%02d", deviceYear, deviceMonth, deviceDay, deviceHour, deviceMinute, deviceSecond); 
			}
		}
		
	}
