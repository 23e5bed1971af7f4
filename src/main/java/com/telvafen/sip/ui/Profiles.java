/*
 * Lists the stored SIP profiles and lets the user switch, edit, add or auto-provision one.
 * ProfileAdapter keeps the rows and two references: m_active, the profile shown as active, and
 * m_original, the profile active on entry. onExit re-imports m_original unless a switch, a
 * provisioning result or a matching update has cleared it. Changes made elsewhere arrive through
 * the profile-updated broadcast, which calls checkUpdate and then redraws. Auto provisioning uses
 * one Provisioning instance at a time, and disposeProv tears it down from the UI, the cancel
 * handler and the provisioning callbacks.
 */
package com.telvafen.sip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telvafen.sip.Global;
import com.telvafen.sip.Profile;
import com.telvafen.sip.Provisioning;
import com.telvafen.sip.SipClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Profile manager activity
 */

public class Profiles extends Activity
{

  private final static String TAG = Global.tag("Profiles");
  private ListView list;
  private ProfileAdapter m_adapter = null;
  private SipClient m_phone = null;
  private SipClient.Listener listener;
  private Provisioning provisioning;
  /**
   * Set from window focus and read by the SIP listener, so an incoming call closes this screen
   * only while it is in front.
   */
  private AtomicBoolean foreground = new AtomicBoolean(false);

  // profile adapter
  class ProfileAdapter extends BaseAdapter {

    private List<Profile> results = new ArrayList<Profile>();
    private Profile m_active = null;
    /**
     * Profile to re-import on exit; null means the current choice stands.
     */
    private Profile m_original = null;

    ProfileAdapter(Context context)
    {
      // update may leave m_active null when nothing matches; m_original is then reassigned to that
      // matching list entry or null, so later identity checks compare against list instances.
      m_original = Profile.getProfile(Preferences.getShared(context));
      update(m_original, Preferences.getShared(context));
      m_original = m_active;
      //
      if (Profile.getProfiles(Preferences.getShared(context)).isEmpty())
      {
        showNoProfileDialog();
      }
    }

    public void onProvisioned(Profile p)
    {
      // Clearing first keeps onExit from restoring the old profile over the provisioned one.
      m_original = null;
      activateProfile(p, true);
      update(p, null);
    }

    public void onExit()
    {
      // The changed broadcast goes out only when nothing is restored or when settings are wiped; a
      // restore with an active profile left sends none.
      boolean bSendBroadcast = false;
      if (m_original != null)
      {
        // restore former profile
        try
        {
          Preferences.importProfile(Profiles.this, null, m_original);
          Preferences.getSettings().clearDirty();
        }
        catch (IOException e)
        {
          // An import failure is only logged, and exit continues.
          Log.e(TAG, "failed restoring profile "+m_original.getName());
        }
      }
      else
        bSendBroadcast = true;
      if (m_active == null)
      {
        // no active profile left, clear settings
        Preferences.getSettings().clear();
        bSendBroadcast = true;
      }
      if (bSendBroadcast)
        sendBroadcast(new Intent("Sig3CXProfileChanged"));
    }

    void checkUpdate()
    {
      // Looks up the profile named in the current settings; null means it no longer exists.
      Profile p = Profile.getProfile(Preferences.getProfileName(Profiles.this), null);
      if (p != null)
      {
        // check for major change
        if (!p.equals(m_active))
        {
          // probably changed by provisioning
          update(p, null);
          // Passing m_active itself makes the two-argument overload compute importProfile as
          // false, so nothing is imported and no flags change here.
          activateProfile(m_active, false);
          m_original = null;
        }
        else
        {
          // check if original activation
          if ((m_original != null) && (p.equals(m_original)))
            // in case of unchanged, nothing to save for refresh
            m_original = null;
        }
      }
      else
      {
        // active profile disappeared
        update(m_original, null);
        // Falls back to the entry profile and marks it; it is imported only if it is a different
        // instance from m_active.
        activateProfile(m_original, true);
      }
    }

    private void update(Profile active, SharedPreferences prefs)
    {
      // Rebuilds from storage; if no stored entry equals the requested profile, m_active keeps its
      // previous value.
      results.clear();
      List<Profile> all = Profile.getProfiles(prefs);
      int profs = all.size();
      if (profs == 0)
      {
        // cleanup
        m_active = null;
        m_original = null;
      }
      else
      {
        // With no requested profile the first stored one becomes active, e.g. null with three
        // profiles picks entry 0.
        if ((active == null) && (profs > 0))
        {
          active = all.get(0);
        }
        // find corresponding entry
        for (Profile p : all) {
          if (p.equals(active)) {
            // m_active takes setActive's return value for the freshly loaded entry, not the
            // profile passed in.
            m_active = p.setActive(true);
            break;
          }
        }
        results.addAll(all);
      }
    }

