package io.cynodex.app.models;

/**
 * Entry of subs_products; no field is read by the app.
 */
public class SubsProducts extends BaseModel {
}
