/*
 * Shows the current user's spending total for today, this month or this year. onCreate queues a
 * Volley request that fills the static price map, loads the profile picture, and starts a getStat
 * task. The task's constructor builds two query URLs from a start and end date for the chosen
 * range and shows the progress dialog. doInBackground fetches both bodies, and onPostExecute
 * multiplies each count by its price and writes the sum. The month and year buttons set range,
 * cancel the running task and start a new one.
 */
package com.zalvavik.fudtime.supnew;

import com.zalvavik.fudtime.utils.Common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Statistics extends BaseActivity implements View.OnClickListener{


    /**
     * Selects the period: 0 is today, 1 is this month, 2 is this year. The getStat constructor
     * reads it, so it must be set before a task is built.
     */
    int range;
    private ProgressDialog pDialog;
    private TextView Range, Username, Status;
    private ImageView profileImage;
    AlertDialog dialog;
    /**
     * The task started last; onClick and onDestroy cancel it through this field.
     */
    getStat downloader;
    /**
     * Only reset to 0 in this class, in onResume and requestCredits.
     */
    public static int spent = 0;


    /**
     * Prices as strings keyed by item id, filled by the requestCredits response and read by
     * getStat.onPostExecute with keys "1", "2", "5" and "201" to "214". It is static, so it is
     * shared by every instance and is cleared at each requestCredits call.
     */
    public static Map<String, String> creditsInformation = new HashMap<>();

    /**
     * Set in onCreate and onResume and cleared in onPause, so it points to this screen only while
     * it is in the foreground.
     */
    public static Statistics instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics);
        setTitle(R.string.statistic);
        instance = this;


        // The first getStat, started at the end of onCreate, therefore asks for today's figures.
        range = 0;

        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/robotoregular.ttf");

        // getActionBar can return null; catching that keeps the screen opening without the up
        // arrow.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }



        final SessionMgr sessionMgr = SessionMgr.getInstance(this);
        final String mypic = sessionMgr.getUserProfilePic();
        // The price request is queued before the first getStat. Both answers arrive on the main
        // thread, and the total can only use prices already stored in creditsInformation.
        requestCredits();

        Log.d("Profile Image Url", sessionMgr.getUserProfilePic() + " " + mypic );
        // The task's onPostExecute runs on the main thread after onCreate returns, so
        // profileImage, assigned further down, is set by then. Glide below also sets profileImage,
        // so the load that finishes last is the one shown.
        if (mypic != null && !mypic.isEmpty())
            new getBitmapFromurl().execute(mypic);

        final ViewGroup header = findViewById(R.id.profile);


        findViewById(R.id.btn_month).setOnClickListener(this);
        findViewById(R.id.btn_year).setOnClickListener(this);
        Range = findViewById(R.id.stat_range);
        Range.setText(R.string.stat_range_day);

        Username = header.findViewById(R.id.username);
        Status = header.findViewById(R.id.userstatus);
        Username.setTypeface(custom_font);
        Status.setTypeface(custom_font);

        // The status text is set only when it is not empty; otherwise the layout's own text stays.
        if (!SessionMgr.getInstance(this).getcurrentUserstatus().isEmpty()) {
            Status.setText(SessionMgr.getInstance(this).getcurrentUserstatus());
        }


        Username.setText(SessionMgr.getInstance(this).getnameOfCurrentUser());
        profileImage = header.findViewById(R.id.userprofile);
        final String pic = SessionMgr.getInstance(this).getUserProfilePic();

        // setResource wraps the loaded bitmap in a circular RoundedBitmapDrawable instead of
        // showing it square.
        if (pic != null && !pic.isEmpty())
            Glide.with(this).load(pic).asBitmap().fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                    .into(new BitmapImageViewTarget(profileImage) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            profileImage.setImageDrawable(circularBitmapDrawable);
                        }
                    });


        // The dialog must exist before any getStat is built, because the getStat constructor calls
        // pDialog.show().
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.Loading_mgs) +"...");
        pDialog.setCancelable(false);


        // First load, using range 0.
        downloader = new getStat(this);
        downloader.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        instance = null;
    }

    @Override
    protected void onDestroy() {
        // a download still running ends with this screen, and its dialog with it
        downloader.cancel(true);
        pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        spent = 0;



    }

    @Override
    public void onClick(View v) {
        // cancel(true) stops the old task's onPostExecute from running, so a late answer for the
        // old range cannot overwrite the new total. The new task's constructor resets the total to
        // "-" and updates the range label. No button returns to range 0.
        switch (v.getId()) {
            case R.id.btn_month:
                range = 1;
                downloader.cancel(true);
                downloader = new getStat(this);
                downloader.execute();
                break;

            case R.id.btn_year:
                range = 2;
                downloader.cancel(true);
                downloader = new getStat(this);
                downloader.execute();
                break;

            default:
                break;


        }
    }
    /**
     * Takes the top-left width-by-width square and keeps only the pixels inside the inscribed
     * circle. For example, a 200×300 input gives a 200×200 result cut from its top 200 rows. The
     * input is recycled, so callers must not use it afterwards.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {

        Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(circleBitmap);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas so that the corners outside the oval stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        // The oval's colour never shows; it only marks which pixels are opaque for the SRC_IN
        // step.
        canvas.drawOval(rectF, paint);
        // SRC_IN draws the source only where the destination (the oval) is already opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        bitmap.recycle();
        return circleBitmap;
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set right after super.onBackPressed so that it applies to this
        // screen's exit.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /*
    Get Credits information from payment Server
     */
    private void requestCredits(){

        String msisdn = SessionMgr.getInstance(Statistics.this).getPhoneNumberOfCurrentUser();


        // Old prices and spent are wiped before asking. If the request fails, the map stays empty
        // and the next total takes the catch path.
        creditsInformation.clear();
        spent = 0;
        Log.d("GETPRICES" , msisdn);

        Uri.Builder builder = Uri.parse(Common.AgentTOUSERMAP).buildUpon();
        builder.appendQueryParameter("msisdn", msisdn);

        Log.d("GETPRICES", "msisdn: " + SessionMgr.getInstance(this).getPhoneNumberOfCurrentUser());

        Log.d("GETPRICES", Common.AgentTOUSERMAP + "?msisdn="+msisdn);

        AppController.getInstance().getRequestQueue();


        // The body is expected to be JSON with a "data" array of objects holding "id" and "Cost".
        // Each id maps to its cost string, and a repeated id keeps the last value.
        StringRequest strReq = new StringRequest(Request.Method.GET,Common.AgentTOUSERMAP + "?msisdn="+msisdn, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {


                    Log.d("GETPRICES onResponse ON", response);
                    if (response != null) {

                        try {
                            JSONObject jObj = new JSONObject(response);

                            JSONArray arr = jObj.getJSONArray("data");
                            for (int k = 0 ; k < arr.length() ; k++){

                                creditsInformation.put(arr.getJSONObject(k).getString("id"), arr.getJSONObject(k).getString("Cost"));
                            }
                            Log.d("GETPRICES" , creditsInformation.toString());

                        } catch (JSONException e) {
                            Log.d("GETPRICES" , "catch");
                            // JSON error
                            e.printStackTrace();

                        }
                    }
                }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("GETBALANCE", "Error: " + error.getMessage());
            }

        }) {

        };


        // Each attempt waits up to 20000 ms, using Volley's default retry count and backoff.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "getCreditPlansApiRequest");


    }



    /**
     * Runs one statistics load. The constructor runs on the main thread to build URLs and show the
     * dialog, doInBackground downloads both bodies, and onPostExecute computes the total.
     */
    public class getStat extends AsyncTask<Void, Void, Void> {
        String url;
        Activity act;
        public int version = 0;
        /**
         * Both bodies start as "", so a failed download leaves an empty string that fails to parse
         * in onPostExecute.
         */
        String json = "";
        String urlStickers;
        String jsonStickers = "";

        public getStat(Activity act){
            String msisdn = SessionMgr.getInstance(Statistics.this).getPhoneNumberOfCurrentUser();
            // today is moved to tomorrow and serves as the end date. yesterday is the start date:
            // today for range 0, day 1 of this month for range 1, and the first day of January for
            // range 2. On the 15th of a month, range 1 gives days=1 and daye=16.
            Calendar today = Calendar.getInstance(), yesterday = Calendar.getInstance();
            // DAY_OF_YEAR arithmetic rolls over month and year ends, so on a month's last day the
            // end date falls in the next month.
            today.add(Calendar.DAY_OF_YEAR, 1);
            ((TextView)(findViewById(R.id.stat_total))).setText("-");

            switch (range){
                case 0: Range.setText(R.string.stat_range_day); break;
                case 1:
                    yesterday.set(Calendar.DAY_OF_MONTH, 1);
                    Range.setText(R.string.stat_range_month);
                    break;
                case 2:
                    yesterday.set(Calendar.DAY_OF_MONTH, 1);
                    yesterday.set(Calendar.MONTH, 0);
                    Range.setText(R.string.stat_range_year);
                    break;
            }

            // Calendar months are zero-based, hence the +1 in months and monthe. The
            // years/months/days parameters give the start date and yeare/monthe/daye the end date.
            url = Common.GetStat + "?msisdn="
                    + msisdn
                    + "&years="+yesterday.get(Calendar.YEAR)
                    + "&months="+(yesterday.get(Calendar.MONTH) + 1)
                    + "&days="+yesterday.get(Calendar.DAY_OF_MONTH);

            url += "&yeare="+today.get(Calendar.YEAR)
                    + "&monthe="+(today.get(Calendar.MONTH) + 1)
                    + "&daye="+today.get(Calendar.DAY_OF_MONTH);


            // Asks the sticker endpoint for the same date range.
            urlStickers = Common.GetStatStickers + "?msisdn="
                    + msisdn
                    + "&years="+yesterday.get(Calendar.YEAR)
                    + "&months="+(yesterday.get(Calendar.MONTH) + 1)
                    + "&days="+yesterday.get(Calendar.DAY_OF_MONTH);

            urlStickers += "&yeare="+today.get(Calendar.YEAR)
                    + "&monthe="+(today.get(Calendar.MONTH) + 1)
                    + "&daye="+today.get(Calendar.DAY_OF_MONTH);

            Log.d("stats", url);
            Log.d("stats stickers", urlStickers);

            this.act = act;

            // Showing the dialog here requires building the task on the main thread.
            pDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed before parsing, so it closes even when parsing fails.
            pDialog.dismiss();

            try {
                JSONObject json_obj = new JSONObject(json);
                json_obj = json_obj.getJSONObject("response");



                // Each text message counts a fixed 2. Image, video and audio counts are multiplied
                // by the prices under ids "1", "2" and "5". Calls and broadcasts are added as
                // given. For example, 3 texts plus 2 images priced "4" gives 6 + 8 = 14.
                int textInt = json_obj.getInt("textMessage") * 2;
                int imageInt = Integer.valueOf(creditsInformation.get("1")) * json_obj.getInt("imageMessage");
                int videoInt = Integer.valueOf(creditsInformation.get("2")) * json_obj.getInt("videoMessage");
                int audioInt = Integer.valueOf(creditsInformation.get("5")) * json_obj.getInt("audioMessage");
                int audioCallInt = json_obj.getInt("audioCall");
                int videoCallInt = json_obj.getInt("videoCall");
                int broadCastInt = json_obj.getInt("broadCast");

                JSONObject json_obj_stickers = new JSONObject(jsonStickers);
                json_obj_stickers = json_obj_stickers.getJSONObject("response");

                // Sticker n is priced by id 200+n, so "sticker1" uses "201" and so on up to
                // "sticker14" with "214".
                int sticker1Int = Integer.valueOf(creditsInformation.get("201")) *json_obj_stickers.getInt("sticker1");
                int sticker2Int = Integer.valueOf(creditsInformation.get("202")) *json_obj_stickers.getInt("sticker2");
                int sticker3Int = Integer.valueOf(creditsInformation.get("203")) * json_obj_stickers.getInt("sticker3");
                int sticker4Int = Integer.valueOf(creditsInformation.get("204")) * json_obj_stickers.getInt("sticker4");
                int sticker5Int = Integer.valueOf(creditsInformation.get("205")) * json_obj_stickers.getInt("sticker5");
                int sticker6Int = Integer.valueOf(creditsInformation.get("206")) * json_obj_stickers.getInt("sticker6");
                int sticker7Int = Integer.valueOf(creditsInformation.get("207")) * json_obj_stickers.getInt("sticker7");
                int sticker8Int = Integer.valueOf(creditsInformation.get("208")) * json_obj_stickers.getInt("sticker8");
                int sticker9Int = Integer.valueOf(creditsInformation.get("209")) * json_obj_stickers.getInt("sticker9");
                int sticker10Int = Integer.valueOf(creditsInformation.get("210")) * json_obj_stickers.getInt("sticker10");
                int sticker11Int = Integer.valueOf(creditsInformation.get("211")) * json_obj_stickers.getInt("sticker11");
                int sticker12Int = Integer.valueOf(creditsInformation.get("212")) * json_obj_stickers.getInt("sticker12");
                int sticker13Int = Integer.valueOf(creditsInformation.get("213")) * json_obj_stickers.getInt("sticker13");
                int sticker14Int = Integer.valueOf(creditsInformation.get("214")) * json_obj_stickers.getInt("sticker14");

                Log.d("stats", "sticker:"+json_obj_stickers.getInt("sticker1"));

                // Everything is summed as int and shown as plain digits.
                int all = textInt + imageInt + videoInt + audioInt +
                        audioCallInt + videoCallInt + broadCastInt + sticker1Int
                        + sticker2Int + sticker3Int + sticker4Int + sticker5Int
                        + sticker6Int + sticker7Int + sticker8Int + sticker9Int
                        + sticker10Int + sticker11Int + sticker12Int + sticker13Int
                        + sticker14Int;

                ((TextView)(findViewById(R.id.stat_total))).setText(""+all);

            } catch (JSONException | NumberFormatException e) {
                // a missing answer or price leaves the total at "-"
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Each download has its own try block, so a failure on the first one still lets the
            // sticker download run.
            try {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    // Lines are rejoined with '\n', which keeps the body parseable as JSON.
                    total.append(line).append('\n');
                }
                json = total.toString();

                Log.w("stat", json);

                is.close();
            }catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }




            // Same read loop as above, for the sticker counts.
            try {
                URL aURL = new URL(urlStickers);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line).append('\n');
                }
                jsonStickers = total.toString();

                Log.w("stat", jsonStickers);

                is.close();
            }catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }
    }

    /**
     * Downloads the picture at urls[0] off the main thread and shows it circle-cropped on
     * profileImage.
     */
    private class getBitmapFromurl extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap map = null;
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();
                urlcon.setDoInput(true);
                urlcon.connect();
                InputStream in = urlcon.getInputStream();
                map = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();

            }
            // Stays null when the download or decoding fails, and onPostExecute then leaves the
            // image unchanged.
            return map;
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            super.onPostExecute(b);
            if (b != null) {


                // getCircleBitmap recycles b, so only circularImage may be used from here on.
                Bitmap circularImage = getCircleBitmap(b);
                profileImage.setImageBitmap(circularImage);

            }
        }
    }
}
