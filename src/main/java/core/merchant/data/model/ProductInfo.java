/*
 * Holds a store product's name, price, quantity and image as strings, so price and quantity stay
 * unparsed text until a caller converts them.
 */
package core.merchant.data.model;

/**
 * A product of a store.
 */
public class ProductInfo {

    private String name, price, quantity, image;

    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setPrice(String price) { this.price = price; }
    public String getPrice() { return price; }
    public void setQuantity(String quantity) { this.quantity = quantity; }
    public String getQuantity() { return quantity; }
    public void setImage(String image) { this.image = image; }
    public String getImage() { return image; }
}
