/*
 * Shows a searchable list of call recordings, plays one at a time with MediaPlayer and lets the
 * user delete them. onCreate takes the phone from Desktop and finishes at once if there is none;
 * otherwise it wires the list, the digit keypad, the back button and three colour filters, all of
 * which end in launchQuery. launchQuery runs RecordingAdapter.lookup on an AsyncTask thread, which
 * queries the recordings Index and hands the filtered list to the UI thread through handler.
 * startPlaying and stopPlaying share m_mediaPlayer, m_playingRec and guardian, and a
 * PlayerGuardian thread stops playback once the recording's duration has elapsed. An incoming call
 * closes the activity while it has window focus.
 */
package com.telvafen.sip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvafen.sip.Global;
import com.telvafen.sip.SipClient;
import com.telvafen.sip.recordings.Index;
import com.telvafen.sip.recordings.Recording;
import com.telvafen.sip.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

public class Recordings extends Activity {
  private final static String TAG = Global.tag("Recordings");
  private RecordingAdapter adapter;
  private PlayerGuardian guardian;
  private Handler handler;
  /**
   * Mirrors window focus; the incoming-call listener reads it to decide whether to close the
   * activity.
   */
  private AtomicBoolean foreground = new AtomicBoolean(false);
  private Button number;
  private ImageButton back;
  private View keypad;
  private ListView list;
  /**
   * Digits typed on the keypad; kept apart from the number button's text, though changeQuery edits
   * both the same way.
   */
  private String query;
  private SipClient.Listener listener;

  /**
   * At most one player exists; it is non-null only between its creation in startPlaying and its
   * release in stopPlaying.
   */
  private MediaPlayer m_mediaPlayer = null;

  private Recording m_playingRec = null;

