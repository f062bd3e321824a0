/*
 * Holds three text fields of a product row. Each getter returns only the text before the first run
 * of exactly three whitespace characters. Products sort by that item text.
 */
package com.melvenia.iAlert.equipactivities;

class Product implements Comparable<Product> {
    private String material, item, part;

    public String getMaterial() {
        // For example, "Steel   grade A" gives "Steel". A getter throws NullPointerException if
        // its field was never set.
        return material.split("\\s{3,3}")[0];

    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getItem() {
        return item.split("\\s{3,3}")[0];

    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getPart() {
        return part.split("\\s{3,3}")[0];

    }

    public void setPart(String part) {
        this.part = part;
    }

    @Override
    public int compareTo(Product product) {
        return this.getItem().compareTo(product.getItem());
    }
}
