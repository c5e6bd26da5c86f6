/*
 * Debug picker that lists every preset from the presets content URI with its container name,
 * sorted by container type, and returns the chosen preset to the caller. A tap queries that single
 * preset again by id. The activity then finishes with RESULT_OK, carrying the container URI joined
 * with its extra, the fragment, the list position and the id. The caller can pass "pos" back in
 * the launching intent to reopen the list scrolled to the same row.
 */
package com.lanvobex.milk_debug;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.lanvobex.milk.data.RestMilk;

public class ListActivity extends android.app.ListActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "ListActivity";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        setContentView(R.layout.activity_milk_debug_list);

        
        // SimpleCursorAdapter needs a column named _id, hence that alias. The name and cont_name
        // aliases are the columns mapped into the two text views.
        Cursor c = getContentResolver().query( RestMilk.Presets.getUri(), 
    			new String[] { "milk_presets._id AS _id" , "milk_presets.name AS name", "milk_presets.author AS author", "milk_preset_containers.name AS cont_name "},
    			null, null, "milk_preset_containers.type" );
        
        // The activity deactivates and closes this cursor as part of its own lifecycle, so it is
        // not closed here.
        startManagingCursor( c );
        Log.w(TAG, "onCreate cursor count=" + c.getCount() );
        
		setListAdapter( new SimpleCursorAdapter( this, android.R.layout.simple_list_item_2, c,
				new String[] { "name", "cont_name" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0 ) );
		ListView lv = (ListView)findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);
		// Scrolls to the position passed by the caller, or to row 0 when none was given.
		lv.setSelection(getIntent().getIntExtra("pos", 0));
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// Fades the debug text view to full opacity over 500 ms each time the activity resumes.
		findViewById(R.id.debug_text).animate().alpha(1f).setDuration(500);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if( id == R.id.action_settings ) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int pos, long id ) {
		ALog.e(TAG, "id=" + id);
		// The id passed to onItemClick is the row's _id, appended as a path segment to address
		// that one preset.
		Cursor c = getContentResolver().query( RestMilk.Presets.getUri().buildUpon().appendEncodedPath( Long.toString( id ) ).build(), 
    			new String[] { "milk_preset_containers.uri||milk_preset_containers.uri_extra" , "milk_presets.fragment" },
    			null, null, null );
		if( c != null ) {
			// When the row is missing, no result is set and the activity stays open; the cursor is
			// closed either way.
			if( c.moveToFirst() ) {
				final String uri = c.getString( 0 );
				final String fragment = c.getString( 1 );
				ALog.w(TAG, "uri=" + uri + " fragment=" + fragment);
				
				// The uri value is an SQL concatenation of the container's uri and uri_extra
				// columns; in SQLite, a NULL in either column makes the whole result NULL.
				setResult( RESULT_OK, new Intent().putExtra( "uri", uri ).putExtra("fragment", fragment).putExtra("pos", pos).putExtra("id", id) );
				finish();
			}
			c.close();
		}
	}
}
