/*
 * Holds one store or branch as strings, written by setters named after the server's fields and
 * read by getters. Some fields have several setters or several getters, so different callers may
 * use different names for the same value. Numbers such as distance, latitude and rating stay text.
 */
package core.merchant.data.model;

/**
 * A store or branch of the merchant directory, as the merchant server lists it. Several of
 * the server's names lead to one value: "ratting" and "overall" are the rating, "phone no" is the
 * phone, "thumbnail" is the main image and "storelogo" the logo.
 */
public class StoreInfo {

    /**
     * Every field is a String and starts as null, so a field whose setter is never called reads
     * back as null.
     */
    private String storeId, branchId, categoryId, name, address, distance, latitude, longitude, featured, rating, totalReview, thumbnail, storeLogo, images, morePhoto, phone, smsNo, email, website, description, businessHours, openStatus, type, verified, createdAt, updatedAt;

    public void setStoreId(String storeId) { this.storeId = storeId; }
    public String getStoreId() { return storeId; }
    public void setBranchId(String branchId) { this.branchId = branchId; }
    public String getBranchId() { return branchId; }
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }
    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setAddress(String address) { this.address = address; }
    public String getAddress() { return address; }
    public void setDistance(String distance) { this.distance = distance; }
    public String getDistance() { return distance; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getLatitude() { return latitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public String getLongitude() { return longitude; }
    public void setFeatured(String featured) { this.featured = featured; }
    public String getFeatured() { return featured; }
    /**
     * setRating, setRatting and setOverall all write rating, so when a record carries more than
     * one of these keys, the one set last wins: setRatting("4") then setOverall("3.5") leaves
     * getRating() at "3.5".
     */
    public void setRating(String rating) { this.rating = rating; }
    public void setRatting(String rating) { this.rating = rating; }
    public void setOverall(String rating) { this.rating = rating; }
    public String getRating() { return rating; }
    public void setTotalReview(String totalReview) { this.totalReview = totalReview; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public String getThumbnail() { return thumbnail; }
    /**
     * getThumbnail, getImage and getMainImage all return thumbnail; getImage has no image field of
     * its own, and the separate images field is read through getImages.
     */
    public String getImage() { return thumbnail; }
    public String getMainImage() { return thumbnail; }
    public void setStoreLogo(String storeLogo) { this.storeLogo = storeLogo; }
    public String getStoreLogo() { return storeLogo; }
    /**
     * getLogo and getStoreLogo read the same storeLogo field.
     */
    public String getLogo() { return storeLogo; }
    public void setImages(String images) { this.images = images; }
    public String getImages() { return images; }
    public void setMorePhoto(String morePhoto) { this.morePhoto = morePhoto; }
    /**
     * The setter is named setPhoneNo while the getter is getPhone; both use the phone field.
     */
    public void setPhoneNo(String phone) { this.phone = phone; }
    public String getPhone() { return phone; }
    public void setSmsNo(String smsNo) { this.smsNo = smsNo; }
    public void setEmail(String email) { this.email = email; }
    public String getEmail() { return email; }
    public void setWebsite(String website) { this.website = website; }
    public String getWebsite() { return website; }
    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return description; }
    public void setBusinessHours(String businessHours) { this.businessHours = businessHours; }
    public String getBusinessHours() { return businessHours; }
    public void setOpenStatus(String openStatus) { this.openStatus = openStatus; }
    public String getOpenStatus() { return openStatus; }
    /**
     * getStatus and getOpenStatus both return openStatus.
     */
    public String getStatus() { return openStatus; }
    public void setType(String type) { this.type = type; }
    public String getType() { return type; }
    public void setVerified(String verified) { this.verified = verified; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
}
