/*
 * Shows a list of play records, each a semicolon-separated string, as rows with a name, view and
 * comment counts, stars, play and forum buttons and a rating bar. Tapping play opens the animation
 * activity and counts a view. Tapping forum opens the forum with the record. Changing the rating
 * asks for confirmation and then rates. Counting and rating look up the server Play object on a
 * worker thread, then post a result code to mHandler, which shows dialogs, starts the next save
 * step or finishes the parent with RELOAD. The fields selected, play_record, rated_stars, playList
 * and userList carry state between the listeners, worker threads and handler, and each new lookup
 * overwrites them.
 */
package com.obdenor.basketcoach.utils.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.forum.ForumActivity;
import com.obdenor.basketcoach.listfiles.ShowGifActivity;
import com.obdenor.basketcoach.parse.Play;
import com.obdenor.basketcoach.parse.Rates;
import com.obdenor.basketcoach.utils.Cte;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ServerPlayAdapter extends BaseAdapter {

    private final String TAG = ServerPlayAdapter.class.getName();
    /**
     * Result of the last getList call, shared by every instance because it is static; the handler
     * reads its first element after the worker thread fills it.
     */
    private static List<ParseObject> playList;
    /**
     * Rates rows by the current user for the looked-up play; a non-empty list means the play was
     * already rated.
     */
    private static List<ParseObject> userList;
    private Play play;
    LayoutInflater inflater;
    Context context;
    /**
     * Row position of the last button or rating bar touched, taken from the view's tag; it stays
     * -1 until the first touch.
     */
    int selected = -1;
    Activity parentActivity;
    int start;
    /**
     * Record string of the row being processed, set on the UI thread just before a worker thread
     * starts and read by that thread.
     */
    private static String play_record;
    /**
     * Last value from a rating bar, stored before the confirmation dialog appears; rate adds it to
     * the play and whoRates saves it in the Rates row.
     */
    private float rated_stars;
    private String root = Environment.getExternalStorageDirectory().toString() + "/PFC/";
    /**
     * Backing list, one record string per row; getCount and getItem read it directly.
     */
    private ArrayList<String> allplays;

    public ServerPlayAdapter(Context context, Activity parentActivity, ArrayList<String> plays) {
        this.context = context;
        this.allplays = plays;
        this.parentActivity = parentActivity;
        // The START value from the PREF_NAME preferences is read once at construction time, and
        // defaults to 0.
        start = this.parentActivity.getSharedPreferences(Cte.PREF_NAME, Context.MODE_PRIVATE).getInt("START", 0);
        inflater = LayoutInflater.from(context);
        // Because the dialog is created here, the null checks in rate, whoRates and
        // sumVisualization find it set and take the branch that shows it.
        mProgress = new ProgressDialog(this.parentActivity);


    }

    /**
     * Caches a row's child views in the row's tag so that findViewById runs only when a row is
     * inflated, not on every rebind.
     */
    public class ViewHolder {
        TextView text;
        TextView stars;
        TextView views;
        ImageButton play;
        ImageButton forum;
        RatingBar ratingBar;
    }

    /**
     * One listener serves both buttons: the tag gives the row position and the view id chooses the
     * action.
     */
    private View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selected = (Integer) v.getTag();
            switch (v.getId()) {
                case R.id.action_play:
                    // The animation activity starts before the view is counted; when the count is
                    // saved, sumVisualization finishes the parent.
                    startVideoPlayerActivitity((String) getItem(selected));
                    get_played_play(selected);
                    break;
                case R.id.action_forum:
                    startForumActivitity((String) getItem(selected));
                    break;

            }
        }
    };

    /**
     * Only records the rating and asks for confirmation; cancelling does nothing more, but
     * rated_stars keeps the value.
     */
    private RatingBar.OnRatingBarChangeListener myOnRatingBarChange = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar rateBar, float rating, boolean fromUser) {
            rated_stars = rating;

            selected = (Integer) rateBar.getTag();
            AlertDialog.Builder info = new AlertDialog.Builder(parentActivity);
            info.setIcon(R.drawable.rate_star_big_on);
            info.setTitle(R.string.action_rate);
            info.setMessage(parentActivity.getString(R.string.sure_rate_start) + " " + rating + " " + parentActivity.getString(R.string.sure_rate_end));
            info.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the position stored in selected when the bar changed, not a fresh tag
                    // read.
                    get_rated_play(selected);
                }
            });
            info.setNegativeButton(R.string.cancel_button_text, null);
            info.show();
        }
    };

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A null view means nothing can be recycled, so a new row is inflated and its holder is
        // built; otherwise the holder is taken from the recycled row's tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_serverplay_list, null, true);
            holder.text = (TextView) view.findViewById(R.id.name);
            holder.stars = (TextView) view.findViewById(R.id.num_star);
            holder.views = (TextView) view.findViewById(R.id.vistes);
            holder.play = (ImageButton) view.findViewById(R.id.action_play);
            holder.forum = (ImageButton) view.findViewById(R.id.action_forum);
            holder.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

            // Listeners are attached only at inflation, because they read the position from tags
            // set on every bind.
            holder.play.setOnClickListener(myClickListener);
            holder.forum.setOnClickListener(myClickListener);
            holder.ratingBar.setOnRatingBarChangeListener(myOnRatingBarChange);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        vholder = view;

        // Each pass reads seven tokens: name, views, comments, stars and three more. For example,
        // "Pick;12;3;4.5;a;b;c" shows "Pick", "12 <visualizations> - 3 <comments>" and "4.5". A
        // record with fewer than seven tokens makes nextToken throw NoSuchElementException, and
        // extra groups of seven overwrite the earlier text.
        StringTokenizer playinfo = new StringTokenizer((String) getItem(position), ";");
        while (playinfo.hasMoreTokens()) {
            holder.text.setText(playinfo.nextToken());
            holder.views.setText(playinfo.nextToken() + " " + parentActivity.getString(R.string.visualizations) + " - " + playinfo.nextToken() + " " + parentActivity.getString(R.string.comments));
            holder.stars.setText(playinfo.nextToken());

            //El resto no se usan aqui
            playinfo.nextToken();
            playinfo.nextToken();
            playinfo.nextToken();
        }
        // Tags are reset on every bind because a recycled row may still carry another position.
        holder.play.setTag(position);
        holder.forum.setTag(position);
        holder.ratingBar.setTag(position);

        return view;
    }

    private View vholder;

    @Override
    public int getCount() {
        return allplays.size();
    }

    @Override
    public Object getItem(int position) {
        return allplays.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    private void startVideoPlayerActivitity(String playtoplay) {

        // Field 5 of the record is sent as PLAY_DIR; a record with fewer than six fields throws
        // ArrayIndexOutOfBoundsException here.
        String videourl = playtoplay.split(";")[5];

        Intent next = new Intent(context, ShowGifActivity.class);
        next.putExtra("PLAY_DIR", videourl);
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //Nuevo stack de acividades independiente
        // Request code PLAY identifies this launch to the parent's onActivityResult.
        parentActivity.startActivityForResult(next, Cte.PLAY);
    }

    private void startForumActivitity(String playtocomment) {
        Intent next = new Intent(context, ForumActivity.class);
        // The forum receives the whole record string unchanged.
        next.putExtra("PLAY", playtocomment);
        // The forum receives the whole record string and request code FORUM.
        parentActivity.startActivityForResult(next, Cte.FORUM);
    }

    ProgressDialog mProgress;

    /**
     * These message codes are matched in mHandler together with Cte.VIEW, Cte.RATE and Cte.ERROR,
     * so new codes must not reuse those values.
     */
    private static final int BORRADA = 0;
    private static final int VISUALIZAR = 1;
    private static final int VALORAR = 2;
    private static final int VALORANTE = 3;
    private static final int VALORADA = 4;

    /**
     * Starts the rating lookup. It shows the progress dialog, saves the record and runs getList
     * and getUser on a new thread, and mHandler later dismisses the dialog when the code arrives.
     */
    private void get_rated_play(int position) {

        mProgress.setMessage(parentActivity.getString(R.string.searching));
        mProgress.show();

        // Must be set before the thread starts, because run reads it through the static field.
        play_record = (String) getItem(position);

        play = new Play();

        // The network query runs off the UI thread. The outcome code is chosen here and handed to
        // mHandler: VALORAR by default, BORRADA if the play is gone, VALORADA if the user already
        // rated it, and ERROR on any exception.
        Thread th = new Thread() {
            // Outcome code sent to mHandler; it is set on every path through the try and catch.
            int what;

            public void run() {

                try {
                    playList = getList(play_record);
                    what = VALORAR;

                    if (playList.size() == 0) {
                        what = BORRADA;
                    } else {
                        // Only the first matching play is checked, so the lookup expects an
                        // objectId to match at most one row.
                        userList = getUser((Play) playList.get(0));

                        if (userList.size() != 0) {
                            what = VALORADA;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Excepcio en busqueda de jugadors", e);
                    what = Cte.ERROR;
                }
                // Sent from the worker thread; mHandler runs handleMessage on its own looper,
                // where the dialogs can be shown.
                mHandler.sendMessage(mHandler.obtainMessage(what));
            }
        };

        th.start();
    }


    /**
     * Starts the view-count lookup. Unlike rating, it has no per-user check, so each tap counts
     * another view, and only a missing play or an exception changes the VISUALIZAR outcome.
     */
    private void get_played_play(int position) {

        mProgress.setMessage(parentActivity.getString(R.string.searching));
        mProgress.show();

        play_record = (String) getItem(position);

        play = new Play();

        Thread th = new Thread() {
            int what;

            public void run() {

                try {
                    playList = getList(play_record);
                    what = VISUALIZAR;

                    if (playList.size() == 0) {
                        what = BORRADA;
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Excepcio en busqueda de jugadors", e);
                    what = Cte.ERROR;
                }
                mHandler.sendMessage(mHandler.obtainMessage(what));
            }
        };

        th.start();
    }

    /**
     * This Handler is built when the adapter is constructed, so it handles messages on that
     * thread's looper. The worker threads and save callbacks only post codes here, and all dialogs
     * and activity finishing happen in this method. The rating flow is VALORAR, then rate() posts
     * VALORANTE, then whoRates() posts RATE. ERROR is the shared failure code, used for a query
     * failure or a save failure.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Every message closes the progress dialog first, so each later step that saves shows
            // it again.
            if (mProgress != null)
                mProgress.dismiss();

            switch (msg.what) {
                case VALORADA:
                    new AlertDialog.Builder(parentActivity)
                            .setIcon(R.drawable.ic_launcher)
                            .setMessage(R.string.alreadyvalorated)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("tab", Cte.SERVERTAB);
                                    parentActivity.setResult(Cte.RELOAD, resultIntent);
                                    parentActivity.finish();
                                }
                            })
                            .show();
                    break;
                case VALORAR:
                    // These three cases read playList.get(0), which depends on no other lookup
                    // having replaced the static list since this one finished.
                    rate((Play) playList.get(0));
                    break;

                case VISUALIZAR:
                    sumVisualization((Play) playList.get(0));
                    break;

                case VALORANTE:
                    whoRates((Play) playList.get(0));
                    break;

                case Cte.ERROR:
                    new AlertDialog.Builder(parentActivity)
                            .setIcon(R.drawable.ic_launcher)
                            .setMessage(R.string.notloaded)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    break;

                case BORRADA:
                    new AlertDialog.Builder(parentActivity)
                            .setIcon(R.drawable.ic_launcher)
                            .setMessage(parentActivity.getString(R.string.deleted))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    break;

                // VIEW and RATE both return RELOAD with the server tab to the parent. RATE first
                // tells the user that the rating was saved.
                case Cte.VIEW:
                    Intent resultIntent2 = new Intent();
                    resultIntent2.putExtra("tab", Cte.SERVERTAB);
                    parentActivity.setResult(Cte.RELOAD, resultIntent2);
                    parentActivity.finish();
                    break;

                case Cte.RATE:
                    new AlertDialog.Builder(parentActivity)
                            .setIcon(R.drawable.ic_launcher)
                            .setMessage(R.string.loaded)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("tab", Cte.SERVERTAB);
                                    parentActivity.setResult(Cte.RELOAD, resultIntent);
                                    parentActivity.finish();
                                }
                            })
                            .show();
                    break;

            }
        }
    };

    /**
     * The second step of rating: it adds rated_stars to the play, saves it, and posts VALORANTE on
     * success or ERROR on failure.
     */
    public void rate(final Play playtomodify) {

        // When mProgress is null, a dialog is created but not shown.
        if (mProgress == null) {
            mProgress = new ProgressDialog(parentActivity);
        } else {
            mProgress.setMessage(parentActivity.getString(R.string.saving));
            mProgress.show();
        }

        Thread th = new Thread() {
            public void run() {

                // Stars hold a running sum and valoracions a count. For example, 10 and 3 become
                // 14 and 4 after a 4-star rating.
                playtomodify.setEstrelles(playtomodify.getEstrelles() + rated_stars);
                playtomodify.setValoracions(playtomodify.getValoracions() + 1);

                // The save is asynchronous, and its callback reports only through mHandler codes.
                playtomodify.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            mHandler.sendMessage(Message.obtain(mHandler, VALORANTE));
                        } else {
                            Log.d(TAG, e.getMessage());
                            mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));
                        }
                    }
                });

            }


        };
        th.start();

    }

    /**
     * The third step of rating: it stores who rated which play and with how many stars. A later
     * getUser for this user and play therefore finds this row, and get_rated_play answers
     * VALORADA.
     */
    public void whoRates(final Play playtomodify) {

        if (mProgress == null) {
            mProgress = new ProgressDialog(parentActivity);
        } else {
            mProgress.setMessage(parentActivity.getString(R.string.saving));
            mProgress.show();
        }

        Thread th = new Thread() {
            public void run() {

                Rates r = new Rates();
                r.setAuthor(ParseUser.getCurrentUser());
                r.setPlay(playtomodify);
                // The value is the rated_stars current when this thread runs, not a copy taken
                // when rating began.
                r.setRates(rated_stars);

                r.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            mHandler.sendMessage(Message.obtain(mHandler, Cte.RATE));
                        } else {
                            Log.d(TAG, e.getMessage());
                            mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));
                        }
                    }
                });

            }
        };
        th.start();

    }

    /**
     * Counts one view and, once the save succeeds, closes the parent with RELOAD, server tab.
     * The animation activity has already been started by then.
     */
    public void sumVisualization(final Play playtomodify) {


        if (mProgress == null) {
            mProgress = new ProgressDialog(parentActivity);
        } else {
            mProgress.setMessage(parentActivity.getString(R.string.saving));
            mProgress.show();
        }

        Thread th = new Thread() {
            public void run() {

                // The view count goes up by one before the save.
                playtomodify.setVista(playtomodify.getVista() + 1);

                playtomodify.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // On success it finishes the parent directly from the callback,
                            // without going through mHandler.
                            mProgress.dismiss();
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("tab", Cte.SERVERTAB);
                            parentActivity.setResult(Cte.RELOAD, resultIntent);
                            parentActivity.finish();
                        } else {
                            Log.d(TAG, e.getMessage());
                            // Failures go through mHandler so the error dialog appears on the
                            // handler's thread.
                            mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));
                        }
                    }
                });

            }


        };
        th.start();

    }


    /**
     * Finds Play rows whose objectId equals field 6 of the record. An empty list means the play is
     * no longer on the server, and a record with fewer than seven fields throws
     * ArrayIndexOutOfBoundsException. find blocks, so callers run this on worker threads.
     */
    public static List<ParseObject> getList(String play) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Play");
        query.whereEqualTo("objectId", play.split(";")[6]);
        return query.find();
    }

    /**
     * Finds Rates rows whose author is the current user and whose play is the given object, which
     * tells whether this user has already rated it.
     */
    public static List<ParseObject> getUser(Play play) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Rates");
        query.whereEqualTo("author", ParseUser.getCurrentUser());
        query.whereEqualTo("play", play);
        return query.find();
    }

}
