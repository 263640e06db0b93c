/*
 * Collects a country code and phone number, confirms them with the user, and posts them to the
 * verification endpoint, then hands off to SmsVerification with the id the server returns.
 * onCreate wires the views and asks for SMS read permission. Tapping OK runs showAlertDialog,
 * whose validation and confirm dialog lead to makeStringReq. makeStringReq copies the inputs into
 * static holder fields that the request's getParams reads when Volley builds the body, so they
 * must be set before the request is queued. A success response is parsed into a LoginModel and
 * written into the SessionMgr singleton; any other response or a network error shows an error
 * dialog and leaves the user on this screen.
 */
package com.zalvavik.fudtime.supnew;

import com.zalvavik.fudtime.utils.Common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.model.LoginModel;
import com.zalvavik.fudtime.utils.AppPermissionsRunTime;
import com.zalvavik.fudtime.utils.CommonClass;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Activity which registers the phone number and then opens the SMS verification screen.
 */
public class VerifyPhoneNumber extends Activity implements View.OnClickListener {
    public EditText phoneNumber;
    public EditText countryCode;
    SessionMgr mSessionmanager;
    /**
     * Full number built as "+" + country code + phone, e.g. code "1" and phone "5550100" give
     * "+15550100"; written by makeStringReq and read by getParams and the success handler.
     */
    public static String msidholder;
    /**
     * Raw country code without the leading "+"; getParams sends it back with "+" prepended, and
     * the response handler saves it to the session.
     */
    public static String countryholder;
    public static String phoneholder;
    /**
     * Holds the phone field's text as it was in onCreate, before the user has typed anything.
     */
    public static String message;
    protected static final String TAG = "ActionBarActivity";
    private ProgressDialog pDialog;
    private TextView choseCountry;
    /**
     * Request code passed to ChooseCountry; onActivityResult only accepts results carrying this
     * value.
     */
    private final int selectedCountry = 2;
    private Button okButton;
    /**
     * Tag under which the verification request is added to the shared AppController queue.
     */
    private String tag_string_req = "string_req";
    private TextView tvTermsAndConditions;
    private ImageView ivTermsAndConditions;

    //Added for Runtime Permission
    private ArrayList<AppPermissionsRunTime.MyPermissionConstants> myPermissionConstantsArrayList;

    private LoginModel loginModel = null;
    /**
     * Starts as accepted; the check-mark image toggles it, and showAlertDialog refuses to go on
     * while it is false.
     */
    private boolean termsAndConditionsAccepted = true;

    /**
     * Set when the first permission in a result is denied; showRationaleRTPs records whether the
     * system would show a rationale, which decides between asking again and showing the denial
     * dialog.
     */
    private boolean isDeninedRTPs = false;
    private boolean showRationaleRTPs = false;