    public int getCount() {
      return results.size();
    }

    public Profile getItem(int id) {
      // Positions past the end give null instead of throwing.
      return (id < results.size()) ? results.get(id) : null;
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      try {
        if (convertView == null) {
          convertView = getLayoutInflater().inflate(R.layout.profile_item, parent,
                                                    false);
        }
        final Profile p = getItem(position);
        //
        if ((m_active != null) && p.equals(m_active)) {
          p.setActive(m_active.isActive());
        }
        OnOffButton onOff = (OnOffButton)convertView.findViewById(R.id.active);
        onOff.setOn(p.isActive());
        onOff.setEnabled(true);
        onOff.setOnClickListener(new View.OnClickListener() {
          // Clears the pending revert so onExit keeps this choice, imports and marks the tapped
          // profile, then closes the screen.
          public void onClick(View v) {
            // cancel pending revert
            m_original = null;
            // enforce refresh
            activateProfile(p, true);
            finish();
          }
        });
        onOff.setFocusable(false);

        ((TextView) convertView.findViewById(R.id.user)).setText(p.getName());
        ((TextView) convertView.findViewById(R.id.domain))
            .setText(p.getServerInUse());

      } catch (Exception e) {
        // A failure leaves the row partly filled but still returns it, so the list keeps drawing.
        Log.e(TAG, "failed filling view", e);
      }
      return convertView;
    }

    private void activateProfile(Profile p, boolean bMarkActive)
    {
      // Import happens only when p is not the same instance as m_active; an equal but distinct
      // object is still imported.
      activateProfile(p, m_active != p, bMarkActive);
    }

