/*
 * Plain holder for the role details sent with role reports; the fields are public and are set
 * either directly or through the setters.
 */
package com.yp.mutilbase;

public class RoleReportInfo {
    public String roleId;//角色id
    public String roleName;//角色名称
    /**
     * An unset level stays 0, and unset strings stay null.
     */
    public int roleLevel;//角色等级
    public String userId;//用户id
    public String serverId;//服务器id
    public String serverName;//服务器名称

    /**
     * Only the name has a getter; the other fields are read directly.
     */
    public String getRoleName() {
        return roleName;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
