/*
 * Login screen: checks that email and password are filled, sends them, and stores the returned
 * card numbers and ids with the email. It then fetches the profile for the first card and stores
 * the profile and address before opening `ViewPagerActivity` and finishing. Each step runs only
 * after the previous request's callback parses its response, in this order: `handleLoginResponse`,
 * `login_user_response`, `handleProfileResponse`, `get_profile_response`. `email_input` is kept in
 * a field so the login callback can store it after the request returns.
 */
package com.dorvezo.android.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorvezo.android.BaseActivity;
import com.dorvezo.android.HttpRequests;
import com.dorvezo.android.R;
import com.dorvezo.android.VariableModule;
import com.dorvezo.android.ViewPagerActivity;
import com.lib.logthisannotations.annotation.LogThis;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity {
    Button login_button, signup_button, forgot_password_button;
    EditText email, password;
    String email_input, password_input, error_msg;

    @LogThis
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);

        login_button = findViewById(R.id.login_button);
        signup_button = findViewById(R.id.signup_button);
        forgot_password_button = findViewById(R.id.forgot_password_button);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);

        // These two buttons open other screens; sending the login is done by `login(View)`.
        forgot_password_button.setOnClickListener(v -> startActivity(new Intent(this, ForgotPassword.class)));
        signup_button.setOnClickListener(v -> startActivity(new Intent(this, Signup.class)));
    }

    @LogThis
    public void login(View view) {
        // Nothing happens when `checkInternetConnectivity` returns false.
        if (checkInternetConnectivity(true)) {
            email_input = email.getText().toString();
            password_input = password.getText().toString();
            // Reset on each attempt so messages from an earlier attempt do not carry over.
            error_msg = "";
            //Show error message for all invalid fields not just the first one
            if (StringUtils.isEmpty(email_input)) {
                error_msg += getString(R.string.err_email_required) + "\n";
            }

            if (StringUtils.isEmpty(password_input)) {
                error_msg += getString(R.string.err_password_required) + "\n";
            }

            if (!StringUtils.isEmpty(error_msg)) {
                error_msg = StringUtils.chomp(error_msg);//remove extra \n for AlertDialog display modification
                displayDialog(error_msg);
            } else {
                // The raw response is parsed in `handleLoginResponse`, which passes the array to
                // `login_user_response`.
                HttpRequests api_request = new HttpRequests(this, response -> {
                    handleLoginResponse(response);
                });
                api_request.loginUser(email_input, password_input);
            }
        }
    }

    @LogThis
    public void login_user_response(JSONArray json_response) {
        try {
            // An empty array ends the flow here with no message shown.
            if (json_response.length() > 0) {//check that logging in was successful
                // One account can hold several cards. cardnumbers and dorvezo_ids stay
                // index-aligned.
                String[] cardnumbers = new String[json_response.length()];
                String[] dorvezo_ids = new String[json_response.length()];
                for (int i = 0; i < json_response.length(); i++) {
                    // A missing `cardnumber` or `dorvezo_id` throws, so nothing is stored and no
                    // profile is requested.
                    cardnumbers[i] = json_response.getJSONObject(i).getString("cardnumber");
                    dorvezo_ids[i] = json_response.getJSONObject(i).getString("dorvezo_id");
                }
                VariableModule.storeLoginInfo(this, cardnumbers, dorvezo_ids, email_input);

                displayToast(R.string.login_successful);

                HttpRequests api_request = new HttpRequests(this, response -> {
                    handleProfileResponse(response);
                });
                // Only the first card's profile is fetched, even when the account holds several.
                api_request.getProfile(cardnumbers[0]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @LogThis
    public void get_profile_response(JSONObject json_response) {
        // Parse errors are caught inside, so the next screen still opens. If `line2` is missing,
        // for example, the profile is stored, the address is not, and navigation continues.
        storeDataFromResponse(json_response);

        startActivity(new Intent(this, ViewPagerActivity.class));
        // Finishing removes the login screen, so Back does not return to it.
        finish();
    }

    @LogThis
    private void storeDataFromResponse(JSONObject json_response) {
        try {
            //build profile
            String first_name = json_response.getString("firstname");
            String last_name = json_response.getString("lastname");
            String email = json_response.getString("email");
            String cellphone = json_response.getString("cellphone");
            String birthdate = json_response.getString("birthdate");
            boolean contactable = json_response.getBoolean("contactable");

            // The profile is stored before the address fields are read, so a missing address field
            // loses only the address.
            VariableModule.storeProfile(this, first_name, last_name, email, cellphone, birthdate, contactable);

            //build address
            String line_1 = json_response.getString("line1");
            String line_2 = json_response.getString("line2");
            String city = json_response.getString("city");
            String zipcode = json_response.getString("zipcode");
            String province = json_response.getString("province_state");
            String country = json_response.getString("country");

            VariableModule.storeAddress(this, line_1, line_2, city, zipcode, province, country);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void handleProfileResponse(String response) {
        try {
            // An unparseable body is printed and the flow stops without opening the next screen.
            JSONObject jsonResponse = new JSONObject(response);
            get_profile_response(jsonResponse);
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    public void handleLoginResponse(String response) {
        try {
            // The login response must be a JSON array; anything else stops here.
            JSONArray jsonResponse = new JSONArray(response);
            login_user_response(jsonResponse);
        } catch(JSONException e){
            e.printStackTrace();
        }
    }
}
