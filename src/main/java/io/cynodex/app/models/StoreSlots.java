/*
 * Groups three slot lists under the fields hoy, manana and pasado.
 */
package io.cynodex.app.models;

import java.util.List;

public class StoreSlots  extends BaseModel {
    public List<Slot> hoy;
    public List<Slot> manana;
    public List<Slot> pasado;
}
