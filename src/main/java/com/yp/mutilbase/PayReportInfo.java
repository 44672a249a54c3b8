/*
 * Plain mutable holder for one payment report: product type, id and name, pay method and amount,
 * with getters, setters and a toString for logging.
 */
package com.yp.mutilbase;

public class PayReportInfo {
    public String productType;//商品类型（道具，金币，收费点）
    public String productId;//商品id
    public String productName;//商品名称
    public String payType;//支付方式
    /**
     * Stored as a float; the Turbo pay report casts it to int, so any fraction is dropped there,
     * e.g. 0.5 becomes 0.
     */
    public float money;//金额

    public float getMoney() {
        return money;
    }

    public String getPayType() {
        return payType;
    }

    public String getProductType() {
        return productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    @Override
    public String toString() {
        // Fields are printed as they are, so unset strings appear as null and an unset amount as
        // 0.0.
        return "PayReportInfo{" +
                "productType='" + productType + '\'' +
                ", productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", payType='" + payType + '\'' +
                ", money=" + money +
                '}';
    }
}
