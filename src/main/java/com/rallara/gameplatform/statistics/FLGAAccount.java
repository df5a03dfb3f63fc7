package com.rallara.gameplatform.statistics;

import com.rallara.gameplatform.statistics.base.info.AccountInfo;
import com.rallara.gameplatform.statistics.event.entity.LoginEventEntity;
import com.rallara.gameplatform.statistics.event.entity.LogoutEventEntity;

/**
 * 游戏玩家对应的属性管理接口
 * 
 */
public class FLGAAccount {
	/**
	 * 设置游戏账号ID
	 * 
	 * @param accid 游戏账号ID
	 */
	public static void setAccountID(String accid) {
		// The value goes into the static AccountInfo and stays there for every later event until
		// it is set again.
		AccountInfo.setAccountID(accid);
	}

	/**
	 * 设置游戏账号名
	 * 
	 * @param accName 游戏账号名
	 */
	public static void setAccountName(String accName) {
		AccountInfo.setAccountName(accName);
	}

	/**
	 * 设置游戏账号类型
	 * 
	 * @param accoutType 游戏账号类型
	 */
	public static void setAccountType(String accoutType) {
		AccountInfo.setAccountType(accoutType);
	}

	/**
	 * 设置区服 ID
	 * 
	 * @param serverid 区服 ID
	 */
	public static void setServerID(String serverid) {
		AccountInfo.setServerID(serverid);
	}

	/**
	 * 设置游戏角色ID
	 * 
	 * @param roleid 游戏角色ID
	 */
	public static void setRoleID(String roleid) {
		AccountInfo.setRoleID(roleid);
	}

	/**
	 * 设置游戏角色名
	 * 
	 * @param roleName 游戏角色名
	 */
	public static void setRoleName(String roleName) {
		AccountInfo.setRoleName(roleName);
	}

	/**
	 * 设置游戏角色等级
	 * 
	 * @param level 角色等级
	 */
	public static void setLevel(int level) {
		AccountInfo.setLevel(level);
	}

	/**
	 * 角色登录事件
	 * 
	 * @param accoundId 角色账号ID
	 * @param serverId 角色所在区服ID
	 */
	public static void accountLogin(String accoundId, String serverId) {
		// Account and server are stored before the login event is created and sent, so any read of
		// AccountInfo during the send sees the new values.
		AccountInfo.setAccountID(accoundId);
		AccountInfo.setServerID(serverId);
		LoginEventEntity loginEventEntity = new LoginEventEntity();
		loginEventEntity.send();
	}

	/**
	 * 角色登出事件
	 */
	public static void accountLogout() {
		// Nothing in AccountInfo is cleared here, so values set at login stay in place after
		// logout.
		LogoutEventEntity logoutEventEntity = new LogoutEventEntity();
		logoutEventEntity.send();
	}
}
