/*
 * Holds a title, a store logo string and an image id for one suggestion, set through the
 * constructor or the setters.
 */
package io.cynodex.app.models;

/**
 * getStoreLogo and setStoreLogo read and write the same logoStore field.
 */
public class SuggestionItem {
    private String title;
    private String logoStore;
    private int imageId;

    /**
     * Arguments come in the order imageId, title, logoStore.
     */
    public SuggestionItem(int imageId, String title, String logoStore) {
        this.imageId = imageId;
        this.title = title;
        this.logoStore = logoStore;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getStoreLogo() {
        return logoStore;
    }

    public void setStoreLogo(String logo) {
        this.logoStore = logo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Prints title and logo on two lines and leaves imageId out.
        return title + "\n" + logoStore;
    }
}
