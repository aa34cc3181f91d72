/*
 * Shows a list of screen titles from one string array and, on a tap, starts the activity whose
 * class name sits at the same position in a parallel array; the options menu opens the about
 * screen.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen ("activity 000"): lists the app's screens by title and opens the one tapped.
 */
public class MivorioMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mivorio_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Final so the click listener can read it; it must have an entry for every title, in the
        // same order.
        final String[] screens = getResources().getStringArray(R.array.activity_000_screens);
        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName() takes a full class name, and a name with no matching activity
                // makes startActivity() throw ActivityNotFoundException.
                startActivity(new Intent().setClassName(MivorioMainActivity.this, screens[position]));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mivorio_main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, MivorioAboutActivity.class));
            // Returning true marks the item as handled, so the default handling is skipped.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
