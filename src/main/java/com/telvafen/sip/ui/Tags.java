/*
 * Lets the user edit the tags of one call recording, then either save them to the recordings index
 * or delete the recording. The recording comes from the "recording" intent extra, resolved under
 * the recordings root, or is otherwise the last recording. Removing a tag marks the recording
 * dirty, and the dirty flag decides whether the accept button saves or deletes.
 */
package com.telvafen.sip.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.telvafen.sip.Global;
import com.telvafen.sip.recordings.Index;
import com.telvafen.sip.recordings.Recording;
import com.telvafen.sip.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Tags extends Activity {

	private static final String TAG = Global.tag("Tags");
	
	/**
	 * Distinct known tags, newest additions first, shared by every instance for the life of the
	 * process.
	 */
	private static List<String> cached = new ArrayList<String> ();
	private Recording recording, last;
	private ListView active;
	
	static {
		// Runs once at class load; a failure is only logged, which leaves the cache empty or
		// partly filled.
		try {
			Index index = getIndex();
			if (index != null) {
				List<Recording> records = index.lookup("type", Recording.Type.RECORDING.value()+"", 50);
				// prefill with at most 20 distinct tags
				outer:
				for (Recording r : records) {
					for (String s : r.getTags()) {
						if (cached.contains(s) == false) {
							cached.add(s);
							if (cached.size() == 20) {
								break outer;
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "failed prefilling cache", e);
		}
	}
	
	/**
	 * Updates the last recording in the index without opening the activity; errors are logged, not
	 * thrown.
	 */
	public static void saveRecord() {
		try {
			Recording recording = Recording.last(); 
			Global.getRecordings().update(recording);
		}
		catch (Exception e) {
			Log.e(TAG, "failed to save recording", e);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tags);

        // create active tags
        active = (ListView) findViewById(R.id.active);
        active.setAdapter(new ArrayAdapter<String> (
			this, R.layout.tag_item, android.R.id.text1
		));
        active.setVerticalScrollBarEnabled(false);
        active.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(
        		AdapterView<?> parent, View view, int position, long id
        	) {
        		// The list now differs from the indexed tags, so the recording is marked dirty and
        		// the button switches to saving.
        		adapter(active).remove(
        			(String)active.getItemAtPosition(position)
        		);
        		recording.setDirty(true);
        		((Button) findViewById(R.id.accept)).setText("Save");
        	}
		});
        
        // restore recording
        try {
			String name = getIntent().getStringExtra("recording");
			Log.d(TAG, "recording: "+name);
			if (StringUtils.isValid(name)) {
				recording = getIndex().restore(recordingFile(name));
				for (String s : recording.getTags()) {
					// Inserting each tag at position 0 reverses the order, so tags [a, b] show as
					// [b, a]; the save loop walks backwards to undo this.
					adapter(active).insert(s, 0);
				}
			}
			else {
				// With no name given, the last recording starts dirty, so the button offers to
				// save rather than delete.
				recording = Recording.last(); 
				recording.setDirty(true);
			}
			
	        // set activity title; the contact's name is shown, the number stays for the index
	        String user = Global.lookupName(this, recording.getNumber());
	        if (!StringUtils.isValid(user)) {
	        	user = recording.getNumber();
	        }
			setTitle("Call with "+user+" on "+recording.getDateFormatted());
        }
        catch (Exception e) {
        	Log.e(TAG, "failed parsing recording", e);
        	// Returning here matters, because the code below dereferences a recording that was not
        	// set up.
        	finish();
        	return;
        }
        
        // accept button changes text depending on dirty state
        final Button accept = (Button) findViewById(R.id.accept);
        if (recording.isDirty()) {
        	accept.setText("Save");
        }
        else {
        	accept.setText("Delete");
        }
        
        // accept button with tags and recording from activity
        accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (recording.isDirty()) {
					
					// generate tags for last recording
					recording.clearTags();
					final ArrayAdapter<String> active_adapter = adapter(active);
					// Walking from the last item back to index 0 re-adds the tags in their
					// original order; uncached tags are prepended to the shared cache.
					for (int i=active_adapter.getCount()-1; i>=0; i--) {
						String s = active_adapter.getItem(i);
						recording.addTag(s);
						if (cached.contains(s) == false) {
							cached.add(0, s);
						}
					}
					
					// reindex recording
					try {
						getIndex().update(recording);
						// The dirty flag is cleared only after a successful update, so a failed
						// write leaves it set.
						recording.setDirty(false);
					}
					catch (Exception e) {
						Log.e(TAG, "failed indexing recording "+recording.getName(), e);
					}
				}
				
				else {
					
					// delete recording and remove it from the index
					try {
						// Each failure is logged, and the activity finishes either way.
						recording.delete();
						getIndex().remove(recording);
					}
					catch (Exception e) {
						Log.e(TAG, "failed removing recording "+recording.getDate(), e);
					}
				}

				finish();
			}
		});
    }

    static Index getIndex() throws IOException {
    	return Global.getRecordings();
    }
    
    /**
     * Throws IOException when the canonical path is not under the canonical root plus a separator.
     * For example, "../x" resolves outside the root and is refused, and so is a sibling whose name
     * merely starts with the root's name.
     */
    private static File recordingFile(String name) throws IOException {
    	File file = new File(Recording.getRoot(), name);
    	String base = new File(Recording.getRoot(), "").getCanonicalPath();
    	if (!base.endsWith(File.separator)) {
    		base = base + File.separator;
    	}
    	if (!file.getCanonicalPath().startsWith(base)) {
    		throw new IOException("recording outside of recordings root: " + name);
    	}
    	return file;
    }
    
    ArrayAdapter<String> adapter(ListView list) {
    	return (ArrayAdapter<String>) list.getAdapter();
    }
}
