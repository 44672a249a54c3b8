/*
 * Role and server details that the game supplies. Every field is fixed by the constructor except
 * the level, which setRoleLevel can update on the same object.
 */
package com.milero.sdk.cp;

/**
 * The role the game enters a server with.
 */
public class RoleInfo {
    private String roleId;
    private String roleName;
    /**
     * No range check, so any value given is kept.
     */
    private int roleLevel;
    private String serverId;
    private String serverName;

    public RoleInfo(String roleId, String roleName, int roleLevel, String serverId, String serverName) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.serverId = serverId;
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }
}
