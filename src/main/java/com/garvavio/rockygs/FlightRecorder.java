/*
 * Records flight telemetry into a private SQLite database, lists, deletes, exports and imports
 * recorded flights, and replays a loaded flight on a background thread. A flight_list table holds
 * one row per flight, and each flight's points go into a table named flight_ plus that row's id.
 * Recording runs startFlightRecord, then updateFlightRecord for each sample, then endFlightRecord
 * on the held database. readTrack loads a flight's rows into track, and play walks those rows
 * point by point while setCurrent and getFlightStatus move or read the shared cursor.
 */
package com.garvavio.rockygs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class FlightRecorder
{
	/**
	 * One telemetry sample, matching one row of a flight_N table as readTrack loads it.
	 */
	public static class FlightStatus
	{
		public String t;
		public double latitude    ;
		public double longitude   ;
		public double altitude    ;   
		public double homeLatitude;
		public double homeLongitude;
		public double homeAltitude;
		public double pitch       ;
		public double roll        ;
		public double yaw         ;		
		public int gpsNum      ;
		public int gpsStatus   ;
		public int rtkStatus   ;
		public int uplinkSignal;
		public int downlinkSignal;
		public int batteryRemain;
		public int batteryVoltage;
		public int batteryCurrent;
		public double speedH;
		public double speedV;
		public double gimbalPitch;
		public double gimbalRoll;
		public double gimbalYaw;
	};
	
	/**
	 * Receives the index of each point as playback reaches it, called on the playback thread.
	 */
	public interface Callback {
        void update(int cursor);
    }
	
	public static class FlightRecord
	{
		/**
		 * The defaults mark a record that was not found: id 0 is below any autoincrement id, and
		 * 181 is outside the valid latitude and longitude ranges.
		 */
		public int id=0;
		public String t="0000-00-00 00:00:00";
		public double during=0;
		public double latitude=181;
		public double longitude=181;
		public int project=0;
	}
	
	/**
	 * Open only between startFlightRecord and endFlightRecord; updateFlightRecord does nothing
	 * while it is null.
	 */
	private SQLiteDatabase dbFlightRecord=null;
	/**
	 * Id of the current flight_list row, which also names the flight_N table holding its points.
	 */
	private int _tableID=0;
	private FlightRecord _currentRecord=new FlightRecord();
	/**
	 * Wall-clock start of the recording in milliseconds, used to compute each sample's elapsed
	 * time.
	 */
	private long _startTime=0;
	private List<FlightStatus> track;
	/**
	 * Index into track shared with the playback thread; writes go through lockCursor.
	 */
	private int cursor;
	/**
	 * Non-null while playback runs; the playback thread clears it on exit, and stop polls for
	 * that.
	 */
	private volatile Thread thread;
	private ReentrantLock lockCursor=new ReentrantLock();
	/**
	 * Set by stop and checked by the playback loop before each point to end it early.
	 */
	private volatile boolean cancel;
	
	public FlightRecorder()
	{
		dbFlightRecord=null;
		track=new ArrayList<FlightStatus>();
		cursor=0;
		cancel=false;
	}
	
	public int getNumTrack()
	{
		return track.size();
	}
	
	public int getCurrent()
	{
		return cursor;
	}
	
	public int getCurrentTable()
	{
		return _tableID;
	}
	
	public FlightRecord getCurrentRecord()
	{
		return _currentRecord;
	}
	
	/**
	 * Rejects an index outside track, so with three points only 0 to 2 are accepted.
	 */
	public boolean setCurrent(int cur)
	{
		if(cur < 0 || cur >= track.size())
		{
			return false;
		}
		lockCursor.lock();
		cursor=cur;
		lockCursor.unlock();
		return true;
	}
	
	public boolean isPlaying()
	{
		return thread != null;
	}
	
	/**
	 * Restarts from the first point when the cursor sits on the last one; otherwise playback
	 * resumes from the cursor.
	 */
	public void play(final Callback callback)
	{
		lockCursor.lock();
		if(cursor == track.size()-1) cursor=0;
		lockCursor.unlock();
		cancel=false;
		// start a new thread to play data point
        thread=new Thread(new Runnable() {
        	@Override public void run() {
        	    // Each step publishes the index, calls back and sleeps 100 ms, so playback runs at
        	    // about ten points per second.
        	    for(int i=cursor; i<track.size(); i++)
        	    {
        	    	if(cancel) break;
        	    	lockCursor.lock();
        	    	cursor=i;
        	    	lockCursor.unlock();
        	        callback.update(i);
        	    	try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
        	    }
        	    // Clears the field only if a later play call has not replaced it with a newer
        	    // thread.
        	    if(thread==Thread.currentThread()) thread=null;
        	}
        });
        thread.start();
	}
	
	/**
	 * Blocks the caller until the playback thread clears the field, polling every 100 ms; an
	 * interrupt during the wait ends the wait early.
	 */
	public void stop()
	{
		if(thread!=null){
			cancel=true;
			while(thread!=null){
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					break;
				}
			}
		}
	}
	
	public FlightStatus getFlightStatus()
	{
		// Returns null when nothing is loaded or the cursor is past the end.
		if(track.isEmpty() || cursor>=track.size()) return null;
		return track.get(cursor);
	}
	
	public List<FlightStatus> getTrack()
	{
		return track;
	}
	
	public void startFlightRecord(Context c, int project, double lat, double lon)
	{
		// Closes any database left open from an earlier recording before opening a new one.
		if(dbFlightRecord != null){
			dbFlightRecord.close();
			dbFlightRecord=null;
		}
		dbFlightRecord=c.openOrCreateDatabase("flightrecord.db", Context.MODE_PRIVATE, null);
		String sql;
		Cursor cursorDB=null;
		String cursorQuery;
        dbFlightRecord.execSQL("create table if not exists flight_list(id integer primary key autoincrement,t text,project integer,latitude real,longitude real,during real default 0)");
        long currentTime=System.currentTimeMillis();
		String ts=DateFormat.format("yyyy-MM-dd HH:mm:ss", currentTime).toString();
		// Locale.US keeps the decimal separator a dot, so the formatted numbers read as SQL
		// literals.
		sql=String.format(Locale.US, "insert into flight_list(t,project,latitude,longitude) values('%s',%d,%f,%f);", ts,project,lat,lon);
		dbFlightRecord.execSQL(sql);
		// Reads back the largest id to learn the id of the row just inserted, which then names
		// this flight's point table.
		cursorQuery="select max(id) from  flight_list ";
		cursorDB=dbFlightRecord.rawQuery(cursorQuery, null);
		if(cursorDB.moveToNext())
		{
			_tableID=cursorDB.getInt(0);
		}
		cursorDB.close();
		cursorDB=null;
		sql=String.format("flight_%d", _tableID);
		// Drops any leftover table with the same name, so the new flight starts empty.
		cursorQuery=String.format("drop table if exists %s", sql);
		dbFlightRecord.execSQL(cursorQuery);
		sql=String.format("create table if not exists %s(id integer primary key autoincrement,t text,latitude real,longitude real,altitude real,home_latitude real,home_longitude real,home_altitude real,pitch real,roll real,yaw real,gps_num integer,gps_status integer,rtk_status integer,uplink integer,downlink integer,battery_remain integer,battery_volt integer,battery_current integer,speedh real,speedv real);", sql);
		dbFlightRecord.execSQL(sql);
		_startTime=currentTime;
	}
	
	public void updateFlightRecord(double lat, double lon, double alt, double homeLat, double homeLon, double homeAlt, double pitch, double roll, double yaw, int gpsNum, int gpsStatus, int rtkStatus, int uplinkSignal, int downlinkSignal, int batteryRemain, int batteryVoltage, int batteryCurrent, double speedH, double speedV)
	{
		if(dbFlightRecord == null) return;
		try {
			String sql;
			String cursorQuery;
			sql=String.format("flight_%d", _tableID);
			long currentTime=System.currentTimeMillis();
			// Point timestamps use colons throughout, the pattern importTrack parses, unlike the
			// flight_list time format.
			String ts=DateFormat.format("yyyy:MM:dd:HH:mm:ss", currentTime).toString();
			// Altitude, attitude and speeds are stored rounded to two decimals, and coordinates to
			// six.
			sql=String.format(Locale.US, "insert into %s(t,latitude,longitude,altitude,home_latitude,home_longitude,home_altitude,pitch,roll,yaw,gps_num,gps_status,rtk_status,uplink,downlink,battery_remain,battery_volt,battery_current,speedh,speedv) values('%s',%f,%f,%.2f,%f,%f,%.2f,%.2f,%.2f,%.2f,%d,%d,%d,%d,%d,%d,%d,%d,%.2f,%.2f);",sql,ts,lat,lon,alt,homeLat,homeLon,homeAlt,pitch,roll,yaw,gpsNum,gpsStatus,rtkStatus,uplinkSignal,downlinkSignal,batteryRemain,batteryVoltage,batteryCurrent,speedH,speedV);
			dbFlightRecord.execSQL(sql);
			
			// Elapsed milliseconds since startFlightRecord. The flight_list row is rewritten with
			// this value and the latest position on every sample, so it shows the last known state
			// of the flight.
			int during=(int)(currentTime-_startTime);
			cursorQuery=String.format(Locale.US, "update flight_list set during=%d,latitude=%f,longitude=%f where id=%d",during,lat,lon,_tableID);
			dbFlightRecord.execSQL(cursorQuery);
			
		} catch (Exception e) {
			// A failed insert or update is printed and skipped, so one bad sample does not stop
			// the recording.
			e.printStackTrace();
		}
	}
	
	public void endFlightRecord()
	{
		if(dbFlightRecord != null)
			dbFlightRecord.close();
		dbFlightRecord=null;
	}
	
	/**
	 * Opens its own database connection, so it works whether or not a recording is active.
	 */
	public static List<FlightRecord> listTrack(Context c)
	{
		List<FlightRecord> list=new ArrayList<FlightRecord>();
		SQLiteDatabase db=c.openOrCreateDatabase("flightrecord.db", Context.MODE_PRIVATE, null);
		if(db==null) return list;
		
        // Creates the table first, so a fresh database yields an empty list instead of a query
        // error.
        db.execSQL("create table if not exists flight_list(id integer primary key autoincrement,t text,project integer,latitude real,longitude real,during real default 0)");
        Cursor cur=db.query("flight_list", null, null, null, null, null, null);
        while(cur.moveToNext())
        {
        	FlightRecord r=new FlightRecord();
        	// Columns are read by position in the order of the flight_list definition: id, t,
        	// project, latitude, longitude, during.
        	r.id=cur.getInt(0);
        	r.t=cur.getString(1);
        	r.project=cur.getInt(2);
        	r.latitude=cur.getDouble(3);
        	r.longitude=cur.getDouble(4);
        	r.during=cur.getDouble(5);

        	list.add(r);
        }
        cur.close();

		db.close();
		return list;
	}
	
	public void readTrack(Context c, int id)
	{
		// State is reset before the database is opened, so a missing flight leaves track empty and
		// _currentRecord at its defaults.
		track.clear();
		_tableID=id;
		cursor=0;
		_currentRecord=new FlightRecord();
		SQLiteDatabase db=c.openOrCreateDatabase("flightrecord.db", Context.MODE_PRIVATE, null);
		if(db==null) return;
		
        Cursor cur=db.query("flight_list", null, String.format("id=%d", id), null, null, null, null);
        if(cur.moveToNext())
        {
        	_currentRecord.id=cur.getInt(0);
        	_currentRecord.t=cur.getString(1);
        	_currentRecord.project=cur.getInt(2);
        	_currentRecord.latitude=cur.getDouble(3);
        	_currentRecord.longitude=cur.getDouble(4);
        	_currentRecord.during=cur.getDouble(5);
        }
        cur.close();
        
        // An id above 0 means the flight_list row was found; points are loaded only then.
        if(_currentRecord.id > 0)
        {
        	String sql=String.format("flight_%d", id);
        	// Creating the table when it is absent lets a listed flight without a point table load
        	// as an empty track.
        	db.execSQL(String.format("create table if not exists %s(id integer primary key autoincrement,t text,latitude real,longitude real,altitude real,home_latitude real,home_longitude real,home_altitude real,pitch real,roll real,yaw real,gps_num integer,gps_status integer,rtk_status integer,uplink integer,downlink integer,battery_remain integer,battery_volt integer,battery_current integer,speedh real,speedv real);", sql));
        	cur=db.query(sql, null, null, null, null, null, null);
        	while(cur.moveToNext()){
        		FlightStatus st=new FlightStatus();
        		cur.getInt(0);
        		st.t=cur.getString(1);
        		st.latitude=cur.getDouble(2);
        		st.longitude=cur.getDouble(3);
        		st.altitude=cur.getDouble(4);
        		st.homeLatitude=cur.getDouble(5);
        		st.homeLongitude=cur.getDouble(6);
        		st.homeAltitude=cur.getDouble(7);
        		st.pitch=cur.getDouble(8);
        		st.roll=cur.getDouble(9);
        		st.yaw=cur.getDouble(10);
        		st.gpsNum=cur.getInt(11);
        		st.gpsStatus=cur.getInt(12);
        		st.rtkStatus=cur.getInt(13);
        		st.uplinkSignal=cur.getInt(14);
        		st.downlinkSignal=cur.getInt(15);
        		st.batteryRemain=cur.getInt(16);
        		st.batteryVoltage=cur.getInt(17);
        		st.batteryCurrent=cur.getInt(18);
        		st.speedH=cur.getDouble(19);
        		st.speedV=cur.getDouble(20);
        		track.add(st);
        	}
        	cur.close();
        }

		db.close();
	}
	
	public static void deleteTrack(Context c, int id)
	{
		SQLiteDatabase db=c.openOrCreateDatabase("flightrecord.db", Context.MODE_PRIVATE, null);
		if(db==null) return;
		
		// Removes both the list row and its point table, so the flight vanishes from listTrack and
		// its points are dropped.
		db.execSQL(String.format("delete from flight_list where id=%d", id));
		db.execSQL(String.format("drop table if exists flight_%d", id));
		
		db.close();
	}
	
	public static void clearTrack(Context c)
	{
		SQLiteDatabase db=c.openOrCreateDatabase("flightrecord.db", Context.MODE_PRIVATE, null);
		if(db==null) return;
		
	    // Makes sure the table exists, so the query below works on a fresh database.
	    db.execSQL("create table if not exists flight_list(id integer primary key autoincrement,t text,project integer,latitude real,longitude real,during real default 0)");
	    Cursor cur=db.query("flight_list", null, null, null, null, null, null);
	    // Each flight's point table is dropped before flight_list itself, since the ids are known
	    // only from that list.
	    while(cur.moveToNext()){
	    	int id=cur.getInt(0);
	    	db.execSQL(String.format("drop table if exists flight_%d", id));
	    }
	    cur.close();
		db.execSQL("drop table if exists flight_list");
	
		db.close();
	}
	
	// export track to a file
	// track data will be converted to text/csv format
	public static boolean exportTrack(Context c, int id, File f)
	{
		// Any id of zero or above is tried; a flight without a point table produces a file with
		// only the header line.
		if(id < 0) return false;
		
		FileOutputStream fos=null;
		SQLiteDatabase db=null;
		Cursor cur=null;
		try {
			fos=new FileOutputStream(f);
			db=c.openOrCreateDatabase("flightrecord.db", Context.MODE_PRIVATE, null);
			
        	String sql=String.format("flight_%d", id);
        	db.execSQL(String.format("create table if not exists %s(id integer primary key autoincrement,t text,latitude real,longitude real,altitude real,home_latitude real,home_longitude real,home_altitude real,pitch real,roll real,yaw real,gps_num integer,gps_status integer,rtk_status integer,uplink integer,downlink integer,battery_remain integer,battery_volt integer,battery_current integer,speedh real,speedv real);", sql));
        	cur=db.query(sql, null, null, null, null, null, null);

        	// write file header
        	fos.write("#index,time,latitude,longitude,altitude,home_latitude,home_longitude,home_altitude,roll,pitch,yaw,gpsnum/gpsstat,rtk,signal,battery,speedh,sppedv,voltage/current\n".getBytes());
        	
        	// write file lines accordingly
        	String ts;
        	int t,gpsNum,gpsStat,rtk,uplink,downlink,battery,batVolt,batCurrent;
        	double latitude,longitude,altitude,pitch,roll,yaw,speedH,speedV;
        	double home_latitude,home_longitude,home_altitude;
        	while(cur.moveToNext()){
        		t=cur.getInt(0);
        		ts=cur.getString(1);
        		latitude=cur.getDouble(2);
        		longitude=cur.getDouble(3);
        		altitude=cur.getDouble(4);
        		home_latitude=cur.getDouble(5);
        		home_longitude=cur.getDouble(6);
        		home_altitude=cur.getDouble(7);
        		pitch=cur.getDouble(8);
        		roll=cur.getDouble(9);
        		yaw=cur.getDouble(10);
        		gpsNum=cur.getInt(11);
        		gpsStat=cur.getInt(12);
        		rtk=cur.getInt(13);
        		uplink=cur.getInt(14);
        		downlink=cur.getInt(15);
        		battery=cur.getInt(16);
        		batVolt=cur.getInt(17);
        		batCurrent=cur.getInt(18);
        		speedH=cur.getDouble(19);
        		speedV=cur.getDouble(20);

        		// Pairs are joined with a slash (gpsNum/gpsStat, uplink/downlink and
        		// voltage/current), and roll is written before pitch as the header says, so a row
        		// reads like ...,12/3,1,80/75,...
        		fos.write(String.format(Locale.US, "%d,%s,%f,%f,%f,%f,%f,%f,%f,%f,%f,%d/%d,%d,%d/%d,%d,%.2f,%.2f,%d/%d\n",t,ts,latitude,longitude,altitude,home_latitude,home_longitude,home_altitude,roll,pitch,yaw,gpsNum,gpsStat,rtk,uplink,downlink,battery,speedH,speedV,batVolt,batCurrent).getBytes());
        	}
        	cur.close();
			fos.close();
			db.close();
		} catch (Exception e) {
			// Each resource that was opened before the failure is closed, and false tells the
			// caller the file may be partial.
			if(cur!=null) cur.close();
			try { if(fos!=null) fos.close(); } catch (Exception e2) {}
			if(db!=null && db.isOpen()) db.close();
			e.printStackTrace();
			Log.e("RockyCapture", e.getMessage());
			return false;
		}
		
		return true;
	}
	
	// Convert csv file into sqilite database
	// Assuming that csv is from FlightRecorder file format
	public static boolean importTrack(Context c, String fn)
	{
		SQLiteDatabase dbFlightRecord=null;
		BufferedReader br=null;
		try {
			dbFlightRecord=c.openOrCreateDatabase("flightrecord.db", Context.MODE_PRIVATE, null);
			String sql;
			Cursor cursorDB=null;
			String cursorQuery;
			int tableID=0;
			
			// create flight_list table if it doesn't exist
	        dbFlightRecord.execSQL("create table if not exists flight_list(id integer primary key autoincrement,t text,project integer,latitude real,longitude real,during real default 0)");
	        
	        // create a new row in flight list
			String ts=DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
			// Only the time is set here; position and duration are filled in from the data lines
			// below.
			sql=String.format("insert into flight_list(t) values('%s');", ts);
			dbFlightRecord.execSQL(sql);
			
			// get new tableID
			cursorQuery="select max(id) from  flight_list ";
			cursorDB=dbFlightRecord.rawQuery(cursorQuery, null);
			if(cursorDB.moveToNext())
			{
				tableID=cursorDB.getInt(0);
			}else{
				// Fallback for when max(id) returns no row.
				tableID=1;
			}
			cursorDB.close();
			cursorDB=null;
			
			// create record table with tableID
			String table=String.format("flight_%d", tableID);
			cursorQuery=String.format("drop table if exists %s", table);
			dbFlightRecord.execSQL(cursorQuery);
			sql=String.format("create table if not exists %s(id integer primary key autoincrement,t text,latitude real,longitude real,altitude real,home_latitude real,home_longitude real,home_altitude real,pitch real,roll real,yaw real,gps_num integer,gps_status integer,rtk_status integer,uplink integer,downlink integer,battery_remain integer,battery_volt integer,battery_current integer,speedh real,speedv real);", table);
			dbFlightRecord.execSQL(sql);
			
			// read the csv and insert records into the database
	    	br=new BufferedReader(new InputStreamReader(new FileInputStream(fn)));
	        String aline;
	        String[] tok;
	        String timestamp;
	        // Matches the point timestamp pattern written by updateFlightRecord and copied into
	        // exported files.
	        SimpleDateFormat sdf=new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
	        long startTime=0;
	        double latitude,longitude,altitude,homeLat,homeLon,homealt,pitch,roll,yaw,speedN,speedE;
	        
	        int gpsnum,gpsstat,rtkstat,uplink,downlink,batcell,bat;
	        while((aline=br.readLine())!=null){
	        	// Lines starting with # are skipped, such as the export header; an empty line
	        	// throws here, and the import then returns false.
	        	if(aline.charAt(0)=='#') continue; //ignore comments
	        	// Splitting on both commas and slashes breaks the slash pairs into separate
	        	// tokens, so 12/3,1,80/75 becomes 12, 3, 1, 80, 75 at tokens 11 to 15, and voltage
	        	// and current land at 19 and 20.
	        	tok=aline.split(",|\\/");
	        	timestamp=tok[1];
	        	long time=sdf.parse(timestamp).getTime();
	        	latitude=Double.valueOf(tok[2]);
	        	longitude=Double.valueOf(tok[3]);
	        	altitude=Double.valueOf(tok[4]);
	        	homeLat=Double.valueOf(tok[5]);
	        	homeLon=Double.valueOf(tok[6]);
	        	homealt=Double.valueOf(tok[7]);
	        	
	        	// the file lists roll before pitch
	        	pitch=Double.valueOf(tok[9]);
	        	roll=Double.valueOf(tok[8]);
	        	yaw=Double.valueOf(tok[10]);
	        	
	        	gpsnum=Integer.valueOf(tok[11]);
	        	gpsstat=Integer.valueOf(tok[12]);
	        	rtkstat=Integer.valueOf(tok[13]);
	        	uplink=Integer.valueOf(tok[14]);
	        	downlink=Integer.valueOf(tok[15]);
	        	bat=Integer.valueOf(tok[16]);
	        	speedN=Double.valueOf(tok[17]);
	        	speedE=Double.valueOf(tok[18]);
	        	batcell=0;
	        	// Voltage and current are optional and default to 0 when a line has only 19
	        	// tokens.
	        	if(tok.length > 19)
	        	{
	        		batcell=Integer.valueOf(tok[19]);
	        	}
	        	int batcurrent=0;
	        	if(tok.length > 20)
	        	{
	        		batcurrent=Integer.valueOf(tok[20]);
	        	}
	        	
	        	int during=0;
	        	sql=String.format(Locale.US, "insert into %s(t,latitude,longitude,altitude,home_latitude,home_longitude,home_altitude,pitch,roll,yaw,gps_num,gps_status,rtk_status,uplink,downlink,battery_remain,battery_volt,battery_current,speedh,speedv) values(?,%f,%f,%.2f,%f,%f,%.2f,%.2f,%.2f,%.2f,%d,%d,%d,%d,%d,%d,%d,%d,%.2f,%.2f);",table,latitude,longitude,altitude,homeLat,homeLon,homealt,pitch,roll,yaw,gpsnum,gpsstat,rtkstat,uplink,downlink,bat,batcell,batcurrent,speedN,speedE);
	        	// The timestamp is bound as an argument instead of being formatted into the
	        	// statement.
	        	dbFlightRecord.execSQL(sql, new Object[]{timestamp});
	        	if(startTime == 0)
	        	{
	        		startTime=time;
	    			during=(int)(time-startTime);
	    			cursorQuery=String.format(Locale.US, "update flight_list set t='%s',during=%d,latitude=%f,longitude=%f where id=%d",DateFormat.format("yyyy-MM-dd HH:mm:ss", time).toString(),during,latitude,longitude,tableID);
	        	}else{
	        		during=(int)(time-startTime);
	        		cursorQuery=String.format(Locale.US, "update flight_list set during=%d,latitude=%f,longitude=%f where id=%d",during,latitude,longitude,tableID);
	        	}
	        	
				dbFlightRecord.execSQL(cursorQuery);
	        }
	        
	        br.close();
	        dbFlightRecord.close();
		} catch (Exception e) {
			// On any read, parse or database error, the partly filled flight stays in the database
			// and false is returned.
			try { if(br!=null) br.close(); } catch (Exception e2) {}
			if(dbFlightRecord!=null && dbFlightRecord.isOpen()) dbFlightRecord.close();
			return false;
		}
		
		return true;
	}
}
