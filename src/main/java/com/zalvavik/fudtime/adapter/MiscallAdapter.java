/*
 * Shows a list of call records as rows with the contact name, call type, a circular photo, a
 * direction icon and a formatted time, and lets the user call the contact back. Tapping a row
 * opens a dialog to pick an audio or video call, but only while a network connection is active.
 * The chosen type is first sent to a call-duration endpoint. A successful reply sets the allowed
 * call time in the session, starts the call and stores a new outgoing record in the local
 * database. The adapter reads the list it is given, and the field currentDateTimeString carries
 * the click time from the click handler into the later network reply.
 */
package com.zalvavik.fudtime.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zalvavik.fudtime.AudioVideoCall.CallingApis;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.CouchDbController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.model.Miscall_Model;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Binds each Miscall_Model to a row of the miscallsingleitem layout; the row count always equals
 * the size of the list passed to the constructor.
 */
public class MiscallAdapter extends RecyclerView.Adapter<MiscallAdapter.MyViewHolder> {

    /**
     * Used for resources, fonts, dialogs and toasts, and also cast to Activity in the click
     * handler, so callers must pass an Activity.
     */
    private Context mcontext;

    /**
     * Held by reference, not copied, so changes the caller makes show up after the RecyclerView is
     * told to refresh.
     */
    private List<Miscall_Model> misscallList;
    private List<Miscall_Model> removeall;
    private SessionMgr sessionMgr;
    /**
     * Shared by every bind; each bind replaces it with the outgoing or incoming icon before
     * setting it on the row.
     */
    private Drawable callIcon;
    /**
     * Written when a row is tapped and read later in the network reply, so it holds the time of
     * the most recent tap.
     */
    String currentDateTimeString;

    /**
     * Taken from the AppController singleton when the adapter is built; the callback uses it to
     * add the new call record.
     */
    CouchDbController db = AppController.getInstance().getDbController();
    private String TAG = MiscallAdapter.class.getSimpleName();

    /**
     * Only the context and the list are kept; the session manager singleton is fetched from the
     * same context.
     */
    public MiscallAdapter(Context activity, List<Miscall_Model> callList) {
        this.mcontext = activity;
        this.misscallList = callList;
        this.sessionMgr = SessionMgr.getInstance(activity);
    }


