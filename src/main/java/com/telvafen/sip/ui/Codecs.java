/*
 * Screen for choosing and ordering codecs. The adapter loads the supported codecs once and sorts
 * them by saved position. Tapping a row flips its checkbox and saves the enabled flag under the
 * codec's id. Dragging a row moves it and rewrites every codec's position under its position key,
 * so the saved order matches the list.
 */
package com.telvafen.sip.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvafen.sip.Codec;
import com.telvafen.sip.Global;
import com.telvafen.sip.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Codecs extends Activity
{

	//
	// Constants
	//

	/** Trace tag */
	private static final String TAG = Global.tag("Codecs");

	//
	// Fields
	//

	private SharedPreferences prefs;
	private CodecAdapter adapter;
	private TouchListView list;

	//
	// Public
	//

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.codecs);
		// Must be set before the adapter is built, since its constructor reads codecs through
		// these preferences.
		prefs = Preferences.getShared(this);
		adapter = new CodecAdapter(this);

		list = (TouchListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setVerticalScrollBarEnabled(false);
		list.setSelectionAfterHeaderView();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row's own checkbox is flipped first, and its new state is what gets saved,
				// so view and preference stay in step.
				CheckBox active = (CheckBox) view.findViewById(R.id.active);
				active.setChecked(!active.isChecked());

				SharedPreferences.Editor e = Codecs.this.prefs.edit();
				// getItem returns null for a position past the end, which would throw here.
				e.putBoolean(adapter.getItem(position).getId(), active.isChecked());
				e.commit();
			}
		});
		list.setDropListener(new TouchListView.DropListener()
		{
			public void drop(int from, int to)
			{
				Log.d(TAG, "drop: " + from + "/" + to);
				adapter.update(from, to);
			}
		});
	}

	class CodecAdapter extends BaseAdapter
	{

		//
		// Fields
		//

		private List<Codec> results = new ArrayList<Codec>();

		//
		// Public
		//

		CodecAdapter(Context context)
		{
			// Sorted by ascending getPos, e.g. saved positions 2, 0, 1 list those codecs as 0, 1,
			// 2.
			for (Codec codec : Codec.getSupportedCodecs(prefs))
				results.add(codec);
			Collections.sort(results, new Comparator<Codec>()
			{
				public int compare(Codec c1, Codec c2)
				{
					return c1.getPos() - c2.getPos();
				}
			});
		}

		void update(int from, int to)
		{
			// to indexes the list after removal, e.g. [A,B,C] with from 0 and to 2 becomes
			// [B,C,A].
			results.add(to, results.remove(from));
			SharedPreferences.Editor e = prefs.edit();
			// Every codec gets its index rewritten, not only the moved one, so saved positions
			// stay a dense 0..n-1 run.
			for (int i = 0; i < results.size(); i++)
				e.putInt(results.get(i).getPosId(), i);
			e.commit();
			notifyDataSetChanged();
		}

		public int getCount()
		{
			return results.size();
		}

		public Codec getItem(int position)
		{
			return position < results.size() ? results.get(position) : null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.codec_item, parent, false);
				Codec c = getItem(position);

				CheckBox active = (CheckBox) convertView.findViewById(R.id.active);
				// A non-focusable checkbox lets the row click reach the list's item click
				// listener, which does the toggling.
				active.setFocusable(false);
				active.setChecked(c.isEnabled());

				((TextView) convertView.findViewById(android.R.id.title)).setText(c.getTitle());
				((TextView) convertView.findViewById(android.R.id.summary)).setText(c.getSummary());
				((TextView) convertView.findViewById(android.R.id.summary))
						.setVisibility(StringUtils.isValid(c.getSummary()) ? View.VISIBLE : View.GONE);
			}
			catch (Exception e)
			{
				// Errors are logged and the view is returned as far as it was filled.
				Log.e(TAG, "failed filling view", e);
			}
			return convertView;
		}
	}
}
