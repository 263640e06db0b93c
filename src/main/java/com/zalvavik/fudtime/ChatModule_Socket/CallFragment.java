/*
 * Fills the calls tab from the call log document in AppController's store. The list is rebuilt in
 * onResume rather than onCreateView, so calls logged while the tab was away appear when it
 * returns. The adapter holds this same list object, so clearing it, refilling it and calling
 * notifyDataSetChanged updates the view.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.adapter.MiscallAdapter;
import com.zalvavik.fudtime.model.Miscall_Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The calls tab: the call log from the local store, newest first, read again each time it shows.
 */
public class CallFragment extends Fragment {
    /**
     * Shared with the adapter; it is changed in place and never replaced.
     */
    private final List<Miscall_Model> calls = new ArrayList<>();
    private MiscallAdapter adapter;
    private TextView empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calls, container, false);
        RecyclerView rv = view.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new MiscallAdapter(getActivity(), calls);
        rv.setAdapter(adapter);
        empty = view.findViewById(R.id.userMessagechat);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        calls.clear();
        AppController ac = AppController.getInstance();
        for (Map<String, Object> c : ac.getDbController().getAllMiscalls(ac.getMiscallDocId())) {
            Miscall_Model call = new Miscall_Model();
            // A missing key gives a null field rather than an error, since casting null to String
            // succeeds.
            call.setNumber((String) c.get("Phonenumber"));
            call.setTo_from((String) c.get("to_from"));
            call.setTime((String) c.get("time"));
            call.setPictureUrl((String) c.get("pictureUrl"));
            call.setReceive_called((String) c.get("receive_called"));
            call.setCall_Type((String) c.get("call_type"));
            call.setId((String) c.get("id"));
            calls.add(call);
        }
        // Reversing the stored order puts the last stored call at the top.
        Collections.reverse(calls);
        // The empty-state text shows only when the log has no entries.
        empty.setVisibility(calls.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }
}
