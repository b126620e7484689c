/*
 * Shared Serializable supertype that lets the model classes go through Java serialization.
 */
package io.cynodex.app.models;

import java.io.Serializable;

public class BaseModel implements Serializable {
}
