/*
 * Holds a named tax scheme with its country, timestamps and list of TaxSchemeItem entries.
 */
package io.cynodex.app.models;

import java.util.Date;
import java.util.List;

public class TaxScheme extends BaseModel {
    public int id_esquema = 0;
    public String name;
    public String description;
    public String country;
    public String extra;
    public Date createdAt;
    public Date updatedAt;
    public List<TaxSchemeItem> items;
}
