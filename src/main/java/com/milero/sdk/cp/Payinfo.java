/*
 * Mutable bean that the game fills with one purchase's amount, product, server and role fields.
 * Being Serializable, it can travel in an Intent as an extra and be read back on the receiving
 * page. Every field it holds is a String or an int, so the whole object serializes.
 */
package com.milero.sdk.cp;

import java.io.Serializable;

/**
 * One purchase as the game asks for it; the amount is in yuan. It travels to the pay page in an Intent.
 */
public class Payinfo implements Serializable {
    /**
     * Whole yuan: an int holds no fractions, so 6 means 6 yuan and half a yuan can't be expressed.
     * Unset fields default to 0 and null.
     */
    private int amount;
    private String cpOrderId;
    private String productId;
    private String productName;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
}