    private void activateProfile(Profile p, boolean importProfile, boolean bMarkActive)
    {
      // The old entry is unmarked only when the new one will be marked, so bMarkActive false
      // changes no flags.
      if ((m_active != null) && bMarkActive)
        m_active.setActive(false);
      // m_active is replaced even when p is null.
      m_active = p;
      if (p != null)
      {
        if (importProfile)
          try
          {
            Preferences.importProfile(Profiles.this, null, p);
          }
          catch (IOException e)
          {
            Log.e(TAG, "failed activating profile "+p.getName());
          }
        if (bMarkActive)
          p.setActive(true);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    super.onCreate(savedInstanceState);
    m_phone = Desktop.getPhone(null);
    // Without a phone the activity closes at once; onDestroy's m_phone check then skips the
    // listener, receiver and adapter cleanup that was never set up.
    if (m_phone == null) {
      finish();
      return;
    }
    setContentView(R.layout.profiles);
    super.registerReceiver(m_profileReceiver, new IntentFilter("Sig3CXProfileUpdated"));
    //
    m_adapter = new ProfileAdapter(this);
    list = (ListView)findViewById(android.R.id.list);
    list.setAdapter(m_adapter);
    list.setVerticalScrollBarEnabled(false);
    list.setSelectionAfterHeaderView();
    //
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Profile p = m_adapter.getItem(position);
        if (p != null) {
          // show shared profile if necessary
          m_adapter.activateProfile(p, false);
          // go to preferences
          Intent i = new Intent(Profiles.this, Preferences.class);
          i.putExtra("supportDelete", true);
          startActivity(i);
        }
      }
    });
    //
    Button accept = ((Button) findViewById(R.id.accept));
    accept.setText("Add New");
    accept.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Preferences are cleared before the editor opens for a new profile.
        Preferences.clear(Profiles.this);
        startActivityForResult(new Intent(Profiles.this, Preferences.class), 0);
      }
    });
    //
    ((Button) findViewById(R.id.reject)).setVisibility(View.GONE);

    // listen to SIP events
    listener = new SipClient.ListenerAdapter() {
      @Override
      public void onIncoming(int id) {
        // Closes only while the window has focus.
        if (foreground.get())
        {
          // incoming call
          Log.d(TAG, "bailing out");
          finish();
        }
      }
    };
    m_phone.addListener(listener);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    foreground.set(hasFocus);
  }

  @Override
  protected void onDestroy()
  {
    if (m_phone != null)
    {
      if (listener != null) {
        // Cleanup order: listener off, provisioning disposed, then onExit restores or clears
        // settings, and the receiver is unregistered last.
        m_phone.removeListener(listener);
      }
      disposeProv();
      m_adapter.onExit();
      super.unregisterReceiver(m_profileReceiver);
    }
    super.onDestroy();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The menu key starts auto provisioning; returning false keeps any menu from showing.
    if (m_phone != null)
      startAutoProvisioning();
    return false;
  }

  //
  // internals
  //
  private void showNoProfileDialog()
  {
    // Auto provisioning is offered only with a phone on WiFi; otherwise a single Ok button just
    // dismisses the non-cancelable dialog.
    final boolean offerAutoProvisioning =
      (m_phone != null) && m_phone.desktop().onWiFi();
    // dialog
    TextView view = new TextView(this);
    view.setPadding(10, 10, 10, 10);
    view.setGravity(Gravity.CENTER);
    view.setTextColor(Color.WHITE);
    view.setTextSize(16.0f);
    view.setText(offerAutoProvisioning ? R.string.noProfileAuto : R.string.noProfile);
    AlertDialog.Builder b = new AlertDialog.Builder(this)
    .setView(view)
    .setCancelable(false)
    .setPositiveButton(offerAutoProvisioning ? "Auto Provision" : "Ok",
                       new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                           // only take action if dialog gets accepted
                           if (offerAutoProvisioning)
                             startAutoProvisioning();
                         }
                       });
    if (offerAutoProvisioning)
      b.setNegativeButton("Create Profile", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          Intent i = new Intent(Profiles.this, Preferences.class);
          startActivity(i);
        }
      });
    b.create().show();
  }

  // prov framework
  private void startAutoProvisioning()
  {
    // Indeterminate and cancelable: Back cancels it, and the cancel listener disposes the
    // provisioning.
    final ProgressDialog dialog = ProgressDialog.show(this, "", "", true,
                                                      true /*cancelable*/);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        disposeProv();
      }
    });
    try {
      // Any previous run is disposed before a new Provisioning subscribes.
      disposeProv();
      provisioning = new Provisioning(this);
      provisioning.broadcastSubscribe();
      dialog
        .setMessage("Provisioning request has been sent. " +
                    "Your account will be provisioned when the administrator approves this request.\n" +
                    "Press Back to return to the main screen.");
      // start await provisioning
      provisioning.awaitProfileUrl(new Provisioning.Listener() {
        public boolean onProfile(String url) {
          Log.d(TAG, "Prov URL: "+url);
          // download profile from url
          boolean bOK = true;
          try {
            // The persisted profile is handed to the adapter on the UI thread, where onProvisioned
            // clears the revert and activates it.
            Profile.updateProfile(url, provisioning, new Profile.ProfileCallback() {
              public void onPersisted(final Profile p) {
                runOnUiThread(new Runnable() {
                  public void run() {
                    m_adapter.onProvisioned(p);
                  }
                });
              }});
          } catch (Exception e) {
            // Any download failure keeps the screen open after the dialog closes; only success
            // finishes it.
            bOK = false;
          }
          disposeProv();
          final boolean b=bOK;
          runOnUiThread(new Runnable() {
            public void run() {
              // cancel also fires the cancel listener, which calls disposeProv again; its null
              // check makes that second call do nothing.
              dialog.cancel();
              // close if success
              if (b) {
                finish();
              }
            }
          });
          return true;
        }
        public void onException(Exception e) {
          Log.d(TAG, "profile exception: "+e);
          disposeProv();
          dialog.cancel();
        }
      });
    } catch (Exception e) {
      // A failure while subscribing or starting the wait tears down provisioning and closes the
      // dialog.
      Log.e(TAG, "failed delivering subscribe", e);
      disposeProv();
      dialog.cancel();
    }
  }

  /**
   * Synchronized because both the UI and provisioning callbacks call it; finally nulls the field
   * even if dispose throws, so an instance is disposed here at most once.
   */
  private synchronized void disposeProv()
  {
    if (provisioning != null) {
      try {
        provisioning.dispose();
      } finally {
        provisioning = null;
      }
    }
  }

  private final BroadcastReceiver m_profileReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      // notify about profile change
      m_adapter.checkUpdate();
      m_adapter.notifyDataSetChanged();
    }
  };
}
