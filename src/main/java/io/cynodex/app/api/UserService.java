package io.cynodex.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import io.cynodex.app.App;
import io.cynodex.app.models.Address;
import io.cynodex.app.models.PayMethod;
import io.cynodex.app.utils.YamUtils;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;

public class UserService extends BaseService {
    private final static String TAG = "UsrSvc";
    private static final String API_ADDRESS_LIST = "user.listAddress";

    public UserService (Context context){
            super(context);
    }

    public void getUserAddress(int userId, IApiResponseListener listener){
        // Parameters are sent as a single string, e.g. userId=42, rather than as ContentValues.
        String params = "userId=" + userId;
        api.post(API_ADDRESS_LIST, params, listener);
    }

    /**
     * Envia los datos de registro a la API
     * @param name              nombre
     * @param email             email
     * @param password          pass
     * @param listener          Listener de respuesta del api. Se lanza cuando se responde con éxito o error a la consulta.
     */
    public void register(final String name, final String email, final String password, IApiAuthListener listener){

        //Obtenemos el idioma del sistema
        final String language = Locale.getDefault().getLanguage();

        //Armamos el objeto contenedor de parametros
        ContentValues values = new ContentValues();
        values.put("firstName", name);
        values.put("password", password);
        values.put("email", email);
        // Language of the device's default locale, e.g. es.
        values.put("lang", language);
        values.put("appKey", "YOUR_APP_KEY");
        values.put("signUpOrigin", "app");
        values.put("signUpBy", "user");

        //Envio de datos
        api.register(values, listener);
    }

    public void addAddress(int id, Address data, IApiResponseListener listener) {
        //Armamos el objeto contenedor de parametros
        ContentValues values = data.getParamValues();
        // put replaces any userId already present in the values built by Address.
        values.put("userId", id);
        api.post("user.addAddress", values, listener);
    }

    public void removeAddress(int userId, int addressId, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("userId", userId);
        params.put("addressId", addressId);
        api.post("user.removeAddress", params, listener);
    }

    public void getPayMethods(int userId, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("userId", userId);
        api.post("user.listPayMethods", params, listener);
    }

    public void removePayMethod(int payMethodId, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("payMethodId", payMethodId);
        api.post("user.removePayMethod", params, listener);
    }

    public void addPayMethod(PayMethod payMethod, String nonce, IApiResponseListener listener) {
        //Armamos el objeto contenedor de parametros
        ContentValues values = payMethod.getParams();
        // Added on top of the PayMethod params; put replaces any nonce already there.
        values.put("nonce", nonce);
        api.post("user.addPayMethod", values, listener);

    }

    public void updatePass(int userId, String newPass, IApiResponseListener listener){
        ContentValues params = new ContentValues();
        params.put("userId", userId);
        // The new password is sent through the generic user.update action for this userId.
        params.put("password", newPass);
        api.post("user.update", params, listener);
    }

    /**
     * Manda la información para realizar el reset de password al servicio
     * @param email             email del usuario
     * @param listener          Listener de finalizado
     */
    public void resetPassword(final String email, IApiResponseListener listener){

        //Valores de request para reset de password
        ContentValues values = new ContentValues();
        values.put("email", email);

        api.post("user.resetPassword", values, listener);
    }



        /**
         * Throws NullPointerException before any request if the Uri cannot be resolved to a file
         * path. The file is always declared as image/jpeg, whatever its real format. It is
         * uploaded as a multipart form with the fields picture and userId.
         */
        public void setPicture(Uri pictUri, int userId, final IApiResponseListener listener) throws URISyntaxException{

        ApiService instance = ApiService.getInstance();
        File file = new File( Objects.requireNonNull(YamUtils.getUriPath(App.getAppContext(), pictUri)));
        MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("picture", file.getName(),
                        RequestBody.create(MEDIA_TYPE_JPG, file))
                .addFormDataPart("userId", String.valueOf(userId))
                .build();

        // The action name is appended directly to ApiService.API_URL, bypassing api.post.
        Request request = new Request.Builder()
                .url(ApiService.API_URL + "user.setPicture")
                .post(requestBody)
                .build();

        // Sending the request and delivering the response to listener are left to
        // ApiService.actionRequest.
        instance.actionRequest(request, listener);

    }
}