    /**
     * Caches the row's views once so each bind can reuse them without searching the layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, timeingcall, call_type;
        public ImageView Statuscall, Image, status;

        public RelativeLayout newMessageDatecall;

        /**
         * Each id must exist in the miscallsingleitem layout, or the matching field is null and
         * binding fails.
         */
        public MyViewHolder(View view) {
            super(view);


            Image = view.findViewById(R.id.userImage);
            name = view.findViewById(R.id.usernamecall);
            status = view.findViewById(R.id.callStatus);
            Statuscall = view.findViewById(R.id.Statuscall);
            timeingcall = view.findViewById(R.id.timeingcall);
            newMessageDatecall = view.findViewById(R.id.newMessageDatecall);
            call_type = view.findViewById(R.id.call_type);
        }
    }


    /**
     * Inflates with attachToRoot false so the RecyclerView can add the row itself, while the
     * parent still supplies the layout parameters.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.miscallsingleitem, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Fills one row from the model at this position and sets the tap handler that starts a call
     * back; a null model leaves the recycled row unchanged.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Captured as final because the click and network callbacks read the number, name and
        // picture from it later.
        final Miscall_Model call = misscallList.get(position);

        if (call != null) {

            holder.name.setText(call.getTo_from());
            holder.call_type.setText("- "+call.getCall_Type());

            Typeface ctf = Typeface.createFromAsset(mcontext.getAssets(), "fonts/Roboto-Medium.ttf");

            holder.name.setTypeface(ctf);
            holder.name.setTextColor(Color.parseColor("#252525"));

            // Both branches load the URL into a bitmap target that turns the result into a circle;
            // the placeholder shows while it loads.
            if (call.getPictureUrl() != null && !call.getPictureUrl().isEmpty()) {
                Glide.with(mcontext).load(call.getPictureUrl())
                        .asBitmap().fitCenter()
                        .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                        .into(new BitmapImageViewTarget(holder

                                .Image) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                // Replaces the plain bitmap Glide would set with a circular
                                // drawable made from the same image.
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(mcontext.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                holder.Image.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            } else {

                Glide.with(mcontext).load(call.getPictureUrl())
                        .asBitmap().fitCenter()
                        .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                        .into(new BitmapImageViewTarget(holder

                                .Image) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(mcontext.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                holder.Image.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }

            // "true" is a call placed from this phone; "accept" and "reject" are calls that came in
            if (call.getReceive_called().equals("true")) {

                callIcon = ContextCompat.getDrawable(mcontext, R.drawable.call_outgoing_call_icon);
                holder.status.setImageDrawable(callIcon);

            } else {
                callIcon = ContextCompat.getDrawable(mcontext, R.drawable.call_incoming_call_icon);
                holder.status.setImageDrawable(callIcon);
            }

            // The stored time is the date, a space, then the clock time, for example "05-03-2021
            // 14:30 PM", which splits into "05-03-2021", "14:30" and "PM".
            String mydate[] = call.getTime().split(" ");
            String last;
            // Only the clock part is converted, so "14:30" becomes "2:30 PM"; any third part such
            // as "PM" is not used.
            last = convert24to12hourformat(mydate[1]);
            // Locale.ENGLISH keeps the parse of the date part the same on devices set to other
            // locales.
            DateFormat readFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            boolean issameweek;
            try {
                Date date = readFormat.parse(mydate[0]);
                issameweek = isDateInCurrentWeek(date);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                String day;
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
                // a days array that starts on Sunday, for example Tuesday 3 gives days[2].
                String[] days = mcontext.getResources().getStringArray(R.array.days);
                if (calendar.get(Calendar.DAY_OF_WEEK) <= 7) {
                    day = days[calendar.get(Calendar.DAY_OF_WEEK) - 1];
                } else {
                    day = days[0];
                }

                // A date in the current week shows as a weekday name such as "Tuesday,  2:30 PM";
                // an older date shows the full "05-03-2021 2:30 PM".
                if (issameweek) {
                    holder.timeingcall.setText(day + ",  " + last);
                } else {
                    holder.timeingcall.setText(mydate[0] + " " + last);
                }

                Log.d("Alex same week", issameweek + " " + calendar.get(Calendar.DAY_OF_WEEK));


            } catch (ParseException e) {
                // unparseable date: the time text is left as it was
            }

            holder.newMessageDatecall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                }
            });

            // This listener replaces the one set just above, so it is the handler that runs when
            // the row is tapped.
            holder.newMessageDatecall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Created empty on each tap and filled only after the server approves the
                    // call, then stored as the new record.
                    final Map<String, String> miscallItem = new HashMap<String, String>();


                    AlertDialog.Builder builder;
                    // On Lollipop and later the dialog uses the platform's light Material alert
                    // theme; older versions use the default theme.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(mcontext, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(mcontext);
                    }
                    builder.setTitle(mcontext.getResources().getString(R.string.Start_Call));

                    // Formats the current time in the same pattern as stored records so the new
                    // record's time displays like the others.
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df3 = new SimpleDateFormat("dd-MM-yyyy HH:mm a");
                    currentDateTimeString = df3.format(c.getTime());

                    // Formatting to minutes and parsing back drops the seconds and milliseconds,
                    // so the id built from it changes only once per minute.
                    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm a");
                    Date date = null;
                    try {
                        date = df.parse(currentDateTimeString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Milliseconds since the epoch, at minute precision, used as the id of the new
                    // call record.
                    final long epoch = date.getTime();

                    // The positive button asks for an audio call (type "1") and the negative
                    // button for a video call (type "2"), so both choices go through the same
                    // duration check.
                    builder.setMessage(mcontext.getResources().getString(R.string.Start_Audio_Video_call))


                            .setPositiveButton(R.string.audio_call, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    callDuration("1", epoch, miscallItem);


                                }
                            })
                            .setNegativeButton(R.string.video_call, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    callDuration("2", epoch, miscallItem);


                                }
                            });

                    final ConnectivityManager conMgr = (ConnectivityManager)
                            mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // The dialog is shown only when an active network exists and reports itself
                    // available and connected; otherwise a toast explains that there is no
                    // connection.
                    if (conMgr.getActiveNetworkInfo() != null
                            && conMgr.getActiveNetworkInfo().isAvailable()
                            && conMgr.getActiveNetworkInfo().isConnected()) {


                        ((Activity) mcontext).runOnUiThread(new Runnable() {
                            public void run() {

                                builder.show();

                            }
                        });
                    } else

                    {
                        ((Activity) mcontext).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(mcontext, (mcontext).getResources().getString(R.string.No_Internet_Connection_Available), Toast.LENGTH_LONG).show();
                            }
                        });
                    }


                }

                // Posts the call type to the duration endpoint and, if the reply allows it, starts
                // the call and records it; nothing happens on the device until the reply arrives.
                private void callDuration(final String callType, final long epoch, final Map<String, String> miscallItem) {

                    // Tag used to cancel the request
                    String tag_string_req = "getAgentsPlansApiRequest";

                    // The listener runs when Volley delivers the response body as a string, which
                    // is parsed as JSON below.
                    StringRequest strReq = new StringRequest(Request.Method.POST,
                            Common.getMyCallDuration, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            Log.d(TAG, "resultb9 " + response);
                            try {
                                JSONObject jObj = new JSONObject(response);
                                // errNum "0" allows the call, "1" shows the not-enough-balance
                                // toast, and any other value is ignored; a missing key or bad JSON
                                // falls into the catch.
                                if (jObj.getString("errNum").equals("0")) {

                                    jObj.getInt("costOfCall");

                                    // "no limit" is stored as 25 minutes, 1500; otherwise
                                    // totalMinutes times 60, so 3.5 gives 210.0.
                                    if (jObj.getString("totalMinutes").equals("no limit")) {
                                        sessionMgr.setCallTime(25.0 * 60);

                                    } else {
                                        sessionMgr.setCallTime(jObj.getDouble("totalMinutes") * 60);
                                    }

                                    // Both branches store the same fields and differ only in the
                                    // call_type label and the flag passed to initiateCall, "0" for
                                    // audio and "1" for video.
                                    if (callType.equals("1")) {

                                        // receive_called is set to "true", so the new record later
                                        // binds with the outgoing icon.
                                        miscallItem.put("Phonenumber", call.getNumber());
                                        miscallItem.put("to_from", call.getTo_from());
                                        miscallItem.put("time", currentDateTimeString);
                                        miscallItem.put("pictureUrl", call.getPictureUrl());
                                        miscallItem.put("receive_called", "true");
                                        miscallItem.put("id", String.valueOf(epoch));
                                        miscallItem.put("call_type", "AUDIO CALL");
                                        Log.d("Alex caller", call.getNumber());
                                        CallingApis.initiateCall(mcontext, call.getNumber(), "0", call.getTo_from(), call.getPictureUrl());
                                        Common.callername = call.getTo_from();
                                        // The record is stored after the call starts, in the
                                        // document whose id AppController holds for call records.
                                        db.addnewmiscall(AppController.getInstance().getMiscallDocId(), miscallItem);


                                    } else if (callType.equals("2")) {

                                        miscallItem.put("Phonenumber", call.getNumber());
                                        miscallItem.put("to_from", call.getTo_from());
                                        miscallItem.put("time", currentDateTimeString);
                                        miscallItem.put("pictureUrl", call.getPictureUrl());
                                        miscallItem.put("receive_called", "true");
                                        miscallItem.put("id", String.valueOf(epoch));
                                        miscallItem.put("call_type", "VIDEO CALL");
                                        Log.d("Alex caller", call.getTo_from());
                                        CallingApis.initiateCall(mcontext, call.getNumber(), "1", call.getTo_from(), call.getPictureUrl());
                                        Common.callername = call.getTo_from();
                                        db.addnewmiscall(AppController.getInstance().getMiscallDocId(), miscallItem);
                                    }

                                } else if (jObj.getString("errNum").equals("1")) {
                                    // Shown on the main thread, since Volley delivers responses
                                    // there.
                                    Toast.makeText(mcontext, R.string.this_user_does_not_have_enough, Toast.LENGTH_LONG).show();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, "error" + error);

                        }
                    }) {


                        // Volley calls this when it builds the POST body; both branches first save
                        // the current user's phone number in the session.
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("callType", callType);

                            // An agent sends the listed contact's number as msisdn, and anyone
                            // else sends their own; isAgent is "0" in both cases.
                            if (sessionMgr.getIsAgent()) {
                                sessionMgr.setUserMsisdn(sessionMgr.getPhoneNumberOfCurrentUser());
                                params.put("msisdn", call.getNumber());
                                params.put("isAgent", "0");
                            } else {
                                sessionMgr.setUserMsisdn(sessionMgr.getPhoneNumberOfCurrentUser());
                                params.put("msisdn", sessionMgr.getPhoneNumberOfCurrentUser());
                                params.put("isAgent", "0");
                            }

                            return params;
                        }

                    };

                    // Waits up to 20 seconds with no retries, so a request that times out goes to
                    // the error listener, which only logs it.
                    strReq.setRetryPolicy(new DefaultRetryPolicy(20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    // Adding request to request queue
                    AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
                }

            });

        }

    }

    /**
     * Counts every entry, including null ones, which bind as blank rows.
     */
    @Override
    public int getItemCount() {
        return misscallList.size();
    }

    /**
     * Turns a 24-hour time such as "14:30" into "2:30 PM"; unparseable input is logged and null is
     * returned.
     */
    public String convert24to12hourformat(String d) {
        String datein12hour = null;
        try {
            // Pattern "H:mm" also accepts one-digit hours, so "9:05" parses the same as "09:05".
            SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
            Date dateObj = sdf.parse(d);
            System.out.println(dateObj);
            System.out.println(new SimpleDateFormat("h:mm a").format(dateObj));
            datein12hour = new SimpleDateFormat("h:mm a").format(dateObj);
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return datein12hour;
    }


    /**
     * Compares week of year and year in the default time zone and locale, so where a week starts
     * depends on the device's locale.
     */
    public static boolean isDateInCurrentWeek(Date date) {
        Calendar currentCalendar = Calendar.getInstance();
        int week = currentCalendar.get(Calendar.WEEK_OF_YEAR);
        int year = currentCalendar.get(Calendar.YEAR);
        Calendar targetCalendar = Calendar.getInstance();
        targetCalendar.setTime(date);
        int targetWeek = targetCalendar.get(Calendar.WEEK_OF_YEAR);
        int targetYear = targetCalendar.get(Calendar.YEAR);
        // Both the week and the year must match, so the same week number in a different year
        // returns false.
        return week == targetWeek && year == targetYear;
    }


}
