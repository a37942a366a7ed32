/*
 * Product name holder with a write-only id; the name is the only value that can be read back.
 */
package com.elbelia.bean;

public class ProductBean {
    private String ProductId;
    private String ProductName;

    public void setProductId(String productId) {
        this.ProductId = productId;
    }

    public String getProductName() {
        return ProductName;
    }

    public void setProductName(String productName) {
        this.ProductName = productName;
    }
}
