package com.britelio.cramat_lib.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.db.DBGeolog;
import com.britelio.cramat_lib.list.LazyAdapter;
import com.britelio.cramat_lib.upload.Upload;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages through records still waiting for upload, limit rows per page. It has prev/next buttons
 * and a refresh button that also starts an upload.
 */
public class ActivityPendingUploads extends ActivityBaseNavigation {

    /**
     * Page size. It is also the divisor for totalPages.
     */
    private int limit = 10;
    private Button prev, next, refresh;
    private ListView list;
    private LazyAdapter adapter;
    /**
     * Current page, 1-based. It is passed with limit to select10PendingRecords.
     */
    private int pCounter = 1;
    private int totalPages;
    private DBGeolog db;
    private ArrayList<HashMap<String, String>> listData = new ArrayList<>();
    private TextView heading, noRecords;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout add_layout = findViewById(R.id.add_layout);
        View child = getLayoutInflater().inflate(R.layout.pending_uploads, null);
        add_layout.addView(child);
        //Create DB Object
        db = new DBGeolog(this);
        //For previous Button
        previousButton();
        //For next Button
        nextButton();
        //For refresh button and upload
        refreshButton();

        getPendingRecordsList();

    }

    //For previous Button
    private void previousButton() {
        prev = findViewById(R.id.prev);
        prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The page stays clamped at 1, but the list is still cleared and reloaded.
                if (pCounter <= 1) {
                    pCounter = 1;
                } else {
                    pCounter--;
                }
                //Remove all data and notify to the adapter
                adapter.clearData();
                adapter.notifyDataSetChanged();

                getPendingRecordsList();
                Toast.makeText(getApplicationContext(), "Showing page-" + pCounter + " of " + totalPages, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //For next Button
    private void nextButton() {
        next = findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stops at the last page. With no records totalPages is 0, so the counter stays at
                // 1.
                if (pCounter < (totalPages)) {
                    pCounter++;
                }
                //Remove all data and notify to the adapter
                adapter.clearData();
                adapter.notifyDataSetChanged();
                //Fetch the records on the basis of pCounter position
                getPendingRecordsList();
                Toast.makeText(getApplicationContext(), "Showing page-" + pCounter + " of " + totalPages, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //For refresh button and upload
    private void refreshButton() {
        refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Remove all data and notify to the adapter
                if (listData.size() != 0) {
                    adapter.clearData();
                    adapter.notifyDataSetChanged();
                }
                //Update the Pending Uploads Screen
                getPendingRecordsList();
                //Start the upload
                new Upload(ActivityPendingUploads.this);
            }
        });
    }

    /**
     * Fetch total count of pending records from local DB and set total pages
     **/
    private void getCountPendingRecords() {
        Cursor c = null;
        try {
            db.open();
            c = db.countPendingRecords();
            if (c.moveToFirst()) {
                int totalRecords = c.getInt(c.getColumnIndex("totalRecords"));
                // Rounds up so a partial last page counts, e.g. 23 records with limit 10 give 3
                // pages. If the cursor has no row, totalPages keeps its previous value. The page
                // stays within them, after uploads that leave fewer pages.
                totalPages = (int) Math.ceil((float) totalRecords / limit);
                pCounter = Math.max(1, Math.min(pCounter, totalPages));
            }
            db.close();
        } finally {
            if (c != null)
                c.close();
        }
    }

    //Manage the view which are visible before loading the listview
    private void stuffBeforeLoadingList() {
        heading = findViewById(R.id.heading);
        noRecords = findViewById(R.id.noRecords);
        // The pager buttons stay hidden until a non-empty page has been loaded.
        prev.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
    }

    //Manage the view which are visible after loading the listview
    private void stuffAfterLoadingList() {
        prev.setVisibility(View.VISIBLE);
        next.setVisibility(View.VISIBLE);
    }

    /**
     * Fill arrayList with 10 pending records
     **/
    private void createArrayListFromLocalDatabaseTable() {
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.select10PendingRecords(limit, pCounter);
            if (cursor.moveToFirst()) {
                do {
                    float lat = cursor.getFloat(cursor.getColumnIndex("lat"));
                    float lon = cursor.getFloat(cursor.getColumnIndex("lon"));
                    float accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                    String imageName = cursor.getString(cursor.getColumnIndex("imageName"));
                    String category = cursor.getString(cursor.getColumnIndex("category"));
                    String capturedTimeStamp = cursor.getString(cursor.getColumnIndex("capturedTimeStamp"));
                    // A null category becomes empty, so the title reads " - imageName".
                    if (category == null) {
                        category = "";
                    }
                    String title = category + " - " + imageName;
                    String description = "Lat=" + Float.toString(lat) + " Lon=" + Float.toString(lon) + " Accuracy=" + Float.toString(accuracy);

                    HashMap<String, String> map = new HashMap<>();
                    map.put("title", title);
                    // The image name is also handed to LazyAdapter as the thumbnail key.
                    map.put("thumbnailUrl", imageName);
                    map.put("description", description);
                    map.put("timeStamp", capturedTimeStamp);

                    // adding HashList to ArrayList
                    listData.add(map);
                } while (cursor.moveToNext());
            }
            db.close();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void getAdapter() {
        // The Handler is bound to the thread that creates it, here the UI thread. So the posted
        // runnable touches the views on the UI thread even though a worker thread posts it.
        final Handler mHandler = new Handler();
        Thread thread = new Thread() {
            public void run() {
                Runnable mUpdateResults = new Runnable() {
                    public void run() {
                        list = findViewById(R.id.list);
                        adapter = new LazyAdapter(ActivityPendingUploads.this, listData);
                        list.setAdapter(adapter);
                        //Click event for single list row
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.upload_under_process), Toast.LENGTH_SHORT).show();

                            }
                        });

                    }
                };
                mHandler.post(mUpdateResults);
            }
        };
        thread.start();
    }


    private void getPendingRecordsList() {
        //Manage the view which are visible before loading the listview
        stuffBeforeLoadingList();
        //Fetch total count of pending records from local DB and set total pages
        getCountPendingRecords();
        //Fill arrayList with 10 pending records
        createArrayListFromLocalDatabaseTable();

        // With an empty page, only the no-records text shows. The heading is hidden and the pager
        // buttons stay hidden.
        if (listData.size() == 0) {
            noRecords.setText(getResources().getString(R.string.heading_no_pending_uploads));
            heading.setVisibility(View.GONE);
        } else {
            //Show pending uploads results
            heading.setVisibility(View.VISIBLE);
            noRecords.setText("");
            //call adapter
            getAdapter();
            //Manage the view which are visible after loading the listview
            stuffAfterLoadingList();
        }
    }

    //onBackPressed to dashboard activity
    @Override
    public void onBackPressed() {
        Intent backIntent = new Intent();
        // The dashboard is looked up by class name inside the app's own package. The host app must
        // therefore provide activities.ActivityDashboard.
        backIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".activities.ActivityDashboard"));
        startActivity(backIntent);
        finish();
    }
}
