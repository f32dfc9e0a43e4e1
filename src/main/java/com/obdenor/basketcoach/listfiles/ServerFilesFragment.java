/*
 * Lists the published plays fetched from the Parse backend, lets the user filter them by name
 * prefix and re-sort them by rating, comment count, view count, date or name. onResume reads the
 * default preferences and calls getServerPlays, which runs the query on a worker thread and posts
 * a result code to mHandler. On the main thread the handler flattens each Play into a
 * semicolon-joined string in the static item list and applies the sort named by the "play_list"
 * preference. Every sort or filter builds a new ServerPlayAdapter over those strings. The options
 * menu opens the team, settings, drawing, help and about screens and handles logout.
 */
package com.obdenor.basketcoach.listfiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.drawplay.DrawPlayActivity;
import com.obdenor.basketcoach.drawplay.PlayerListActivity;
import com.obdenor.basketcoach.parse.Play;
import com.obdenor.basketcoach.settings.SettingsActivity;
import com.obdenor.basketcoach.setup.SetupPlayerListActivity;
import com.obdenor.basketcoach.utils.Cte;
import com.obdenor.basketcoach.utils.adapter.ServerPlayAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServerFilesFragment extends ListFragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, PopupWindow.OnDismissListener {
    ProgressDialog mProgress;
    private static final String TAG = ServerFilesFragment.class.getName();
    /**
     * Written by the worker thread in getServerPlays and read by mHandler on the main thread; the
     * read happens only after sendMessage, so the handler always sees the list from the latest
     * query.
     */
    private static List<ParseObject> playList;
    /**
     * Each entry has the form "name;views;comments;rating;date;url;objectId", built in sortandadd.
     * The comparators pick fields 1 to 4 by position, so any change to this layout must be matched
     * there. Being static, the list is shared by all instances of the fragment.
     */
    private static ArrayList<String> item = new ArrayList<>();
    /**
     * Message codes for mHandler. Any other value, such as the Cte.ERROR sent on an error, goes to
     * the handler's default branch.
     */
    private static final int LISTAR = 1;
    private static final int NO_DATA = 0;
    private SearchView mSearchView;
    private ServerPlayAdapter mainAdapter;
    /**
     * The sort popup and whether it is showing. openPopup lets the order menu item toggle the
     * popup, and onDismiss clears it however the popup closes.
     */
    private PopupWindow pw = null;
    private boolean openPopup = false;
    /**
     * Assigned in onResume before getServerPlays runs, because mHandler reads "play_list" from it.
     */
    SharedPreferences settingsPrefs;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.server_play_list_fragment, container, false);
        // Without this call the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "onlistitemclick: " + position);
        super.onListItemClick(l, v, position, id);
        getListView().setSelector(android.R.color.holo_blue_dark);
    }

    /* Listener de selecció del contingut de la llista */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onitemclick: " + position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devicefiles, menu);

        /* Associar el SearchView de la ActionBar al SearchView que definim */
        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setOnQueryTextListener(this);

        // A current user with no object id hides the logout and team items. The same test in
        // onOptionsItemSelected decides what the add item opens.
        if (ParseUser.getCurrentUser().getObjectId()==null) {
            MenuItem exit = menu.findItem(R.id.action_exit);
            exit.setVisible(false);
            MenuItem team = menu.findItem(R.id.action_team);
            team.setVisible(false);
            getActivity().invalidateOptionsMenu();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_help:
                showHelp();
                break;
            case R.id.action_team:
                openTeamActivity();
                break;
            case R.id.action_add:
                // Without an object id the drawing screen opens directly; otherwise the player
                // list opens first.
                if (ParseUser.getCurrentUser().getObjectId()==null) {
                    openDrawPlayActivity();
                }
                else {
                    openPlayerListActivity();
                }
                break;
            case R.id.action_order:
                // The order item toggles the popup: a second tap dismisses it, and onDismiss then
                // resets openPopup.
                if (openPopup){
                    pw.dismiss();
                } else {
                    showSearchPopup();
                }
                break;
            case R.id.action_config:
                openSettingsActivity();
                break;
            case R.id.action_about:
                showAbout();
                break;
            case R.id.action_exit:
                // Logout asks for confirmation first. OK logs out of Parse and then runs
                // onBackPressed, which clears the "Start" preferences and finishes the host
                // activity. Cancel only closes the dialog.
                AlertDialog.Builder logout = new AlertDialog.Builder(getActivity());
                logout.setIcon(R.drawable.ic_action_help);
                logout.setTitle(R.string.action_logout);
                logout.setMessage(R.string.hm_logout);
                logout.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearLogin();
                        onBackPressed();
                    }
                });
                logout.setNegativeButton(R.string.action_cancel, null);
                logout.show();
                break;
            default:
                break;
        }
        // Returns the superclass result for every item, including the ones already handled above.
        return super.onOptionsItemSelected(item);
    }

    private void showAbout() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.about);
        TextView text = (TextView) dialog.findViewById(R.id.play);
        text.setText(getResources().getString(R.string.play_tab_about));
        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String patron) {
        // The filtered list is new, so item keeps its order and a later sort works on the full
        // list. An empty pattern matches every entry, because startsWith("") is true.
        ArrayList<String> filtered_plays = search(patron);
        mainAdapter = new ServerPlayAdapter(getActivity().getApplicationContext(), getActivity(), filtered_plays);
        setListAdapter(mainAdapter);
        return true;
    }

    private void openTeamActivity() {
        // Intent per iniciar l activity de la llista de jugadors (main activity list).
        Intent i = new Intent(getActivity(), SetupPlayerListActivity.class);
        startActivityForResult(i, Cte.SETUPPLAYERS);
    }
    private void openSettingsActivity() {
        // Intent per iniciar l activity de SETTINGS.
        Intent i = new Intent(getActivity(), SettingsActivity.class);
        startActivityForResult(i, Cte.SETUP);
    }

    private void openPlayerListActivity() {
        // Intent per iniciar l activity de la llista de jugadors (main activity list).
        Intent i = new Intent(getActivity(), PlayerListActivity.class);
        startActivityForResult(i, Cte.LIST);
    }

    private void openDrawPlayActivity() {
        // Acces preferences "Others" per guardar els sharedpreferences
        SharedPreferences settingsPrefs = getActivity().getSharedPreferences(Cte.PREF_NAME_OTHERS, Context.MODE_PRIVATE);

        // Inici de Sharedpreferencies
        SharedPreferences.Editor editor = settingsPrefs.edit();

        // Committed synchronously, so the value is stored before DrawPlayActivity starts and reads
        // it.
        editor.putInt("SKIP_PLAYERS", Cte.SKIP_PLAYERS);

        editor.commit();
        // Intent per iniciar l activity de dibuix de la jugada.
        Intent i = new Intent(getActivity(), DrawPlayActivity.class);
        startActivityForResult(i, Cte.DRAW);
    }

    private ArrayList<String> search(String s) {
        ArrayList<String> filter = new ArrayList<>();

        FilenameFilter fnf = new FilenameFilter() {
            public boolean accept(File d, String name) {
                if (name.lastIndexOf('.') > 0) {
                    // get first index for '.' char
                    int firstDot = name.indexOf(".");

                    // get extension
                    String str = name.substring(firstDot);
                    if (str.equals(Cte.EXTENSION)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        };
        // The match is a case-sensitive prefix test on the whole entry, which begins with the play
        // name. "Pi" matches "Pick;3;..." but not "pick;3;...".
        for (int i=0; i < item.size(); i++) {
            if (item.get(i).startsWith(s)) {
                filter.add(item.get(i));
            }
        }
        return filter;
    }

    private void showHelp() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.help_adapter_serverfiles);
        dialog.setTitle(getResources().getString(R.string.action_help));
        TextView text = (TextView) dialog.findViewById(R.id.intro);
        text.setText(getResources().getString(R.string.play_tab_help));
        TextView text2 = (TextView) dialog.findViewById(R.id.play);
        text2.setText(getResources().getString(R.string.play_tab_play));
        TextView text3 = (TextView) dialog.findViewById(R.id.info);
        text3.setText(getResources().getString(R.string.play_tab_forum));
        TextView text4 = (TextView) dialog.findViewById(R.id.delete);
        text4.setText(getResources().getString(R.string.play_tab_rate));
        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    private void showSearchPopup() {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.popup_order_serverplays, null);
        layout.findViewById(R.id.id_pop_val).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                orderByVal();
                pw.dismiss();
            }
        });
        layout.findViewById(R.id.id_pop_com).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                orderByCom();
                pw.dismiss();
            }
        });
        layout.findViewById(R.id.id_pop_played).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                orderByPlayed();
                pw.dismiss();
            }
        });
        layout.findViewById(R.id.id_pop_date).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                orderByDate();
                pw.dismiss();
            }
        });
        layout.findViewById(R.id.id_pop_alpha).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                orderByAlpha();
                pw.dismiss();
            }
        });
        // The popup starts at zero size. Measuring the layout with unspecified specs (0, 0) gives
        // its natural size, which is then applied. Setting a background drawable together with
        // outside-touchable lets a tap outside the popup dismiss it.
        pw = new PopupWindow(layout,  0, 0, true);
        layout.measure(0, 0);
        pw.setWidth(layout.getMeasuredWidth());
        pw.setHeight(layout.getMeasuredHeight());
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setOutsideTouchable(true);
        pw.setOnDismissListener(this);
        // Anchored below the search action view in the action bar.
        pw.showAsDropDown(getActivity().findViewById(R.id.action_search));
        openPopup = true;
    }

    @Override
    public void onDismiss() {
        openPopup = false;
    }

    private void clearLogin(){
        ParseUser.logOut();
    }

    /**
     * This is not an Activity override. The home item and logout call it to clear every "Start"
     * preference, return RESULT_OK and finish the host activity.
     */
    public void onBackPressed() {
        // sharedpreferences
        SharedPreferences settingsPrefs = getActivity().getSharedPreferences(Cte.PREF_NAME, Context.MODE_PRIVATE);
        // Inici de Sharedpreferencies
        SharedPreferences.Editor editor = settingsPrefs.edit();

        editor.clear();
        editor.commit();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    public void orderByDate() {
        Collections.sort(item, new Comparator<String>() {
            @Override
            public int compare(String strA, String strB) {
                int result = 0;
                // The pattern matches the one sortandadd uses to format field 4, so the stored
                // dates parse back. The result is oldest first. If either date fails to parse, the
                // stack trace is printed and the pair counts as equal (0).
                SimpleDateFormat parser = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                if (strA.split(";")[4] != null && strB.split(";")[4] != null) {
                    try {
                        result = parser.parse(strA.split(";")[4]).compareTo(parser.parse(strB.split(";")[4]));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }
        });
        mainAdapter = new ServerPlayAdapter(getActivity().getApplicationContext(), getActivity(), item);
        setListAdapter(mainAdapter);
    }

    public void orderByPlayed() {
        Collections.sort(item, new Comparator<String>() {
            public int compare(String strA, String strB) {
                int result = 0;
                // Sorts by views (field 1), largest first. "A;10;..." comes before "B;3;..."
                // because 10 > 3 returns -1. Equal counts return 0, and the stable sort keeps
                // their previous order.
                if (strA.split(";")[1] != null && strB.split(";")[1] != null) {
                    if (Integer.parseInt(strA.split(";")[1]) > Integer.parseInt(strB.split(";")[1])) {
                        result = -1;
                    } else if (Integer.parseInt(strA.split(";")[1]) != Integer.parseInt(strB.split(";")[1])) {
                        result = 1;
                    }
                }
                return result;
            }
        });
        mainAdapter = new ServerPlayAdapter(getActivity().getApplicationContext(), getActivity(), item);
        setListAdapter(mainAdapter);
    }

    public void orderByCom() {
        Collections.sort(item, new Comparator<String>() {
            public int compare(String strA, String strB) {
                int result = 0;
                // Same descending order as orderByPlayed, but on the comment count in field 2.
                if (strA.split(";")[2] != null && strB.split(";")[2] != null) {
                    if (Integer.parseInt(strA.split(";")[2]) > Integer.parseInt(strB.split(";")[2])) {
                        result = -1;
                    } else if (Integer.parseInt(strA.split(";")[2]) != Integer.parseInt(strB.split(";")[2])) {
                        result = 1;
                    }
                }
                return result;
            }
        });
        mainAdapter = new ServerPlayAdapter(getActivity().getApplicationContext(), getActivity(), item);
        setListAdapter(mainAdapter);
    }

    public void orderByVal() {
        Collections.sort(item, new Comparator<String>() {
            public int compare(String strA, String strB) {
                int result = 0;
                if (strA.split(";")[3] != null && strB.split(";")[3] != null) {
                    // The rating comes from a locale-dependent DecimalFormat and can hold a
                    // decimal comma, so commas become dots before parsing. "3,5" becomes 3.5.
                    // Higher ratings come first.
                    if (Double.parseDouble(strA.split(";")[3].replaceAll(",", ".")) > Double.parseDouble(strB.split(";")[3].replaceAll(",", "."))) {
                        result = -1;
                    } else if (Double.parseDouble(strA.split(";")[3].replaceAll(",", ".")) != Double.parseDouble(strB.split(";")[3].replaceAll(",", "."))) {
                        result = 1;
                    }
                }
                return result;
            }
        });
        mainAdapter = new ServerPlayAdapter(getActivity().getApplicationContext(), getActivity(), item);
        setListAdapter(mainAdapter);
    }

    public void orderByAlpha() {
        // Natural String order over the whole entry. Because each entry begins with the name, this
        // orders by name, case-sensitively (uppercase before lowercase), with later fields
        // breaking ties.
        Collections.sort(item);
        mainAdapter = new ServerPlayAdapter(getActivity().getApplicationContext(), getActivity(), item);
        setListAdapter(mainAdapter);
    }

    private void sortandadd(List<ParseObject> list) {
        // Replaces the shared list rather than clearing it, so any adapter built earlier keeps the
        // old list.
        item = new ArrayList<>();
        String comentaris;
        String nom;
        String img;
        String url;
        String vistes;
        String data;
        String id;

        // Keeps at most two decimals. For example, 7 / 3 is formatted as "2.33".
        DecimalFormat df = new DecimalFormat("#.##");

        for (int i=0; i < list.size(); i++){
            nom = ((Play) list.get(i)).getName();
            data = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(((Play) list.get(i)).getCreatedAt());
            vistes = String.valueOf(((Play) list.get(i)).getVista());
            String valoracio;
            // The rating is the star total divided by the number of ratings; for example, 12 and 3
            // give "4". A star total of zero or less skips the division and gives "0".
            if (((Play) list.get(i)).getEstrelles() > 0) {
                valoracio = df.format(((Play) list.get(i)).getEstrelles() / ((Play) list.get(i)).getValoracions());
            } else {
                valoracio = "0";
            }
            comentaris = String.valueOf(((Play) list.get(i)).getComentaris());

            url = ((Play) list.get(i)).getGifFile().getUrl();
            img = String.valueOf(((Play) list.get(i)).getCatid());
            id = String.valueOf(((Play) list.get(i)).getDescid());
            String objectId = ((Play) list.get(i)).getObjectId();
            // The field order here defines the positions the order* comparators read.
            item.add(nom + ";" + vistes + ";" + comentaris + ";"
                    + valoracio + ";" + data + ";" + url + ";" + objectId);
        }

        // Alphabetical order is the starting point. mHandler may re-sort it according to the
        // preference.
        Collections.sort(item);
    }

    private void getServerPlays() {
        Log.d(TAG, "getServerPlays");
        // Shown on the main thread before the worker starts. mHandler dismisses it for every
        // message code, including errors.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getActivity().getApplicationContext().getString(R.string.loading));
        mProgress.show();
        new Thread() {
            public void run() {
                int missatge = LISTAR;
                try {
                    // getList blocks on the network, which is why it runs on this worker thread
                    // and not the main thread.
                    playList = getList();

                    if (playList.size() == 0) {
                        missatge = NO_DATA;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Excepcio en busqueda de jugadors", e);
                    // Any exception sends ERROR. The handler only dismisses the progress dialog for
                    // it, so the list shown before stays as it was.
                    missatge = Cte.ERROR;
                }
                mHandler.sendMessage(mHandler.obtainMessage(missatge));
            }
        }.start();
    }

    /**
     * Synchronous query for "Play" objects whose "publicar" field is true. It throws Parse's
     * exception on failure, and callers must run it off the main thread.
     */
    public static List<ParseObject> getList() throws com.parse.ParseException {
        //Com ja sé el nom de la classe que vull
        ParseQuery<ParseObject> query =  ParseQuery.getQuery("Play");
        query.whereEqualTo("publicar", true);
        return query.find();
    }

    // Manejador de missatges que gestionará el resultat de la peticio
    private final Handler mHandler = new Handler() {
        // The Handler is created with the fragment on the main thread, so handleMessage runs there
        // and may touch the list adapter.
        @Override
        public void handleMessage(Message msg) {
            mProgress.dismiss();
            // A list that arrives after the fragment has left its activity is dropped; onResume
            // asks for it again.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                // An empty result still passes through sortandadd, which leaves item as a new
                // empty list. This branch sets no adapter.
                case NO_DATA:
                    // no hi ha dades?
                    sortandadd(playList);
                    break;
                case LISTAR:
                    sortandadd(playList);
                    // The preference is stored as a string and parsed here. Value 0 sorts by name,
                    // 1 by date, 3 by comments, 4 by views and 5 by rating. Value 2 and any other
                    // number show item in the alphabetical order sortandadd produced, through a new
                    // adapter. A non-numeric value makes Integer.valueOf throw
                    // NumberFormatException.
                    switch (Integer.valueOf(settingsPrefs.getString("play_list", "0"))) {
                        case 0:
                            Log.d(TAG, "alpha: " + Integer.valueOf(settingsPrefs.getString("play_list", "0")));
                            orderByAlpha();
                            break;
                        case 1:
                            Log.d(TAG, "date: " + Integer.valueOf(settingsPrefs.getString("play_list", "0")));
                            orderByDate();
                            break;
                        case 2:
                            mainAdapter = new ServerPlayAdapter(getActivity().getApplicationContext(), getActivity(), item);
                            setListAdapter(mainAdapter);
                            break;
                        case 3:
                            Log.d(TAG, "com: " + Integer.valueOf(settingsPrefs.getString("play_list", "0")));
                            orderByCom();
                            break;
                        case 4:
                            Log.d(TAG, "played: " + Integer.valueOf(settingsPrefs.getString("play_list", "0")));
                            orderByPlayed();
                            break;
                        case 5:
                            Log.d(TAG, "val: " + Integer.valueOf(settingsPrefs.getString("play_list", "0")));
                            orderByVal();
                            break;
                        default:
                            Log.d(TAG, "default: " + Integer.valueOf(settingsPrefs.getString("play_list", "0")));
                            mainAdapter = new ServerPlayAdapter(getActivity().getApplicationContext(), getActivity(), item);
                            setListAdapter(mainAdapter);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        //Preferences config
        settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Log.d(TAG, settingsPrefs.getString("play_list", "NULL"));

        // The query runs again on every resume, so plays added or changed in the other screens
        // appear on return.
        getServerPlays();

    }
}
