/*
 * Backs a list of plays stored on the device and turns each row's buttons into playback, editing,
 * info, deletion, publishing and sharing. Each item is a semicolon-separated record of name,
 * date-time, display path, category id and description. Network work runs on plain threads and
 * reports back to one Handler by message code, so each next step of a flow starts from
 * handleMessage. Publishing looks the play up by author and name, then either inserts it, saves
 * its description message and bumps its comment count, or toggles the public flag of the copy it
 * found. Sharing reuses that lookup and ends in onShareClick, which needs the play field the
 * lookup filled for its file URL. The clicked position in selected, the mode in from, and the
 * static playList and play_name carry state between these steps.
 */
package com.obdenor.basketcoach.utils.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.drawplay.EditPlayActivity;
import com.obdenor.basketcoach.listfiles.ShowGifActivity;
import com.obdenor.basketcoach.parse.ParseTweetMsg;
import com.obdenor.basketcoach.parse.Play;
import com.obdenor.basketcoach.utils.Cte;
import com.obdenor.basketcoach.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DevicePlayAdapter extends BaseAdapter{
	
	private final String TAG = DevicePlayAdapter.class.getName();
	/**
	 * Used for inflation, starting activities and string lookup; started activities get
	 * FLAG_ACTIVITY_NEW_TASK, so this may be a non-activity context.
	 */
	Context context;
	LayoutInflater inflater;
	/**
	 * The hosting activity, owner of the dialogs and the one finished with a reload result after a
	 * delete.
	 */
	Activity parent;
	/**
	 * Position of the row whose button was tapped last; the handler steps and dialog callbacks
	 * that run later read it rather than a captured value.
	 */
	int selected=-1;
	/**
	 * Holds LIST or COMPARTIR and tells the handler whether a successful save ends in a
	 * confirmation dialog or in the share chooser.
	 */
	public int from;
	/**
	 * Static, so the lookup result is shared by every adapter instance; the background threads
	 * write it and the CAMBIAR branch reads its first element.
	 */
	private static List<ParseObject> playList;
	/**
	 * Static name of the play being published or deleted, taken from the text before the first ';'
	 * of the item.
	 */
	private static String play_name;
	/**
	 * The cloud Play being published or shared: a fresh object before a lookup, replaced by the
	 * found one when the lookup has a match.
	 */
	private Play  play;
	private ParseTweetMsg message;
	/**
	 * Base folder for local plays; each play lives in root plus its name, with the GIF and the
	 * movement and property files inside.
	 */
	private String root = Environment.getExternalStorageDirectory().toString()
			+ "/PFC/";
	/**
	 * Cache from category id to category name, refilled from preferences on each info request.
	 */
	HashMap<Integer,String> categories = new HashMap<Integer,String>();
	
	private ArrayList<String> allplays;
	/**
	 * One progress dialog reused by every network step; the handler dismisses it on each message
	 * it receives.
	 */
	ProgressDialog mProgress;
	
	public DevicePlayAdapter(Context context, Activity activity, ArrayList<String> items)
	{
		this.context = context;
		allplays = items;
		this.parent=activity;
		inflater = LayoutInflater.from(context);
		// The dialog is tied to the activity, not the context, because a dialog needs an activity
		// window.
		this.mProgress = new ProgressDialog(parent);
	}
	

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder viewHolder;		
		// Rows are inflated once and their child views cached in a ViewHolder, so a recycled row
		// only gets new texts and tags.
		if (v == null) {
			viewHolder = new ViewHolder();
			v = inflater.inflate(R.layout.item_deviceplay_list, null, true);
			viewHolder.text = (TextView) v.findViewById(R.id.name);
			viewHolder.date = (TextView)v.findViewById(R.id.date);
			viewHolder.play = (ImageButton) v.findViewById(R.id.action_play);
			// A signed-in user has an object id; without one the share and upload buttons are
			// hidden and the play button is moved left to fill their space.
			if(ParseUser.getCurrentUser().getObjectId()!=null){
				viewHolder.share = (ImageButton) v.findViewById(R.id.action_share);
				viewHolder.upload = (ImageButton) v.findViewById(R.id.action_upload);
				viewHolder.share.setOnClickListener(myClickListener);
				viewHolder.upload.setOnClickListener(myClickListener);
			}else{
				RelativeLayout.LayoutParams newlayoutParams = (RelativeLayout.LayoutParams)viewHolder.play.getLayoutParams();
				// Here parent is the ListView argument, not the activity field; 200 dp is turned
				// into pixels, so at a density of 2.0 the margin is 400 px.
				newlayoutParams.rightMargin = (int)(200 * parent.getResources().getDisplayMetrics().density); 
				viewHolder.play.setLayoutParams(newlayoutParams);
				viewHolder.share = (ImageButton) v.findViewById(R.id.action_share);
				viewHolder.upload = (ImageButton) v.findViewById(R.id.action_upload);
				viewHolder.share.setVisibility(View.INVISIBLE);
				viewHolder.upload.setVisibility(View.INVISIBLE);
			}
			viewHolder.info = (ImageButton) v.findViewById(R.id.action_info);
			viewHolder.edit = (ImageButton) v.findViewById(R.id.action_edit);
			viewHolder.delete = (ImageButton) v.findViewById(R.id.action_delete);
			viewHolder.play.setOnClickListener(myClickListener);
			viewHolder.info.setOnClickListener(myClickListener);
			viewHolder.edit.setOnClickListener(myClickListener);
			viewHolder.delete.setOnClickListener(myClickListener);			
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		
		// Fields 0 and 1 of the record are the shown name and date-time; a record with fewer than
		// two fields would throw here.
		String name = ((String)getItem(position)).split(";")[0];
		String fecha = ((String)getItem(position)).split(";")[1];		
		viewHolder.text.setText(name);
		viewHolder.date.setText(fecha);
		// Every button carries its row position as its tag, which the shared click listener reads
		// to find the item.
		viewHolder.play.setTag(position);
		// Share and upload tags are set only for signed-in users, matching the listeners attached
		// only in that case at inflation.
		if(ParseUser.getCurrentUser().getObjectId()!=null){
			viewHolder.share.setTag(position);
			viewHolder.upload.setTag(position);
		}
		viewHolder.info.setTag(position);
		viewHolder.edit.setTag(position);
		viewHolder.delete.setTag(position);
		return v;
	}
	
	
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
		// Positions double as ids, since the items are plain strings with no id of their own.
		return position;
	}

	/**
	 * Caches a row's child views so getView avoids repeated findViewById calls on recycled rows.
	 */
	public class ViewHolder {  
        TextView text,date;
        ImageButton play, share, info, edit, delete, upload;
    }

	/**
	 * One listener serves all row buttons; it tells them apart by view id and finds the row from
	 * the tag set in getView.
	 */
	private View.OnClickListener myClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// For example, tapping the button on the third row stores 2 here before the switch
			// runs.
			selected = (Integer)v.getTag();
			switch (v.getId()) {
			case R.id.action_play:
				startVideoPlayerActivitity(selected);
				break;

			case R.id.action_share:
				// Share and upload both run the same lookup; only the mode in from differs, and
				// that decides what the handler does after it.
				from=COMPARTIR;
				upload(selected);
				break;
				
			case R.id.action_info:				
				showInfo(selected);
				break;

			case R.id.action_delete:
				AlertDialog.Builder confirmDelete = new AlertDialog.Builder(parent);
				confirmDelete.setIcon(R.drawable.ic_action_remove);
				confirmDelete.setTitle(R.string.delete);
				confirmDelete.setMessage(R.string.confirm_delete);
				confirmDelete.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Local files are removed first; signed-in users then also have the cloud
						// copies deleted, and the BORRAR message closes the screen either way.
						delete(selected);
						if(ParseUser.getCurrentUser().getObjectId()!=null){
							deletePublished(selected);
						}else{
							mHandler.sendMessage(Message.obtain(mHandler, BORRAR));
						}	
					}
				});
				confirmDelete.setNegativeButton(R.string.action_cancel, null);
				confirmDelete.show();					        
				
				break;
				
			case R.id.action_upload:
				from=LIST;
				upload(selected);
				break;

			case R.id.action_edit:
				startEditPlayActivitity(selected);
				break;

			default:
				break;
			}


		}		
	};
	
	private void startVideoPlayerActivitity(int selected) {
		// Field 2 of the record is the location handed to the GIF viewer as PLAY_DIR.
		String videourl = ((String)getItem(selected)).split(";")[2];		
		Intent next = new Intent(context,ShowGifActivity.class);
		next.putExtra("PLAY_DIR",videourl);
		next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
	    context.startActivity(next);
	}
	
	private void startEditPlayActivitity(int selected) {
		// Fields 0, 4 and 3 are name, description and category id, passed to the editor as extras.
		String name = ((String)getItem(selected)).split(";")[0];
		String desc = ((String)getItem(selected)).split(";")[4];
		String cat =  ((String)getItem(selected)).split(";")[3];
		Intent next = new Intent(context,EditPlayActivity.class);
		next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		next.putExtra("NAME",name);
		next.putExtra("DESC",desc);
		next.putExtra("CAT",cat);
		context.startActivity(next);
	}
	
	private void showInfo(int pos)
	{	
		SharedPreferences prefs = parent.getSharedPreferences(Cte.PREF_CAT, Context.MODE_PRIVATE);
		// Category preferences store ids as string keys and names as values, so each key is parsed
		// back to an Integer.
		for(Map.Entry entry : prefs.getAll().entrySet()){
			categories.put(Integer.valueOf(entry.getKey().toString()), entry.getValue().toString());
		}	
		AlertDialog.Builder info = new AlertDialog.Builder(parent);
		info.setIcon(R.drawable.ic_action_info);
		info.setTitle(R.string.action_info);
		// The dialog shows name, date-time, category name looked up by the id in field 3, and
		// description, one per line.
		info.setMessage(((String)getItem(pos)).split(";")[0]+"\n"+((String)getItem(pos)).split(";")[1]+"\n"+categories.get(Integer.valueOf(((String)getItem(pos)).split(";")[3]))+"\n"+((String)getItem(pos)).split(";")[4]);
		info.setPositiveButton(R.string.ok, null);
		info.show();
	}
	/**
	 * CAMBIAR is a handler message code, while LIST and COMPARTIR are values of the from field,
	 * not messages.
	 */
	private static final int CAMBIAR=2;
	private static final int LIST=3;
	private static final int COMPARTIR=4;
	private void upload(final int position){
		mProgress.setMessage(parent.getString(R.string.searching));
		mProgress.show();
		// The name is the text before the first ';', the same as field 0.
		play_name=((String)getItem(position)).substring(0,((String)getItem(position)).indexOf(";"));
		play= new Play(); 
		Thread thread = new Thread() {
			@Override
			public void run() {
				int result=0;	
					try {
						// Runs off the main thread because getList blocks on the network; no match
						// means the play must be inserted, a match means it exists already.
						playList = getList(play_name);						
						if (playList.size()==0) {
							result = INSERTAR;
						}else{
							play=(Play)playList.get(0);
							result = CAMBIAR;							
					}
					} catch (Exception e) {
						Log.e(TAG,"Excepcio en busqueda de jugadors", e);
						result = ERROR_SAVING;
					}
				// The result code is handed to mHandler, so the follow-up step runs in
				// handleMessage rather than on this thread.
				mHandler.sendMessage(mHandler.obtainMessage(result));
			}
		};
		thread.start();
	}
	
	/**
	 * Created with no looper argument, it binds to the thread that builds the adapter, so building
	 * the adapter on the main thread lets handleMessage touch dialogs.
	 */
	private final Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			
			switch (msg.what) {				
			
			// Final success of a chain: an upload shows the loaded message, a share opens the
			// chooser.
			case Activity.RESULT_OK:
				if(from==LIST){
					new AlertDialog.Builder(parent)
					.setIcon(R.drawable.ic_launcher)
					.setMessage(R.string.loaded)
					.setPositiveButton(R.string.ok,null)
					.show();
				}else{
					onShareClick(selected);								
				}
				break;
				
			case INSERTAR:
				insert();
				break;
				
			// Existing play: an upload offers to flip its privacy, showing the current state
			// first; a share goes straight to the chooser using the found play.
			case CAMBIAR:
				if (from==LIST){
					String message;
					if (((Play) playList.get(0)).getPublicar())
						message=parent.getString(R.string.public_privacy);
					else
						message=parent.getString(R.string.private_privacy);
					new AlertDialog.Builder(parent)
					.setIcon(R.drawable.ic_launcher)
					.setMessage(message)
					.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) { 
					        	 	modify((Play) playList.get(0)); 
					           }
					        })
					.setNegativeButton(R.string.cancel_button_text,null)
					.show();					
				}else{
					onShareClick(selected);
				}
				break;
				
			// The new play was saved, so its description message is stored next.
			case SAVE:
				Log.d(TAG,"case SAVE");
				saveDesc();
				break;
				
			// The description message was saved; the play's comment count is raised next, and a
			// throw here is reported as a save error.
			case COM:
				Log.d(TAG,"case COM");
				
				try {
					addcomment(play);
				} catch (Exception e) {
					Log.e(TAG,"Error guardant usuari", e);
					mHandler.sendMessage(Message.obtain(mHandler, ERROR_SAVING));				
				}				
				break;
				
			case ERROR_SAVING:
				new AlertDialog.Builder(parent)
				.setIcon(R.drawable.ic_launcher)
				.setMessage(R.string.notloaded)
				.setPositiveButton(R.string.ok,null)
				.show();
				break;	
				
			// Sends a reload result naming the device tab back to the activity that opened this
			// screen, then closes this one.
			case BORRAR:
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("tab", Cte.DEVICETAB);
				parent.setResult(Cte.RELOAD, resultIntent);
				parent.finish();
				break;	
				
			default:
				break;
			}
		}
	};	
	
	/**
	 * Fills the fresh Play with the local GIF, name, author, category from field 3 of the selected
	 * row, a public flag set to true and an ACL open for public read and write, then saves it in
	 * the background.
	 */
	public void insert()
	{
		if (mProgress == null) {
			mProgress = new ProgressDialog(parent);
		}else{
			mProgress.dismiss();
			mProgress.setMessage(parent.getString(R.string.saving));
			mProgress.show();
		}
				
		Thread thread = new Thread() {
			@Override
			public void run() {		
			  // The GIF bytes are read from root, play name and the GIF file name, for example
			  // root + "Zone/" + the GIF name.
			  byte[] gif_data = Utils.readFile(root+play_name+"/"+Cte.GIF_FILE);
		      ParseFile gif = new ParseFile(Cte.GIF_FILE,gif_data);	      
		      ParseACL postACL = new ParseACL(ParseUser.getCurrentUser());
		      postACL.setPublicReadAccess(true);
		      postACL.setPublicWriteAccess(true);
		      play.setACL(postACL);
		      play.setName(play_name);
		      play.setAuthor(ParseUser.getCurrentUser());
		      play.setGifFile(gif);
		      play.setPublicar(true);
		      play.setCatid(Integer.valueOf(((String)getItem(selected)).split(";")[3]));
			  play.saveInBackground(new SaveCallback(){
		        public void done(ParseException e){
		        	if(e==null)         
	    				mHandler.sendMessage(Message.obtain(mHandler, SAVE));	 
		        	else{
		        		Log.d(TAG,e.getMessage());
	    				mHandler.sendMessage(Message.obtain(mHandler, ERROR_SAVING));

		        	}	
		        }
			  });	    
			 }
		};
		         
		thread.start();
	}
	
	/**
	 * Stores the row's description as a message linked to the just-saved play and dated with the
	 * day part of the row's date-time.
	 */
	public void saveDesc()
	{
		mProgress.show();		        
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {					
				  message= new ParseTweetMsg();	
			      ParseACL postACL = new ParseACL(ParseUser.getCurrentUser());
			      postACL.setPublicReadAccess(true);
			      postACL.setPublicWriteAccess(true);
				  message.setACL(postACL);
				  message.setTweet(((String)getItem(selected)).split(";")[4]);
				  message.setAuthor(ParseUser.getCurrentUser());
				  message.setPlay(play);	
				  SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",new Locale("es"));
				  // The stored date-time uses dd/MM/yyyy HH:mm:ss; it is parsed and re-formatted
				  // as dd/MM/yyyy, dropping the time, and a parse failure ends in ERROR_SAVING.
				  String formattedDate = sdf.format(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(((String)getItem(selected)).split(";")[1]));
				  message.setDate(formattedDate);
				  message.saveInBackground(new SaveCallback(){
			         public void done(ParseException e){
			        	 if(e==null){
			        		 Log.d(TAG,"saveDesc save ok");
			        		 mHandler.sendMessage(Message.obtain(mHandler, COM)); 
			        	 }			        		     			        	 
			        	 else{
			        		 Log.d(TAG,"saveDesc save KO");
				        	 mHandler.sendMessage(Message.obtain(mHandler, ERROR_SAVING));	
			        	 }
				    }
				  });
				 
				} catch (Exception e) {
					Log.e(TAG,"Error guardant usuari", e);
					mHandler.sendMessage(Message.obtain(mHandler, ERROR_SAVING));				
				}
			}
		};
              
         thread.start();
         }
	
	private static final int ERROR_SAVING = 552;	
	private static final int SAVE=10;
	private static final int COM=11;	
	
	/**
	 * Adds one to the play's comment counter and saves it, sending RESULT_OK on success; this is
	 * the last step of a first upload.
	 */
	public void addcomment(Play playtomodify)
	{
		if (mProgress == null) {
			mProgress = new ProgressDialog(parent);
		}
		mProgress.setMessage(context.getString(R.string.saving));
		mProgress.show();
				
		Thread thread = new Thread() {
			@Override
			public void run() {
			  playtomodify.setComentaris(playtomodify.getComentaris()+1);
			  playtomodify.saveInBackground(new SaveCallback(){
		        public void done(ParseException e){
		        	if(e==null){
		        		Log.d(TAG,"addcoment save ok");
	    				mHandler.sendMessage(Message.obtain(mHandler, Activity.RESULT_OK));	 
		        	}	        		          
		        	else{
		        		Log.d(TAG,"addcoment save KO");
	    				mHandler.sendMessage(Message.obtain(mHandler, ERROR_SAVING));	
		        	}
		        }
			  });		          
			 }
		};
		         
		thread.start();
	}
	
	/**
	 * Flips the play's public flag and saves it; on success the handler shows the loaded message,
	 * since from is LIST in this path.
	 */
	public void modify(Play playtomodify)
	{
		if (mProgress == null) {
			mProgress = new ProgressDialog(parent);
		}else{
			mProgress.setMessage(parent.getString(R.string.saving));
			mProgress.show();
		}
				
		Thread thread = new Thread() {
			@Override
			public void run() {
			  if (playtomodify.getPublicar())
			      playtomodify.setPublicar(false);
			  else
				  playtomodify.setPublicar(true);  
			  playtomodify.saveInBackground(new SaveCallback(){
		        public void done(ParseException e){
		        	if(e==null)
	    				mHandler.sendMessage(Message.obtain(mHandler, Activity.RESULT_OK));	
		        	else{
		        		Log.d(TAG,e.getMessage());
	    				mHandler.sendMessage(Message.obtain(mHandler, ERROR_SAVING));	
		        	}
		        }
			  });		          
			 }
		};
		         
		thread.start();
	}
	
	/**
	 * Deletes every cloud Play of the current user with the row's name; BORRAR is sent even when
	 * none was found, while a failed query or delete sends ERROR_SAVING and leaves the screen
	 * open.
	 */
	public void deletePublished(int selected) {
		mProgress.setMessage(parent.getString(R.string.searching));
		mProgress.show();
		play_name=((String)getItem(selected)).substring(0,((String)getItem(selected)).indexOf(";"));
		Thread thread = new Thread() {
			@Override
			public void run() {
				int result=BORRAR;	
					try {
						playList = getList(play_name);						
						if (playList.size()!=0) {
							// ParseObject.deleteAll blocks, which is why it runs on this worker
							// thread.
							ParseObject.deleteAll(playList);													
					}
					} catch (Exception e) {
						Log.e(TAG,"Excepcio en busqueda de jugadors", e);
						result = ERROR_SAVING;
					}
				mHandler.sendMessage(mHandler.obtainMessage(result));
			}
		};
		thread.start();
	}
	
	/**
	 * Removes the play's folder under root, including files inside it and one level of subfolders,
	 * because File.delete only removes a directory once it is empty.
	 */
	public void delete(int selected)
	{
		File file = new File(root+((String)getItem(selected)).substring(0,((String)getItem(selected)).indexOf(";")));
		if(file.isDirectory())
	        {
	            String[] children = file.list();
	            for(int i=0; i<children.length; i++) {
	                // A sub folder, such as the tmp folder a Bluetooth share leaves, is emptied first.
	                String[] inner = new File(file, children[i]).list();
	                for(int j=0; inner!=null && j<inner.length; j++)
	                    new File(file, children[i]+"/"+inner[j]).delete();
	                new File(file, children[i]).delete();
	            }
	            file.delete();
			}		
	}
	
	private final static int INSERTAR=1;	
	private final static int BORRAR=0;
	

	
	/**
	 * Offers the play through the share chooser to two social apps by package name and to
	 * Bluetooth; the social targets get the uploaded GIF's URL as text, so play must hold a saved
	 * object.
	 */
	public void onShareClick(int selected)
	{	    

	    List<Intent> targetShareIntents=new ArrayList<Intent>();
	    Intent shareIntent = new Intent();
	    shareIntent.setAction(Intent.ACTION_SEND);
	    shareIntent.setType("image/gif");
	    File f = new File(root+((String)getItem(selected)).substring(0,((String)getItem(selected)).indexOf(";"))+"/"+Cte.GIF_FILE);
	    // Only activities that accept a GIF by ACTION_SEND are listed; each match is turned into a
	    // tailored intent for its own package.
	    List<ResolveInfo> resInfos = parent.getPackageManager().queryIntentActivities(shareIntent, 0);
	    if(!resInfos.isEmpty()){
	    	for(ResolveInfo resInfo : resInfos){
	    		String packageName = resInfo.activityInfo.packageName;
	    		Log.i("Package Name", packageName);
	    		if(packageName.contains("com.twitter.android")||packageName.contains("com.facebook.katana")){
  	    			// Activities whose class name contains "DM" are left out, so only the public
  	    			// posting screen of those apps is offered.
  	    			if(!(resInfo.activityInfo.name.contains("DM"))){
	    				  Intent intent = new Intent();
	    				  intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
	    				  intent.setAction(Intent.ACTION_SEND);
	    				  intent.setType("text/plain");
	    				  intent.putExtra(Intent.EXTRA_TEXT, play.getGifFile().getUrl());
	    				  intent.setPackage(packageName);
	    			      targetShareIntents.add(intent);	    			          					
	    			}
	    		}
	    		else if(packageName.contains("com.android.bluetooth")){	    			
    				  Intent intent = new Intent();
    				  intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
    				  intent.setAction(Intent.ACTION_SEND);
    				  // Bluetooth gets a zip, not the GIF: the files whose names start with
    				  // movements or properties are packed into tmp/<trimmed
    				  // name><SHARE_EXTENSION> inside the play folder.
    				  intent.setType("application/zip");    				  		    	
	    			  try {	    				
	    				  File playtoshare = new File(root+((String)getItem(selected)).substring(0,((String)getItem(selected)).indexOf(";")));
	    				  File playtmp = new File(root+((String)getItem(selected)).substring(0,((String)getItem(selected)).indexOf(";"))+"/tmp/");
	    				  // The tmp folder is created on demand; the delete method later empties
	    				  // it as a subfolder of the play folder.
	    				  if(!playtmp.canRead()){
	    					  playtmp.mkdirs();
	    				  }
					      ZipOutputStream zipoutput = new ZipOutputStream(new FileOutputStream(playtmp+"/"+((String)getItem(selected)).substring(0,((String)getItem(selected)).indexOf(";")).trim()+Cte.SHARE_EXTENSION));
					      if(playtoshare.isDirectory()){
					          File[] files = playtoshare.listFiles();
					          for (int i = 0; i < files.length; i++) {		          
					        	  if(files[i].getName().startsWith("movements")||files[i].getName().startsWith("properties")){
						        	   FileInputStream in = new FileInputStream(files[i]);
						        	   zipoutput.putNextEntry(new ZipEntry(files[i].getName()));		    			  
						        	   byte[] buf = new byte[1024];  
						        	   int len;  
						        	   // Copies each file through a 1 KB buffer until read returns
						        	   // no more bytes.
						        	   while ((len = in.read(buf)) > 0) {  
						        		   zipoutput.write(buf, 0, len);		    			  
						        	    }  
						        	   zipoutput.closeEntry();
						        	   in.close();
					        	  }
					          }  
					          zipoutput.close();
	    				  }
					      } catch (Exception e) {
							Log.d(TAG,"Exception while making gif/zip file "+e);
	   					  }	
	    			 // The attached Uri points to the zip path built above, even if making the zip
	    			 // threw and only the log line was written.
	    			 intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(root+((String)getItem(selected)).substring(0,((String)getItem(selected)).indexOf(";"))+"/tmp/"+((String)getItem(selected)).substring(0,((String)getItem(selected)).indexOf(";")).trim()+Cte.SHARE_EXTENSION)));
	    			 intent.setPackage(packageName);
	    			 targetShareIntents.add(intent);
	    		}
	    	}
	    	
	    	if (!targetShareIntents.isEmpty()) { 
	    	      // The first tailored intent becomes the chooser's main target and the rest are
	    	      // added as initial intents; with no matching app, nothing is started.
	    	      Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), parent.getString(R.string.share));
	    	      chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
	    	      parent.startActivity(chooserIntent);
	    	    }	    	
	    }
	  }	
	/**
	 * Finds the current user's Play objects with the given name; find blocks on the network, so
	 * callers run it on a worker thread.
	 */
	public static List<ParseObject> getList(String play) throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Play");
		query.whereEqualTo("author", ParseUser.getCurrentUser());
		query.whereEqualTo("name", play);
		return query.find();
	}
}
