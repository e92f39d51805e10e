/*
 * Holds a favourite store's id, name, address, distance, rating and logo as strings, written
 * through setters only; no value is parsed or checked when it is set.
 */
package core.merchant.data.model;

/**
 * A store the user keeps as a favourite.
 */
public class FavouriteInfo {

    private String storeId, name, address, distance, rating, storeLogo;

    public void setStoreId(String storeId) { this.storeId = storeId; }
    public void setName(String name) { this.name = name; }
    public void setAddress(String address) { this.address = address; }
    public void setDistance(String distance) { this.distance = distance; }
    public void setRating(String rating) { this.rating = rating; }
    public void setStoreLogo(String storeLogo) { this.storeLogo = storeLogo; }
}
