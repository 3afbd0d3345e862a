/*
 * Each public call method names one server path and passes its parameters as name, value pairs to
 * post. post builds the URL from the activity's string resource, encodes the pairs as a form body
 * and starts a new thread for every call. An instance keeps one activity and one handler for all
 * of its calls, so the 2xx bodies of all those calls reach the same handleResponse. TransferFunds
 * gives each balances request its own instance so it can tell the answers apart. Calls run on
 * separate threads, so their answers can arrive in any order.
 */
package com.dorvezo.android;

import com.lib.logthisannotations.annotation.LogThis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each server call as one form POST, on a worker thread, to the server at
 * R.string.api_base_url. A 2xx body goes to the handler, and the error code of any other answer,
 * {"error":"Code"}, to the activity's handleError, both on the UI thread. A call that gets no
 * answer reports an empty code, which shows the generic message.
 */
public class HttpRequests {

    /**
     * Receives the raw body text of a 2xx answer on the UI thread; parsing it is left to the
     * implementer.
     */
    public interface ResponseHandler {
        void handleResponse(String response);
    }

    /**
     * Used to read the base URL resource, to post results to the UI thread and to report error
     * codes.
     */
    private final BaseActivity activity;
    private final ResponseHandler handler;

    public HttpRequests(BaseActivity activity, ResponseHandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void loginUser(String email, String password) {
        post("login", "email", email, "password", password);
    }

    public void getProfile(String cardnumber) {
        post("profile", "cardnumber", cardnumber);
    }

    public void forgotPassword(String email) {
        post("forgot_password", "email", email);
    }

    public void registerUser(String cardnumber, String dorvezo_id, String email, String password) {
        post("signup", "cardnumber", cardnumber, "dorvezo_id", dorvezo_id, "email", email, "password", password);
    }

    public void getBalances(String cardnumber) {
        post("balances", "cardnumber", cardnumber);
    }

    public void getPayCode(String cardnumber) {
        post("paycode", "cardnumber", cardnumber);
    }

    public void getTransactions(String cardnumber) {
        post("transactions", "cardnumber", cardnumber);
    }

    public void registerAddCard(String cardnumber, String dorvezo_id, String login_email) {
        post("add_card", "cardnumber", cardnumber, "dorvezo_id", dorvezo_id, "email", login_email);
    }

    public void removeCard(String cardnumber) {
        post("remove_card", "cardnumber", cardnumber);
    }

    public void transferFunds(String from_cardnumber, String to_cardnumber) {
        post("transfer_funds", "from_cardnumber", from_cardnumber, "to_cardnumber", to_cardnumber);
    }

    /**
     * contactable is sent as its decimal text, so 1 goes out as "1". The wire names differ from
     * the parameter names here: first_name is sent as firstname and phone as cellphone.
     */
    public void updateUserProfile(String first_name, String last_name, String cardnumber, String birthdate, String phone, int contactable) {
        post("update_profile", "firstname", first_name, "lastname", last_name, "cardnumber", cardnumber,
                "birthdate", birthdate, "cellphone", phone, "contactable", Integer.toString(contactable));
    }

    public void changePassword(String current_password, String new_password, String cardnumber) {
        post("change_password", "current_password", current_password, "new_password", new_password, "cardnumber", cardnumber);
    }

    public void getLocations(String cardnumber) {
        post("locations", "cardnumber", cardnumber);
    }

    /**
     * names_and_values alternates parameter names and their values.
     */
    @LogThis
    private void post(String path, String... names_and_values) {
        // The base URL is read on the calling thread, and the path is appended with no separator,
        // so "login" yields the resource text followed directly by login.
        String url = activity.getString(R.string.api_base_url) + path;
        new Thread(() -> {
            // Stays empty unless an error body is parsed, so a timeout, a refused connection or an
            // unparsable error body all report the empty code.
            String error = "";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Connecting waits up to 10 s and each read up to 20 s. Either limit ends in an
                // IOException and so in the empty code.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body is written and the stream closed before the response code is requested.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(formBody(names_and_values).getBytes(StandardCharsets.UTF_8));
                }
                // Integer division by 100 keeps only the class of the status: 200 and 204 give 2,
                // while 302 gives 3 and 404 gives 4, and both of those take the error path.
                if (connection.getResponseCode() / 100 == 2) {
                    String body = read(connection.getInputStream());
                    activity.runOnUiThread(() -> handler.handleResponse(body));
                    // Returning here keeps a 2xx answer from also reaching handleError.
                    return;
                }
                // An error body with no error key gives "" through optString. A null error stream
                // reads as "", which fails JSON parsing and also leaves the code empty.
                error = new JSONObject(read(connection.getErrorStream())).optString("error");
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            // A copy is made because the lambda cannot capture error, which is reassigned above.
            String code = error;
            activity.runOnUiThread(() -> activity.handleError(code));
        }).start();
    }

    private static String formBody(String[] names_and_values) throws IOException {
        StringBuilder body = new StringBuilder();
        // Steps over the array two entries at a time, so the array must hold an even count of
        // name, value entries.
        for (int i = 0; i < names_and_values.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            // A null value is sent as an empty value. Only values are URL-encoded and names go out
            // as given, so the pair email, "a b@c" becomes email=a+b%40c.
            String value = names_and_values[i + 1] == null ? "" : names_and_values[i + 1];
            body.append(names_and_values[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return body.toString();
    }

    /**
     * Gathers the whole stream in 4096-byte chunks and decodes UTF-8 only at the end, so a
     * multi-byte character split between two chunks stays whole. A null stream gives "".
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        return bytes.toString("UTF-8");
    }
}
