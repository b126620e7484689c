/*
 * A thin layer over the API client for authentication: it checks for a stored token, logs in by
 * token, by credentials or by social token, and clears the token on logout.
 */
package io.cynodex.app.api;

import android.content.Context;

import io.cynodex.app.models.User;

public class LoginService extends BaseService {

    //Servicio para login de usuarios.

    public LoginService(Context context) {
        super(context);
    }

    public boolean isSavedLogin() {
        return api.savedToken();
    }

    public void tokenLogin(IApiAuthListener listener) {
        api.loginToken(listener);
    }

    /**
     * Logged in here means the API client currently holds user info; a saved token on its own does
     * not count.
     */
    public boolean isLogged() {
        User user = api.getUserInfo();
        if (user != null) {
            return true;
        }
        return false;
    }

    public void login(String email, String password, IApiAuthListener listener) {
        api.login(email, password, listener);
    }

    /**
     * Social logins go through ApiService.getInstance() rather than the inherited api field.
     */
    public void loginFacebook(String token, IApiAuthListener listener) {
        ApiService.getInstance().loginFbToken(token, listener);
    }

    public void loginGoogle(String token, IApiAuthListener listener) {
        ApiService.getInstance().loginGoogleToken(token, listener);
    }

    public void logout() {
        api.removeToken();
    }
}
