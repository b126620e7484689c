/*
 * Holds one saved address, which Gson fills by field name and a form can build through the
 * setters. The defaults are empty strings, zero coordinates and not primary, so getParamValues
 * carries no null unless a setter was given null. getParamValues turns the address into the
 * request fields of user.addAddress, and AddressEditAdapter uses getAddressId to delete an address
 * on the server.
 */
package io.cynodex.app.models;

import android.content.ContentValues;

/**
 * Saved user address. Fields mirror the JSON keys read by Gson.
 */
public class Address extends BaseModel {
    /**
     * Stays 0 for an address built in the app, since there is no setter; only the server's JSON
     * supplies a real id.
     */
    private int id_address = 0;
    private String alias = "";
    private String full_name = "";
    private String address_line1 = "";
    private String address_line2 = "";
    private String city = "";
    private String state = "";
    private String zip_code = "";
    private String country = "";
    /**
     * Coordinates are floats and go into the request as Float values, not text.
     */
    private float latitude = 0;
    private float longitude = 0;
    private boolean primary = false;

    /**
     * Request fields of user.addAddress; the caller adds userId. Every value must be non-null.
     */
    public ContentValues getParamValues() {
        // The request keys are camel case and differ from the field names; for example, full_name
        // is sent as "fullName" and zip_code as "zipCode".
        ContentValues params = new ContentValues();
        params.put("alias", alias);
        params.put("fullName", full_name);
        params.put("addressLine1", address_line1);
        params.put("addressLine2", address_line2);
        params.put("city", city);
        params.put("state", state);
        params.put("zipCode", zip_code);
        params.put("country", country);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        // primary goes in as a Boolean, the two coordinates as Float, and everything else as
        // String.
        params.put("primary", primary);
        return params;
    }

    public int getAddressId() {
        return id_address;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFullName() {
        return full_name;
    }

    public void setFullName(String fullName) {
        this.full_name = fullName;
    }

    public String getAddressLine1() {
        return address_line1;
    }

    public void setAddressLine1(String addressLine1) {
        this.address_line1 = addressLine1;
    }

    public String getAddressLine2() {
        return address_line2;
    }

    public void setAddressLine2(String addressLine2) {
        this.address_line2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zip_code;
    }

    public void setZipCode(String zipCode) {
        this.zip_code = zipCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