    /**
     * Request code shared by the permission request and onRequestPermissionsResult; results with
     * any other code go to the superclass.
     */
    private final int REQUEST_CODE_PERMISSION_MULTIPLE = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_phone_number);
        setTitle(getResources().getString(R.string.Verify_phone_number));

        //check the permission
        checkAndRequestPermissions();

        mSessionmanager = SessionMgr.getInstance(VerifyPhoneNumber.this);
        //===Country Button====
        choseCountry = findViewById(R.id.selectCountry);
        choseCountry.setOnClickListener(this);
        //===========

        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(this);

        phoneNumber = findViewById(R.id.phoneNumber);
        countryCode = findViewById(R.id.countryCode);
        tvTermsAndConditions = findViewById(R.id.tvTermsAndConditions);
        tvTermsAndConditions.setOnClickListener(this);
        ivTermsAndConditions = findViewById(R.id.ivTermsAndConditions);
        ivTermsAndConditions.setOnClickListener(this);

        message = phoneNumber.getText().toString();

        // Built once and reused; non-cancelable so the user cannot dismiss it while the
        // verification request is in flight.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.Loading_mgs) + "...");
        pDialog.setCancelable(false);
    }

    /**
     * Method for Runtime Permission
     */
    private void checkAndRequestPermissions() {
        // Below Android M permissions are granted at install time, so the granted path runs
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            myPermissionConstantsArrayList = new ArrayList<>();

            myPermissionConstantsArrayList.add(AppPermissionsRunTime.MyPermissionConstants.PERMISSION_READ_SMS);

            // When checkPermission returns true the permission is treated as already held;
            // otherwise the outcome comes back through onRequestPermissionsResult.
            if (AppPermissionsRunTime.checkPermission(this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE)) {
                onPermissionGranted();
            }
        } else {
            onPermissionGranted();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_MULTIPLE:

                // An empty result array, which Android delivers when the request is interrupted,
                // is ignored without changing any state.
                if (grantResults.length > 0) {
                    // only the first requested permission is inspected
                    if (permissions.length > 0) {
                        String permission = permissions[0];

                        // Only a denial changes the flags; a grant leaves isDeninedRTPs false, so
                        // onPermissionResult takes the granted path.
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            isDeninedRTPs = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // shouldShowRequestPermissionRationale is false once the user has
                                // chosen not to be asked again, which routes onPermissionResult to
                                // CommonClass.aDialogOnPermissionDenied instead of another prompt.
                                showRationaleRTPs = shouldShowRequestPermissionRationale(permission);
                            }
                        }

                    }
                    onPermissionResult();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void onPermissionResult() {
        // A denial with a rationale available clears the flag and requests again, so the prompt
        // repeats until the user grants or picks never-ask; a denial without a rationale shows the
        // denial dialog.
        if (isDeninedRTPs) {
            if (!showRationaleRTPs) {

                CommonClass.aDialogOnPermissionDenied(VerifyPhoneNumber.this);
            } else {
                isDeninedRTPs = false;
                AppPermissionsRunTime.checkPermission(this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE);
            }

        } else {
            onPermissionGranted();
        }
    }

    private void onPermissionGranted() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Each click is matched by view id; the country views open ChooseCountry for a result
        // under selectedCountry.
        if (v.getId() == R.id.selectCountry) {
            Intent selectCountryIntent = new Intent(VerifyPhoneNumber.this, ChooseCountry.class);
            startActivityForResult(selectCountryIntent, selectedCountry);
        }
        if (v.getId() == R.id.selectCountryLine) {
            Intent selectCountryIntent = new Intent(VerifyPhoneNumber.this, ChooseCountry.class);
            startActivityForResult(selectCountryIntent, selectedCountry);
        }
        if (v.getId() == R.id.countryDropDownMain) {
            Intent selectCountryIntent = new Intent(VerifyPhoneNumber.this, ChooseCountry.class);
            startActivityForResult(selectCountryIntent, selectedCountry);
        }
        if (v.getId() == R.id.okButton) {
            // Hides the soft keyboard so it does not cover the confirmation dialog.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            showAlertDialog("User verification code", "Code");
        }
        if (v.getId() == R.id.tvTermsAndConditions) {
            // Opens the terms page on the server in whichever app handles ACTION_VIEW for that
            // URL.
            Uri uri = Uri.parse(Common.SERVER + "/pp/terms.html");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        if (v.getId() == R.id.ivTermsAndConditions) {
            // Flips the acceptance flag and swaps the check-mark image to match, so the icon shows
            // the current state.
            if (termsAndConditionsAccepted) {
                termsAndConditionsAccepted = false;
                ivTermsAndConditions.setImageDrawable(getResources().getDrawable(R.mipmap.verifyi_phone_number_check_mark_icon_off));
            } else {
                termsAndConditionsAccepted = true;
                ivTermsAndConditions.setImageDrawable(getResources().getDrawable(R.mipmap.verifyi_phone_number_check_mark_icon_on));
            }
        }
    }

    /**
     * Empty override: back presses are consumed and the activity stays open.
     */
    @Override
    public void onBackPressed() {
    }

    /* Method for getting the selected country value from ChooseCountry class*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results and results for other request codes are ignored; ChooseCountry is
        // expected to return the country name in "MESSAGE" and the dialing code in "CODE".
        if (resultCode != RESULT_CANCELED
                && requestCode == selectedCountry) {
            String countryName = data.getStringExtra("MESSAGE");
            String countryCodeNumber = data.getStringExtra("CODE");
            choseCountry.setText(countryName);
            countryCode.setText(countryCodeNumber);

        }
    }

    // region Progress Dialog
    private void showProgressDialog() {
        // The isShowing checks make both helpers idempotent, so the response handler can call hide
        // more than once.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
    // endregion

    //=========================== API SMS CALL=====================================

    public void makeStringReq() {
        showProgressDialog();

        // The holders are filled before the request is queued because getParams reads them later,
        // when Volley serialises the body.
        msidholder = "+" + countryCode.getText().toString() + phoneNumber.getText().toString();
        countryholder = countryCode.getText().toString();
        phoneholder = phoneNumber.getText().toString();
        final StringRequest strReq = new StringRequest(Request.Method.POST,
                Common.VERIFY_NUMBER_REQUEST, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, response.toString());

                if (loginModel == null) {
                    loginModel = new LoginModel();
                }

                GsonBuilder gsonb = new GsonBuilder();
                Gson gson = gsonb.create();
                // fromJson replaces any previous model, so each response is handled on its own.
                loginModel = gson.fromJson(response, LoginModel.class);

                // The country code, profile picture and status are saved before errNum is checked,
                // so they are stored even when the server reports an error.
                mSessionmanager.setCountryCodeOfCurrentUser(countryholder);
                if (loginModel.getProfilePic() != null) {
                    mSessionmanager.setUserProfilePic(loginModel.getProfilePic());
                }
                if (loginModel.getStatus() != null) {
                    // Status arrives Base64-encoded and is decoded to text with the platform
                    // default charset.
                    mSessionmanager.setcurrentUserstatus(new String(android.util.Base64.decode(loginModel.getStatus(), Base64.DEFAULT)));
                }
                // errNum "0" means success; any other value shows the generic network error dialog
                // and keeps the user here.
                if (loginModel.getErrNum().equals("0")) {
                    hideProgressDialog();
                    // The server's FakeId becomes the current user's phone number in the session
                    // and the user id in AppController, while the typed number is stored
                    // separately as the real msisdn.
                    String Fakemsisdn = loginModel.getFakeId();
                    mSessionmanager.setPhoneNumberOfCurrentUser(Fakemsisdn);

                    if (loginModel.getName() != null && !loginModel.getName().isEmpty()) {
                        mSessionmanager.setnameOfCurrentUser(new String(android.util.Base64.decode(loginModel.getName(), Base64.DEFAULT)));
                    }
                    // Covers a missing or empty status, including an empty one decoded at the
                    // earlier step, by falling back to the initialStatus string.
                    if (loginModel.getStatus() == null || loginModel.getStatus().isEmpty())
                        mSessionmanager.setcurrentUserstatus(getResources().getString(R.string.initialStatus));

                    mSessionmanager.setUserRealMsisdn("+"+ countryCode.getText().toString() + phoneNumber.getText().toString());

                    AppController.userIdSession = Fakemsisdn;
                    // SmsVerification receives the full number, the server id, the "+"-prefixed
                    // code and the bare number; finish then removes this screen from the back
                    // stack.
                    Intent i = new Intent(VerifyPhoneNumber.this, SmsVerification.class);
                    msidholder = "+" + countryCode.getText().toString() + phoneNumber.getText().toString();
                    i.putExtra("msisdn", msidholder);
                    i.putExtra("fakemsisdn", Fakemsisdn);
                    i.putExtra("code", "+" + countryCode.getText().toString());
                    i.putExtra("Phone", phoneNumber.getText().toString());
                    startActivity(i);
                    finish();
                } else {
                    hideProgressDialog();
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyPhoneNumber.this);
                    alertDialog.setTitle(getResources().getString(R.string.LoginError));
                    alertDialog.setMessage(getResources().getString(R.string.networkerror));
                    alertDialog.setNegativeButton(getResources().getString(R.string.positivebutton), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }

                hideProgressDialog();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, such as a timeout, no connection or an HTTP error, ends
                // here; the progress dialog is hidden and the user can retry with OK.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // hide the progress dialog
                hideProgressDialog();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyPhoneNumber.this);
                alertDialog.setTitle(getResources().getString(R.string.LoginError));
                alertDialog.setMessage(getResources().getString(R.string.networkcheckmgs));
                alertDialog.setNegativeButton(getResources().getString(R.string.positivebutton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();

                    }
                });

                alertDialog.show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Form fields sent as the POST body; DeviceId is the ANDROID_ID read from secure
                // settings.
                Map<String, String> params = new HashMap<String, String>();
                params.put("msisdn", msidholder);
                String deviceID = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                params.put("DeviceId", deviceID);
                params.put("manufacturer", Build.MANUFACTURER);
                params.put("Version", Build.VERSION.RELEASE);
                params.put("OS", "android");
                params.put("PhNumber", phoneholder);
                params.put("CountryCode", "+" + countryholder);

                SharedPreferences pref = getSharedPreferences("defaultPreferences", MODE_PRIVATE);
                // The referrer is read from the "defaultPreferences" file and only sent when it is
                // non-empty.
                String referrer = pref.getString("referrer", "");
                if(referrer.length()>0) {

                    params.put("referrer", pref.getString("referrer", "" ));
                }
                // Timestamp in GMT with pattern yyyy-MM-dd HH:mm:ss, so the value does not depend
                // on the device's time zone.
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                s.setTimeZone(TimeZone.getTimeZone("GMT"));
                String format = s.format(new Date());

                params.put("DateTime", format);
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    // region alertDialog
    private void showAlertDialog(String title, String msg) {
        // Checks run in order: an empty number or code fails first, then unaccepted terms; only
        // when both pass is the confirmation shown.
        if (phoneNumber.getText().length() < 1 ||
                countryCode.getText().length() < 1) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyPhoneNumber.this);
            alertDialog.setMessage("Enter valid number");
            alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();

                }
            });

            alertDialog.show();
        } else if (!termsAndConditionsAccepted) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyPhoneNumber.this);
            alertDialog.setMessage("Please Accept Terms and Conditions");
            alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();

                }
            });
            alertDialog.show();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyPhoneNumber.this);
            String cCode = countryCode.getText().toString();
            // Example: code "1" and phone "5550100" show "+1 5550100" between the two prompt
            // strings.
            String confirmation = getResources().getString(R.string.We_will_be_verifying_the_phone_number) + ":\n\n+" + cCode + " " + phoneNumber.getText().toString() + "\n\n" + getResources().getString(R.string.Is_this_OK_or_would_you_like_to_edit_the_number);
            alertDialog.setMessage(confirmation);
            // Edit only dismisses the dialog, leaving the fields as typed so the user can correct
            // them.
            alertDialog.setNegativeButton(getString(R.string.Edit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();

                }
            });
            alertDialog.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    // OK starts the request; its response handler decides whether the flow moves
                    // on.
                    dialog.dismiss();
                    makeStringReq();
                }
            });
            alertDialog.show();
        }

    }//end of alert
    // endregion

}
