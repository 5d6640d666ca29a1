/*
 * Pairs two string arrays index by index into FeedbackOption entries and shows their variant names
 * in a plain list. A tap sends an ACTION_SENDTO intent with a mailto URI built from the chosen
 * entry's address. The options list is filled once in onCreate and read by both the adapter and
 * the click listener, so a list position means the same entry in both.
 */
package com.quavorio.smartlink.hts.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavorio.smartlink.R;
import com.quavorio.smartlink.hts.ui.Models.FeedbackOption;

import java.util.ArrayList;

/**
 * Lists the vehicle variants; choosing one opens an email to that variant's feedback address.
 */
public class FeedbackActivity extends Activity {

    /**
     * Shared by the adapter and the click listener; position i in the list is options.get(i).
     */
    private ArrayList<FeedbackOption> options = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        String[] names = getResources().getStringArray(R.array.feedback_variants);
        String[] mails = getResources().getStringArray(R.array.feedback_mails);
        // The loop is bounded by names, so feedback_mails needs at least as many entries as
        // feedback_variants; extra addresses are ignored.
        for (int i = 0; i < names.length; i++) {
            options.add(new FeedbackOption(names[i], mails[i]));
        }

        ListView list = findViewById(R.id.list_feedback);
        list.setAdapter(new ArrayAdapter<FeedbackOption>(this, android.R.layout.simple_list_item_1, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The root of simple_list_item_1 is a TextView; its default text, the item's
                // toString, is replaced by the variant name.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getVariantName());
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FeedbackOption option = options.get(position);
                // The URI is "mailto:" followed by the stored address exactly as it is.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + option.getMail()));
                startActivity(intent);
            }
        });
    }
}
