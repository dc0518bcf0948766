/*
 * Builds a launcher list from the class names in R.array.activity_000_classes. Each name is looked
 * up in the manifest for its label, and tapping a row starts the activity with that class name.
 */
package com.music.SalmanKhanSongs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the screens named in R.array.activity_000_classes by their manifest labels. */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The array is kept in the field because the click handler maps a row position back to a
        // class name through it.
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = getPackageManager();
        String[] labels = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                labels[i] = pm.getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A class the manifest does not declare is listed under its raw class name instead
                // of a label.
                labels[i] = classNames[i];
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows were built in array order, so position indexes classNames directly.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
