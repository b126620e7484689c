package io.cynodex.app.models;

/**
 * The logged-in user; username stays null until a login succeeds.
 */
public class User extends BaseModel {
    public int id = 0;
    public String username = null;
    public String firstName;
    public String email;
    public String mobile;
    /**
     * 0 means no profile picture.
     */
    public int id_image = 0;
    public int acc_points = 0;
    public boolean phone_checked = false;
}