  private SipClient m_phone = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      m_phone = Desktop.getPhone(null);
      // Without a phone client the activity finishes and none of the views or the adapter are set
      // up.
      if (null != m_phone)
      {
        setContentView(R.layout.recordings);

        adapter = new RecordingAdapter(this);
        list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setVerticalScrollBarEnabled(false);
        list.setSelectionAfterHeaderView();
        // A tap toggles playback of the tapped recording.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Recording r = adapter.getItem(position);
            if (r != null) {
              if (r.isPlaying()) {
                stopPlaying(r);
              } else {
                startPlaying(r);
              }
            }
          }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          // The dialog buttons act on the recording that was long-clicked, even when a lookup has
          // refreshed the list since.
          public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            final Recording r = adapter.getItem(position);
            if (r != null) {
              AlertDialog.Builder builder = new AlertDialog.Builder(Recordings.this);
              builder.setPositiveButton("Play",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  if (!r.isPlaying()) {
                    startPlaying(r);
                  }
                }
              })
              .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  if (r.isPlaying()) {
                    stopPlaying(r);
                  }
                  adapter.remove(r);
                }
              });
              AlertDialog alert = builder.create();
              alert.show();
            }
            return true;
          }
        });

        keypad = findViewById(R.id.keypad);
        number = (Button) findViewById(R.id.number);
        back   = (ImageButton) findViewById(R.id.back);

        // Each key of Digit.DIGITS is a view id; ids with no view in this layout are skipped.
        Collection<Integer> buttons = Digit.DIGITS.keySet();
        for (final Integer i : buttons) {
          final FancyButton d = (FancyButton) findViewById(i);
          if (d != null) {
            d.init(Digit.DIGITS.get(i), null);
            d.setOnClickListener(new OnClickListener() {
              public void onClick(View v) {
                changeQuery(d.digit());
              }
            });
          }
        }

        // A short tap removes the last typed character.
        back.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            changeQuery(null);
          }
        });

        // A long press empties query and display first, so the following changeQuery(null) has
        // nothing left to trim and only re-runs the lookup.
        back.setOnLongClickListener(new OnLongClickListener() {
          public boolean onLongClick(View v) {
            query = "";
            number.setText("");
            changeQuery(null);
            return true;
          }
        });

        // All three colour filters start on; tapping one relaunches the lookup after
        // Global.sleep(100), and lookup then reads each filter's state.
        int[] onOffButtons = { R.id.red, R.id.orange, R.id.green };
        for (int c : onOffButtons) {
          OnOffButton b  = (OnOffButton) findViewById(c);
          b.setOn(true);
          b.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              launchQuery(100);
            }
          });
        }

        query = "";
        // Created on the UI thread so the adapter takes a background lookup's results there.
        // The message's what value, the result count, is not read.
        handler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
            if (adapter != null) {
              // The whole list is replaced; the cast holds because lookup always posts a
              // List<Recording>.
              adapter.results = (List<Recording>) msg.obj;
              adapter.notifyDataSetChanged();
            }
          }
        };

        // The keypad, number and back button start hidden; INVISIBLE keeps their layout space.
        hideKeypad(true);
        listener = new SipClient.ListenerAdapter() {
          public void onIncoming(int id) {
            if (foreground.get()) {
              finish();
            }
          }
        };

        m_phone.addListener(listener);
      }
      else
        finish();
  }

  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    foreground.set(hasFocus);
  }

  @Override
  protected void onPause() {
    // Stopping here keeps audio from going on in the background; null clears every playing flag.
    stopPlaying(null);
    super.onPause();
  }


  @Override
  protected void onResume() {
    super.onResume();
    // Every resume reloads the list, so recordings made while away appear.
    launchQuery();
  }

  @Override
  protected void onDestroy() {
    if (m_phone != null) {
      stopPlaying(null);
      if (listener != null) {
        m_phone.removeListener(listener);
      }
    }
    super.onDestroy();
  }

  private void hideKeypad(boolean hide) {
      keypad.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
      number.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
      back.setVisibility(!hide ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * A non-null entry appends its index to both query and display; null trims one character from
   * each. Example: query "23" plus an entry of index 4 gives "234", then null gives "23". Each
   * change relaunches the lookup at once.
   */
  private void changeQuery(Digit entry) {
    if (entry != null) {
      query += entry.index;
    } else if (query.length() > 0) {
      query = query.substring(0, query.length() - 1);
    }
    String s = number.getText().toString();
    if (entry != null) {
      s += entry.index;
    } else if (s.length() > 0) {
      s = s.substring(0, s.length() - 1);
    }
    number.setText(s);
    launchQuery();
  }

  private void launchQuery() {
    launchQuery(0);
  }

  /**
   * The lookup runs off the UI thread; when several tasks overlap, whichever posts its message
   * last sets the list.
   */
  private void launchQuery(final int sleep) {
    if (adapter != null) {
      this.setProgressBarIndeterminateVisibility(true);
      new AsyncTask<Void,Void,Void>() {
        public Void doInBackground(Void... x) {
          Global.sleep(sleep);
          adapter.lookup();
          return null;
        }
      }.execute();
    }
  }

  /**
   * Any current playback is stopped first, so only one player and one guardian exist at a time.
   */
  private void startPlaying(final Recording r) {

    if(null != m_playingRec)
               {
      stopPlaying(m_playingRec);
      m_playingRec = null;
    }
    stopPlaying(r);

    // Recordings with zero or negative duration are never played.
    if ((null != r) && (r.getDuration() > 0)) {
      Uri path = Uri.parse(r.getFile().getAbsolutePath());

      m_mediaPlayer = new MediaPlayer();
      boolean bFailed = false;

      try
               {
        m_mediaPlayer.setDataSource(this, path);
        m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        m_mediaPlayer.setLooping(false);
        // prepare runs synchronously; any exception during setup marks the attempt as failed.
        m_mediaPlayer.prepare();
      }
               catch (Exception e)
               {
        bFailed = true;
      }

      if (!bFailed)
               {
        if(null != m_phone) {
          // The device's own media playback is paused before ours starts; stopPlaying resumes it.
          m_phone.pauseDeviceMediaPlayer();
        }
        m_mediaPlayer.start();
        // A start that leaves the player not playing counts as a failure too.
        if (m_mediaPlayer.isPlaying()) {
          bFailed = false;
        } else {
          bFailed = true;
        }
      }

      if(bFailed)
               {
        // Failure releases the half-made player through the normal stop path.
        stopPlaying(null);
      }
               else
               {
        m_playingRec = r;
        // The guardian ends playback when the recording's duration has passed.
        guardian = new PlayerGuardian(r);
        guardian.start();
        adapter.setPlaying(r, true);
      }
    }
  }


  /**
   * Releases the player, resumes device media unless the phone is ringing, and clears all playing
   * flags; r only decides whether a pause follows the resume and which recording gets its flag
   * explicitly cleared.
   */
  private void stopPlaying(final Recording r) {

    if(null != m_mediaPlayer)
               {
      m_mediaPlayer.stop();
      m_mediaPlayer.release();
      m_mediaPlayer = null;
    }

    if((null != m_phone) && !m_phone.isRinging())
    {
      if(m_phone.resumeDeviceMediaPlayer() && (null!=r))
      {
        // The pause happens only when the resume succeeded and r is non-null; calls with null from
        // onPause, onDestroy and a failed start skip it.
        Global.sleep(200);
      }
    }

    if(null != m_playingRec)
    {
      m_playingRec = null;
    }
    if (guardian != null) {
      // requestStop only sets a flag; the thread leaves its loop after its current sleep.
      guardian.requestStop();
      guardian = null;
    }
    adapter.setPlaying(r, false);
  }

  /**
   * Shared index from Global, used by lookup and remove.
   */
  Index getIndex() throws IOException {
    return Global.getRecordings();
  }

  /**
   * Backs the list with results, which the handler replaces after each lookup; rows are built in
   * getView and playing or selected state lives on the Recording objects.
   */
  class RecordingAdapter extends BaseAdapter {
    private List<Recording> results;
    private LayoutInflater inflater;
    RecordingAdapter(Context context) {
      results = new ArrayList<Recording>();
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public int getCount() {
      return results.size();
    }
    public Recording getItem(int id) {
      // A position past the end yields null; the click handlers check for it.
      return id < results.size()? results.get(id) : null;
    }
    public long getItemId(int position) {
      return position;
    }
    List<Recording> all() {
      List<Recording> result = new ArrayList<Recording>();

      // Each restored file is inserted at the front, so the result is in reverse listFiles order;
      // a file that fails to restore is logged and skipped.
      for (File f : Recording.getRoot().listFiles()) {
        try {
          if (f.isFile()) {
            result.add(0, getIndex().restore(f));
          }
        } catch (Exception e) {
          Log.e(TAG, "failed parsing recording "+f.getName(), e);
        }
      }
      return result;
    }
    /**
     * Reuses the recycled row when given; any exception is logged so the row is still returned.
     */
    public View getView(int position, View view, ViewGroup parent) {
      try {
        if (view == null) {
          view = inflater.inflate(R.layout.recording_item, parent, false);
        }
        final Recording r = getItem(position);

        ImageView icon = (ImageView) view.findViewById(R.id.action);
        icon.setImageResource(r.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // The icon toggles playback the same way a row tap does.
        icon.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            if (r.isPlaying()) {
              stopPlaying(r);
            } else {
              startPlaying(r);
            }
          }
        });
        RecordingItem e = (RecordingItem) view.findViewById(R.id.entry);
        e.setColor(Color.GREEN);

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(r.getNumber());

        TextView tags = (TextView) view.findViewById(R.id.tags);
        tags.setText(r.getFormattedTags());

        TextView date = (TextView) view.findViewById(R.id.date);
        date.setText(r.getDateFormatted());

        TextView duration = (TextView) view.findViewById(R.id.duration);
        // Duration is shown as whole seconds.
        duration.setText(r.getDuration()+" s");

      } catch (Exception x) {
        x.printStackTrace();
      }
      return view;
    }
    void remove(Recording r) {
      // Only recordings still in the list are deleted; if deleting the file or index entry fails,
      // the row is already gone and the error is only logged.
      if (results.remove(r)) {
        try {
          r.delete();
          getIndex().remove(r);
        } catch (Exception x) {
          Log.e(TAG, "failed removing recording "+r.getDate(), x);
        }
        notifyDataSetChanged();
      }
    }
    /**
     * Called from the AsyncTask thread. The last selected recording is remembered and reselected
     * by name in the new results, which the list takes on the UI thread.
     */
    void lookup() {
      Recording selected = null;
      for (Recording r : results) {
        if (r.isSelected()) {
          selected = r;
        }
      }

      final List<Recording> found = new ArrayList<Recording>();
      try {
        Index index = getIndex();
        if (index != null) {
          StringBuffer buf = new StringBuffer();
          // Spaces and the digit 1 separate terms; each term becomes a prefix match joined with
          // AND. Example: query "2314" gives tokens "23" and "4", so the search is "23* AND 4*".
          StringTokenizer tok = new StringTokenizer(query, " 1");
          while (tok.hasMoreTokens()) {
            if (buf.length() > 0) {
              buf.append(" AND ");
            }
            buf.append(tok.nextToken());
            buf.append("*");
          }
          Log.d(TAG, "launching query: "+buf.toString());
          try {
            long begin = System.currentTimeMillis();

            List<Recording> l;
            if (buf.length() > 0) {
              l = index.lookup(buf.toString(), 50);
            } else {
              // With no terms, up to 50 entries whose type field matches the RECORDING type value
              // are listed instead.
              l = index.lookup("type", Recording.Type.RECORDING.value()+"", 50);
            }

            // A recording is kept only when the filter button of its label colour is on; contact
            // names replace numbers on every result, kept or not.
            for (Recording r : l) {
              Recording.Label label = r.getLabel();
              if (isOn(R.id.green) && label.equals(Recording.Label.GREEN)) {
                found.add(r);
              }
              if (isOn(R.id.orange) && label.equals(Recording.Label.ORANGE)) {
                found.add(r);
              }
              if (isOn(R.id.red) && label.equals(Recording.Label.RED)) {
                found.add(r);
              }
              String name = Global.lookupName(Recordings.this, r.getNumber());
              if (StringUtils.isValid(name)) {
                r.setNumber(name);
              }
            }

            long end = System.currentTimeMillis();
            Log.d(TAG, "lookup took "+(end-begin)+" ms, "+l.size()+" results");
            if (selected != null) {
              for (Recording r : found) {
                if (selected.getName().equals(r.getName())) {
                  r.setSelected(true);
                }
              }
            }

          } catch (IOException e) {
            Log.e(TAG, "lookup failed for query "+buf.toString(), e);
          }
        }
      } catch (Exception x) {
        Log.e(TAG, "failed executing query "+query, x);
      }
      // Posted even after a failure, so an error leaves an empty list.
      handler.obtainMessage(found.size(), found).sendToTarget();
    }
    private boolean isOn(int id) {
      // Reads the filter button's current on state from the activity's views.
      return ((OnOffButton) findViewById(id)).isOn();
    }
    boolean hasSelection() {
      for (Recording r : results) {
        if (r.isSelected()) {
          return true;
        }
      }
      return false;
    }
    /**
     * Clears every selection, then flips r's previous state. Example: if r was selected, it
     * returns false and nothing stays selected.
     */
    boolean toggleSelection(Recording r) {
      boolean selected = r != null ? !r.isSelected() : false;
      for (Recording i : results) {
        i.setSelected(false);
      }
      if (r != null) {
        r.setSelected(selected);
      }
      notifyDataSetChanged();
      return selected;
    }
    /**
     * Clears all flags before setting r's, so at most one listed recording shows as playing.
     */
    void setPlaying(Recording r, boolean playing) {
      for (Recording i : results) {
        i.setPlaying(false);
      }
      if (r != null) {
        r.setPlaying(playing);
      }
      notifyDataSetChanged();
    }
  }

  /**
   * Polls every Global.sleep(500) and compares wall-clock time since start with the duration in
   * seconds times 1000; a 3 s recording is stopped at the first check where 3000 ms have elapsed.
   */
  class PlayerGuardian extends Thread {
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private Recording recording;
    PlayerGuardian(Recording recording) {
      this.recording = recording;
    }
    void requestStop() {
      stopped.set(true);
    }

    public void run() {
      long started = System.currentTimeMillis();
      while (!stopped.get()) {
        Global.sleep(500);
        if (System.currentTimeMillis()-started >= recording.getDuration() * 1000) {
          // Setting the flag ends the loop, so the stop is posted once.
          stopped.set(true);
          //kill player
          runOnUiThread(new Runnable() {
            public void run() {
              // a newer playback has its own guardian
              if (guardian == PlayerGuardian.this)
                stopPlaying(recording);
            }
          });
        }
      }
    }
  }
}
