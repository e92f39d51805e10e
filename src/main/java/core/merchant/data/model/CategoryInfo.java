/*
 * Holds a merchant category's id, name, type and image as plain strings; each field stays null
 * until its setter runs, and each getter returns what was last set.
 */
package core.merchant.data.model;

/**
 * A store category of the merchant directory.
 */
public class CategoryInfo {

    private String categoryId, name, type, image;

    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }
    public String getCategoryId() { return categoryId; }
    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setType(String type) { this.type = type; }
    public String getType() { return type; }
    public void setImage(String image) { this.image = image; }
    public String getImage() { return image; }
}
