/*
 * Package-private, so only code in this package can name it; it holds one tax entry's integer
 * rate, local flag and id_esquema.
 */
package io.cynodex.app.models;

import java.util.Date;

class TaxSchemeItem extends BaseModel {
    public int id_eitem = 0;
    public String name;
    public int rate = 0;
    public boolean is_local = false;
    public int id_esquema = 0;
    public String clave;
    public String extra;
    public Date createdAt;
    public Date updatedAt;
}
