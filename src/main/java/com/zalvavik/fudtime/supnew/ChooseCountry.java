/*
 * Shows the country names in a list. On a tap it returns that row's name and code to the caller
 * with RESULT_OK and closes.
 */
package com.zalvavik.fudtime.supnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvavik.fudtime.R;

/**
 * Lists the countries; the one picked goes back as "MESSAGE" (its name) and "CODE" (its dial code
 * without '+').
 */
public class ChooseCountry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_country);
        final String[] names = getResources().getStringArray(R.array.country_list);
        // names and codes are parallel arrays read at the same index, so both resources must list
        // the countries in the same order and with the same length.
        final String[] codes = getResources().getStringArray(R.array.country_code);
        ListView list = findViewById(R.id.countryList);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("MESSAGE", names[position]).putExtra("CODE", codes[position]));
                // Finishing right after setResult delivers the pick. Backing out instead leaves
                // the caller with the default canceled result.
                finish();
            }
        });
    }
}
