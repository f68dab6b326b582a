/*
 * Callbacks that deliver raw device packets, or parsed user settings, to the app, one method per
 * kind of data.
 */
package com.oblarel.omni;

public interface Interface_UpdateData {
	void updateSportBrief(byte[] summary);
	
	void updateSportTotals(int year, int month, int day, byte[] value, boolean isEnd);
	
	void updateSportDetails(int year, int month, int day, int iend, byte[] value, boolean isEnd);
	
	void updateAlarms(byte[] value, int count);
	
	void updateUserInfos(BH_Structs.BH_UserInfos usrinfos);
	
	void updateDeviceInfo(byte[] value);
	
	void updateDeviceTime(byte[] value);
	
	void updateUserInfo(byte[] value);
	
	void readData(int uuid, int state, boolean isOk, byte[] value);
}
