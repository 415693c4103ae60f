/*
 * Keeps a local SQLite copy of event data so tickets can be checked at the gate, and builds HTML
 * summary reports from it. The helper creates five tables (users, events, barcodes, tiers and scan
 * records) and drops and recreates them all on upgrade; loadNewEvent downloads an event XML file
 * over HTTP and writes its event, tier and barcode rows. validate checks a scanned code against
 * those tables in the order duplicate, known barcode, tier filter, then records the verdict in
 * Scanned_Data and in the shared GateSolutions scan buffer. generateReport queries the current
 * event's rows to fill summaryString and summaryStringView, which saveToDisk and createCachedFile
 * write out. Most queries read the current event and user from the GateSolutions singleton, so
 * those must be set before they run.
 */
package com.ixtavo.gatesolutions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * One instance holds the writable database in db for its lifetime and keeps per-scan and
 * per-report working values in fields, so validate and generateReport on the same instance
 * overwrite each other's scratch state such as eventName and tier.
 */
public class LocalServer extends SQLiteOpenHelper implements IServer {

	// let's define here all our tables for use in our queries
	protected static final String DATABASE_NAME = "GATE_SOLUTIONS_2018_R7.db" ;
	// current db version
	private static final int DATABASE_VERSION = 12;

	// set when the tables are (re)created in onCreate.
	private boolean isUpgraded = false;

	/**
	 * The name column is UNIQUE, so a replace that carries an existing name deletes the old row
	 * and inserts the new one in its place.
	 */
	protected static class UsersTable {
		// table name to be used cross application
		protected static final String TABLE_NAME = "Users";

		/**
		 * Values are pasted into the statement exactly as given, so text values must arrive
		 * already written as quoted SQL literals, for example id 7 and name x passed as "7" and
		 * "'x'".
		 */
		protected static String getInsertQuery (String id, String client_name, String name, String pass) {
			//id,client_name,name,pass
			return "REPLACE INTO " + UsersTable.TABLE_NAME + " ("+UsersTable.COLUMN_1 + "," + UsersTable.COLUMN_2 + "," + UsersTable.COLUMN_3 + "," + UsersTable.COLUMN_4 +") " + "VALUES (" + id + ", " + client_name + ", " + name + ", " + pass + ");";
		}

		// columns names
		protected static final String COLUMN_1 = "id";
		protected static final String COLUMN_2 = "client_name";
		protected static final String COLUMN_3 = "name";
		protected static final String COLUMN_4 = "pass";
		/**
		 * access holds the role text; onCreate seeds the values super, admin and user.
		 */
		protected static final String COLUMN_5 = "access";

		// create the table
		protected static final String CREATE_QUERY = "CREATE TABLE " + UsersTable.TABLE_NAME + " (" + UsersTable.COLUMN_1 + " INTEGER PRIMARY KEY AUTOINCREMENT," + UsersTable.COLUMN_2 + " VARCHAR(50) NOT NULL,"
				+ UsersTable.COLUMN_3 + " VARCHAR(50) UNIQUE NOT NULL," 
				+ UsersTable.COLUMN_4 + " VARCHAR(50) NOT NULL," 
				+ UsersTable.COLUMN_5 + " VARCHAR(50) NOT NULL" + ");"; 
	}

	// define columns names for our events create query
	protected static class EventDataTable {
		//table name
		protected static final String TABLE_NAME = "Events";
		//column names
		protected static final String COLUMN_1 = "id";
		/**
		 * Report and event code read these columns by position through SELECT *, with id at 0
		 * through event_status at 7, so the order in CREATE_QUERY must stay as it is.
		 */
		protected static final String COLUMN_2 = "client_name";
		protected static final String COLUMN_3 = "event_name";
		protected static final String COLUMN_4 = "event_date";
		protected static final String COLUMN_5 = "event_venue";
		protected static final String COLUMN_6 = "total_tickets";
		protected static final String COLUMN_7 = "summary_password";
		/**
		 * event_status defaults to 'active'; loadEvent returns only active rows and expireEvent
		 * switches a row to 'expired'.
		 */
		protected static final String COLUMN_8 = "event_status";

		//create query 
		protected static final String CREATE_QUERY = "CREATE TABLE "+ EventDataTable.TABLE_NAME +" ("
				+ EventDataTable.COLUMN_1 + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ EventDataTable.COLUMN_2 + " VARCHAR(50) NOT NULL," 
				+ EventDataTable.COLUMN_3 + " VARCHAR(50) NOT NULL," 
				+ EventDataTable.COLUMN_4 + " VARCHAR(50)," 
				+ EventDataTable.COLUMN_5 + " VARCHAR(50),"
				+ EventDataTable.COLUMN_6 + " INTEGER(11) DEFAULT '0',"
				+ EventDataTable.COLUMN_7 + " VARCHAR(50),"
				+ EventDataTable.COLUMN_8 + " VARCHAR(50) NOT NULL DEFAULT 'active'" + ");"; 
	}

	/**
	 * One row per ticket code known for an event; validate accepts a scan as genuine only if a row
	 * matches its code, client and event. No column besides id is unique, so each replace here
	 * adds a new row.
	 */
	protected static class Barcodes {
		//TABLE NAME
		protected static final String TABLE_NAME = "Barcodes";

		//COLUMN NAMES
		protected static final String COLUMN_1 = "id";
		/**
		 * isValid reads this table through SELECT * by index, so code must stay at position 1 and
		 * tier_name at position 2.
		 */
		protected static final String COLUMN_2 = "code";
		protected static final String COLUMN_3 = "tier_name";
		protected static final String COLUMN_4 = "client_name";
		protected static final String COLUMN_5 = "event_name";
		protected static final String COLUMN_6 = "status";

		//CREATE QUERY
		protected static final String CREATE_QUERY = "CREATE TABLE "+ Barcodes.TABLE_NAME +" ("
				+ Barcodes.COLUMN_1 + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Barcodes.COLUMN_2 + " VARCHAR(50) NOT NULL," 
				+ Barcodes.COLUMN_3 + " VARCHAR(50) NOT NULL,"
			    + Barcodes.COLUMN_4	+ " VARCHAR(50) NOT NULL,"
			    + Barcodes.COLUMN_5 + " VARCHAR(50) NOT NULL, "
			   	+ Barcodes.COLUMN_6 + " VARCHAR(50)" + "); ";
	}

	/**
	 * Per-event ticket tiers with their allotted count; getUsedTierData reads tier_name at index 3
	 * and number at index 4.
	 */
	protected static class Tiers {
		//TABLE NAME
		protected static final String TABLE_NAME = "Tiers";

		//COLUMN NAMES
		protected static final String COLUMN_1 = "id";
		protected static final String COLUMN_2 = "client_name";
		protected static final String COLUMN_3 = "event_name";
		protected static final String COLUMN_4 = "tier_name";
		/**
		 * number is the tier's total and the denominator of the per-tier entered fraction in the
		 * report.
		 */
		protected static final String COLUMN_5 = "number";
		//CREATE QUERY
		protected static final String CREATE_QUERY = "CREATE TABLE "+ Tiers.TABLE_NAME +" ("
				+ Tiers.COLUMN_1 + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Tiers.COLUMN_2 + " VARCHAR(50) NOT NULL," 
				+ Tiers.COLUMN_3 + " VARCHAR(50) NOT NULL,"
				+ Tiers.COLUMN_4 + " VARCHAR(50) NOT NULL,"
				+ Tiers.COLUMN_5 + " INTEGER DEFAULT '0'"
	 			+ ");";
	}
	
	/**
	 * One row per scan attempt with its verdict; code reads positions id 0, event_name 1,
	 * client_name 2, code 3, tier_name 4, verdict 5, device_id 6, username 7 and time_stamp 8 by
	 * index throughout, so the column order must not change.
	 */
	protected static class Scanned_Data {
		//TABLE NAME
		protected static final String TABLE_NAME = "Scanned_Data";
		//COLUMN NAMES
		protected static final String COLUMN_1 = "id";
		protected static final String COLUMN_2 = "event_name";
		protected static final String COLUMN_3 = "client_name";
		protected static final String COLUMN_4 = "code";
		protected static final String COLUMN_5 = "tier_name";
		/**
		 * validate writes VALID, DUPLICATE, FRAUD or FRAUD-FILTERED_OUT here; queries with LIKE
		 * 'FRAUD%' match both fraud kinds, while isDup and the entered counts look only for
		 * exactly VALID.
		 */
		protected static final String COLUMN_6 = "verdict";
		protected static final String COLUMN_7 = "device_id";
		protected static final String COLUMN_8 = "username";
		/**
		 * time_stamp is UNIQUE, so writing a row whose stamp equals a stored one replaces the
		 * stored row; with millisecond stamps, two scans in the same millisecond keep only the
		 * later one.
		 */
		protected static final String COLUMN_9 = "time_stamp";
		//CREATE QUERY
		protected static final String CREATE_QUERY = "CREATE TABLE "+ Scanned_Data.TABLE_NAME +" ("
				+ Scanned_Data.COLUMN_1 + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Scanned_Data.COLUMN_2 + " VARCHAR(50) NOT NULL,"
				+ Scanned_Data.COLUMN_3 + " VARCHAR(50) NOT NULL,"
				+ Scanned_Data.COLUMN_4 + " VARCHAR(50) NOT NULL,"
				+ Scanned_Data.COLUMN_5 + " VARCHAR(50),"
				+ Scanned_Data.COLUMN_6 + " VARCHAR(50) NOT NULL,"
				+ Scanned_Data.COLUMN_7 + " VARCHAR(50),"
				+ Scanned_Data.COLUMN_8 + " VARCHAR(50) NOT NULL,"
				+ Scanned_Data.COLUMN_9 + " VARCHAR(50) UNIQUE NOT NULL"
	 			+ ");";
	}

	private void loadEventData () {
	}
	
	/**
	 * eventName, code, device and username are refilled by insertData on every scan; setEventData
	 * also overwrites eventName while a report is built.
	 */
	public String eventName;
	String code;
	String verdict;
	String device;
	String username;

	/**
	 * Opened once in the constructor and used by every query here except checkUser, which asks the
	 * helper for the handle again.
	 */
	SQLiteDatabase db;
	
	/**
	 * Pixel width written into the report CSS; generateReport takes it from the real display size
	 * or forces it to 1000.
	 */
	int screenWidth;
	
	/**
	 * summaryPassword and promoterEmail are filled by setEventData from the current event's Events
	 * row.
	 */
	public String summaryPassword;
	public String promoterEmail;

	//data for the current event
	public String summaryString;
	/**
	 * summaryStringView is the same report without the event header table and the footer, for
	 * display on the device.
	 */
	public String summaryStringView;
	public File myDir;
	/**
	 * Event name with spaces turned into underscores plus .html, set by setEventData; it stays
	 * null until a report has been generated.
	 */
	public String fileName;
	File summaryFile;
	String gate;
	String viewerReport;
	String fileReport;	

	//arraylist of used tier data
	ArrayList<UsedTierObject> usedTierData;
	/**
	 * fraudData, duplicateData and usedBCData are rebuilt from Scanned_Data on every report by
	 * setFraudData, setDuplicateData and getUsedBarcodes.
	 */
	ArrayList<ScannedData> fraudData;
	ArrayList<ScannedData> duplicateData;
	ArrayList<ScannedData> usedBCData;
	/**
	 * Shared by isDup, which stores the tier of the earlier valid scan, and insertData, which sets
	 * it to the tier written for the current row.
	 */
	String tier;

	/**
	 * Counts are kept as doubles so the entered fraction divides without integer truncation; they
	 * therefore print in the report with a decimal part, such as 200.0.
	 */
	double totalTickets = 0;
	double numEntered =0;
	private double percentEntered = 0;
	
	/**
	 * The scan under validation; validate sets it, and isDup, isValid, isFilteredOut and
	 * insertData read it and may update its tier name.
	 */
	ScanData scanData;
	/**
	 * Singleton that supplies the current event, the current user, the scan buffer and the
	 * duplicates list used by the queries and by insertData.
	 */
	private GateSolutions gateSolutions;

	String deviceId;
	/**
	 * Row id from the last replace in insertData, or -1 when that write failed.
	 */
	long check = 0;

	/**
	 * Must be an Activity for findData, which casts it to reach the updateDiag view and the UI
	 * thread; generateReport also uses it for the window manager.
	 */
	Context context;

	public boolean getUpgraded () {return isUpgraded;}
	public void setUpgraded (boolean fired) {this.isUpgraded = fired;}

	// constructor for the local server class
	public LocalServer(Context context) {
		// Registers the file name and version with the helper; the database file itself is opened
		// below.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		gateSolutions = GateSolutions.getInstance();
		// Opening here runs onCreate for a new file or onUpgrade for an older version before the
		// constructor returns, so the tables exist for every later call.
		db = this.getWritableDatabase();
	}

	/**
	 * Holds the distinct VALID code count from the last generateReport, and 0 before any report
	 * has been built.
	 */
	public double getNumEntered () {
		return numEntered;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("MY_DEBUG", "(ON CREATE FIRED) SETTING UP TABLES");
		setUpgraded(true);

		//insert default super user
		ContentValues contentValuesSuper = new ContentValues();
		// Four default accounts are built: one with super access, two with admin access and one
		// with user access; replace on the UNIQUE name keeps a single row per name.
		contentValuesSuper.put("client_name", "ACME EVENTS");
		contentValuesSuper.put("name", "superuser@mail.example");
		contentValuesSuper.put("pass", "SUPER_PASSWORD_PLACEHOLDER");
		contentValuesSuper.put("access","super");

		//insert default admin
		ContentValues contentValuesAdmin = new ContentValues();
		contentValuesAdmin.put("client_name", "EXAMPLETECH");
		contentValuesAdmin.put("name","sam");
		contentValuesAdmin.put("pass", "ADMIN_PASSWORD_PLACEHOLDER");
		contentValuesAdmin.put("access", "admin");

		// GSPADMIN
		ContentValues contentValuesGSP = new ContentValues();
		contentValuesGSP.put("client_name", "ACME EVENTS");
		contentValuesGSP.put("name", "gspadmin");
		contentValuesGSP.put("pass", "GSP_ADMIN_PASSWORD_PLACEHOLDER");
		contentValuesGSP.put("access", "admin");

		// default sample account for testing
		ContentValues contentValuesDefaultUserTable = new ContentValues();
		contentValuesDefaultUserTable.put("client_name", "SAMPLE_CLIENT");
		contentValuesDefaultUserTable.put("name", "user");
		contentValuesDefaultUserTable.put("pass", "pass");
		contentValuesDefaultUserTable.put("access", "user");

		// Users is created and seeded before the other tables; an SQLException from any execSQL
		// skips every statement after it, so the later tables may be left uncreated while the
		// failure is only logged.
		try {
			// create & populate the users table
			db.execSQL(UsersTable.CREATE_QUERY);

			db.replace("Users", null, contentValuesSuper); // create default super
			db.replace("Users", null, contentValuesAdmin); // create default admin
			db.replace("Users", null, contentValuesGSP); // create default admin

			// seed the sample user account
			long id = db.replace("Users", null, contentValuesDefaultUserTable);

			// then we will create the help tables
			db.execSQL(EventDataTable.CREATE_QUERY);
			db.execSQL(Barcodes.CREATE_QUERY);
			db.execSQL(Tiers.CREATE_QUERY);
			db.execSQL(Scanned_Data.CREATE_QUERY);

			// Only the result of the last seeded account is checked; replace reports a failed
			// insert as -1 instead of throwing.
			if (id == -1) {
				Log.d("MY_DEBUG", "PROBLEM INSERTING DEFAULT USERS.");
			}
		} catch (SQLException e) {
			Log.d("MY_DEBUG", "HEY SAM WE GOT A PROBLEM CREATING TABLES: " + e.getMessage());
		}
	}

	/**
	 * Returns an open cursor over every user row; the caller is responsible for closing it.
	 */
	public Cursor viewUsers () {
		Cursor usuarios;
		String usersQuery = "SELECT * FROM Users";
		usuarios = db.rawQuery(usersQuery, null);
		return usuarios;
	}

	/**
	 * Looks for a row matching both name and pass with bound arguments. Returns null when the
	 * query throws or matches nothing; otherwise it returns the open cursor, still before its
	 * first row, which the caller must read and close. A null result therefore means the login was
	 * refused.
	 */
	public Cursor checkUser (String name, String password) {
		Boolean found = false;
		Cursor infoUsuario;
		// The helper hands back its already open handle here, so this reads the same database as
		// db.
		SQLiteDatabase dbcc = this.getWritableDatabase();
		String cc = "SELECT * FROM Users WHERE name=? AND pass=?;";
		try {
			infoUsuario = dbcc.rawQuery(cc, new String[]{String.valueOf(name), String.valueOf(password)});
		} catch (SQLException e) {
			return null;
		}
		// check for no data returned 
		try {
			int c = infoUsuario.getCount();
			if (c == 0) {
				return null;
			}
		} catch (SQLException e) {
			return infoUsuario;
		}
		return infoUsuario;
	}

	/**
	 * Runs when the stored version is lower than DATABASE_VERSION. Every table is dropped before
	 * onCreate because its CREATE TABLE statements have no IF NOT EXISTS and would fail on
	 * existing tables; all events, barcodes and scans are lost and the default accounts come back.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("MY_DEBUG", "DATABASE UPGRADED");
		db.execSQL("DROP TABLE IF EXISTS Users"); // delete table Users	
		db.execSQL("DROP TABLE IF EXISTS Barcodes"); // delete table Barcodes
		db.execSQL("DROP TABLE IF EXISTS Tiers"); // delete table Tiers
		db.execSQL("DROP TABLE IF EXISTS Events"); // delete table Events
		db.execSQL("DROP TABLE IF EXISTS Scanned_Data"); // delete table Scanned_Data
		onCreate(db); // re-run the onCreate
	}

	/**
	 * Empties Users but keeps the table, so even the seeded accounts are gone until insertUser
	 * adds rows or onCreate runs again.
	 */
	public void dropUsers () {
		db.execSQL("DELETE FROM Users");
	}

	/**
	 * Copies id, client_name, name, pass and access from a JSON object, each in its own try, so a
	 * missing key only leaves that column out. A missing client_name, name, pass or access then
	 * breaks a NOT NULL rule and replace returns -1 with nothing stored. A record whose id or name
	 * already exists replaces that row.
	 */
	public void insertUser (JSONObject userObj) {
		String name = "";
		try {
			name = userObj.getString("name");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		ContentValues cv = new ContentValues();
		try {
			cv.put(UsersTable.COLUMN_1, userObj.getInt("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			cv.put(UsersTable.COLUMN_2, userObj.getString("client_name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			cv.put(UsersTable.COLUMN_3, userObj.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			cv.put(UsersTable.COLUMN_4, userObj.getString("pass"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			cv.put(UsersTable.COLUMN_5, userObj.getString("access"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		long rowId = db.replace(UsersTable.TABLE_NAME, null, cv);
		if (rowId == -1) {
			Log.d("MY_DEBUG", "PROBLEM INSERTING NEW USER.");
		}
	}

	/**
	 * The row carries no id, so SQLite assigns a new one and each call adds a row; the result is
	 * false only when replace reports -1.
	 */
	public Boolean insertEvent (Event event) {
		ContentValues cv = new ContentValues();
		cv.put(EventDataTable.COLUMN_2, event.getClientName());
		cv.put(EventDataTable.COLUMN_3, event.getEventName());
		cv.put(EventDataTable.COLUMN_4, event.getEventDate());
		cv.put(EventDataTable.COLUMN_5, event.getEventVenue());
		cv.put(EventDataTable.COLUMN_6, event.getTotalTickets());
		cv.put(EventDataTable.COLUMN_7, event.getSummaryPassword());
		cv.put(EventDataTable.COLUMN_8, event.getEventStatus());
		
		long rowId = db.replace(EventDataTable.TABLE_NAME, null, cv);
		if (rowId == -1) {
			Log.d("MY_DEBUG", "PROBLEM INSERTING NEW EVENT.");
			return false;
		} else {
			return true;
		}
	}

	// This method returns an ArrayList<ScanData()> of all barcodes for the active event.
	public ArrayList<ScanData> loadBarcodes() {
		// Needs a current event and user on the singleton. Each barcode row of the event becomes a
		// ScanData stamped with the current username, the device model from Build.MODEL and the
		// client and event names, in the order the query returns them.
		String client_name = gateSolutions.getEvent().getClientName();
		String event_name = gateSolutions.getEvent().getEventName();
		String username = gateSolutions.getCurrentUser().getUsername();
		String device_id = Build.MODEL;
		String qrcode = null;
		String tier = null;
		ArrayList<ScanData> barcodes = new ArrayList<>();
		
		//fetch all the barcodes available for that event
		String eventBarcodesQuery = "SELECT "+ Barcodes.COLUMN_2 + "," + Barcodes.COLUMN_3 + " FROM " + Barcodes.TABLE_NAME + " WHERE " + Barcodes.COLUMN_4 + "=? AND " + Barcodes.COLUMN_5 + "=?";
		Cursor eventBarcodesCursor = db.rawQuery(eventBarcodesQuery, new String[]{String.valueOf(client_name), String.valueOf(event_name)});		
		// Starts before the first row so moveToNext in the loop lands on row 0; with no rows the
		// loop never runs and an empty list is returned.
		eventBarcodesCursor.moveToPosition(-1);
		while (eventBarcodesCursor.moveToNext()) {
			ScanData barcode = new ScanData();
			barcode.setUsername(username);
			barcode.setEvent_name(event_name);
			barcode.setClient_name(client_name);
			barcode.setDevice_id(device_id);
			qrcode = eventBarcodesCursor.getString(0);
			barcode.setCode(qrcode);
			tier = eventBarcodesCursor.getString(1);
			barcode.setTier_name(tier);
			barcodes.add(barcode);
		} 
		return barcodes;
	}

	/**
	 * Client and event come from the barcode object, so isValid finds the row only when those
	 * names equal, character for character, the ones carried by later scans.
	 */
	public void insertBarcode (Barcode barcode) {
		long rowId = 0;
		ContentValues cv = new ContentValues();
		cv.put(Barcodes.COLUMN_4, barcode.getClient_name());
		cv.put(Barcodes.COLUMN_5, barcode.getEvent_name());
		cv.put(Barcodes.COLUMN_2, barcode.getCode());
		cv.put(Barcodes.COLUMN_3, barcode.getTier());
		rowId = db.replace(Barcodes.TABLE_NAME, null, cv);
		if (rowId == -1) {
			Log.d("MY_DEBUG", "PROBLEM INSERTING BARCODE.");
		}
	}

	/**
	 * Each call adds a tier row with a new id; the total is what getUsedTierData later uses as the
	 * tier's denominator.
	 */
	public void insertTier (Tier tier) {
		long rowId = 0;
		ContentValues cv = new ContentValues();
		cv.put(Tiers.COLUMN_2, tier.getClient_name());
		cv.put(Tiers.COLUMN_3, tier.getEvent_name());
		cv.put(Tiers.COLUMN_4, tier.getTierName());
		cv.put(Tiers.COLUMN_5, tier.getTotal());
		rowId = db.replace(Tiers.TABLE_NAME, null, cv);
		if (rowId == -1) {
			Log.d("MY_DEBUG", "PROBLEM INSERTING TIER.");
		}
	}

	
	/**
	 * Stores a scan record built elsewhere with whatever verdict and stamp it carries, without
	 * validating it; a stamp already in the table replaces that row.
	 */
	public void insertScannedData (ScannedData scannedData) {
		Log.d("MY_DEBUG", "INSERTING TIMESTAMP: " + scannedData.getTime_stamp());
		long rowId = 0;
		ContentValues cv = new ContentValues();
		cv.put(Scanned_Data.COLUMN_2, scannedData.getEvent_name());
		cv.put(Scanned_Data.COLUMN_3, scannedData.getClient_name());
		cv.put(Scanned_Data.COLUMN_4, scannedData.getCode());
		cv.put(Scanned_Data.COLUMN_5, scannedData.getTier_name());
		cv.put(Scanned_Data.COLUMN_6, scannedData.getVerdict());
		cv.put(Scanned_Data.COLUMN_7, scannedData.getDevice_id());
		cv.put(Scanned_Data.COLUMN_8, scannedData.getUsername());
		cv.put(Scanned_Data.COLUMN_9, scannedData.getTime_stamp());
		rowId = db.replace(Scanned_Data.TABLE_NAME, null, cv);
		if (rowId == -1) {
			Log.d("MY_DEBUG", "PROBLEM INSERTING SCANNED DATA.");
		}
	}

	/**
	 * Returns an open cursor over this client's rows whose status is 'active', leaving expired
	 * events out; the caller closes it.
	 */
	public Cursor loadEvent (String client_name) {
		// load the active events of this client from the events table
		Cursor eventCursor;
		String eventQuery = "SELECT * FROM Events WHERE " + "client_name=? AND event_status='active'";
		eventCursor = db.rawQuery(eventQuery, new String[]{String.valueOf(client_name)});
		return eventCursor;
	}

	/**
	 * Deletes every scan of the event for that client whatever its verdict, so afterwards each
	 * listed code validates as a first entry again. Returns false only when execSQL throws.
	 */
	public boolean resetEvent (String eventName, String clientName) {
		boolean executed = false;
		String resetQuery = "DELETE  FROM " 
				+ Scanned_Data.TABLE_NAME + " WHERE " 
				+ Scanned_Data.COLUMN_2 + "=? AND "
				+ Scanned_Data.COLUMN_3 + "=?";
	
			try {
				db.execSQL(resetQuery, new Object[]{String.valueOf(eventName), String.valueOf(clientName)});
				Log.d("MY_DEBUG", "resetEvent query: " + resetQuery);
				executed = true;
			} catch (SQLException e) {
				executed = false;
			}
		return executed;
	}
	
	/**
	 * Counts every scan row of the event and client, all verdicts included; the bind order is
	 * event then client to match event_name then client_name in the query.
	 */
	public int numScanned (String clientName, String event) {
		String numScannedQuery = "SELECT * FROM "+ Scanned_Data.TABLE_NAME+" WHERE " + Scanned_Data.COLUMN_2 + "=? AND " + Scanned_Data.COLUMN_3 + "=?";
		Cursor scannedCounter = db.rawQuery(numScannedQuery, new String[]{String.valueOf(event), String.valueOf(clientName)});
		int count = scannedCounter.getCount();
		Log.d("MY_DEBUG", "numScanned: " + count);
		return count;
	}

	/**
	 * The caller must close the returned cursor.
	 */
	public Cursor loadTiers (String client_name, String event_name) {
		// returns a cursor over all tiers bound to this event
		Cursor tierCursor;
		String usedTiersQuery = "SELECT * FROM " + Tiers.TABLE_NAME + " WHERE " + Tiers.COLUMN_2 + "=? AND " + Tiers.COLUMN_3 + "=?";
		tierCursor = db.rawQuery(usedTiersQuery, new String[]{String.valueOf(client_name), String.valueOf(event_name)});
		return tierCursor;
	}

	/**
	 * The result is true only if the downloaded file held an event element and no step threw.
	 */
	public Boolean loadNewEvent(String matricula) {
		// input has the form "eventName,clientName"
		return findData(matricula);
	}

	/**
	 * Downloads the event file for the named client and event and writes its rows into the local
	 * tables while parsing. It opens a network connection on the calling thread, which Android
	 * forbids on the main thread, and posts its status text through runOnUiThread, so it expects a
	 * background thread and an Activity context.
	 */
	private Boolean findData(String matricula) {
		String clientName = "";
		String eventName = "";
		// Example: "Gala,North" gives eventName Gala and clientName North; input without a comma
		// leaves both empty and the requested path ends in "/.xml".
		String[] tokens = matricula.split(",");
		if (tokens.length > 1) {
			clientName = tokens[1];
			eventName = tokens[0];
		}
		// The Activity's current layout must contain the updateDiag view; its text is changed on
		// the UI thread because views may only be touched there.
		final TextView updateDiag = ((Activity) context).findViewById(R.id.updateDiag);
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				updateDiag.setText("Trying Data Serer #" + 1);
			}
		});
		URL queryUrl = null;
		try {
			// Uri.encode percent-escapes each name, so an event called Gala Night appears in the
			// path as Gala%20Night.
			queryUrl = new URL(DATA_SOURCES[0 ] + Uri.encode(clientName) + "/" + Uri.encode(eventName) + ".xml");
		} catch (MalformedURLException e) {
			// After a bad URL queryUrl stays null, so openConnection below throws into the general
			// catch and the method returns false.
			Log.d("MY_DEBUG", "MALFORMEDURL PASSED TO FIND DATA");
		}
		// the event data file: an event element with tier and barcode children, named by their columns
		try {
			HttpURLConnection c = (HttpURLConnection) queryUrl.openConnection();
			// Both limits are 15000 ms, so an unreachable host gives up after about 15 seconds of
			// connecting and a stalled body after 15 seconds without data.
			c.setReadTimeout(15000);
			c.setConnectTimeout(15000);
			// Any status other than 200 returns false before a single row is written.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(c.getInputStream(), "UTF-8");
			Event event = null;
			// Only start tags are handled; the event element must come before any tier or barcode
			// element, because their client and event names are copied from it.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				// Attributes use the Events column names, such as total_tickets="500"; a missing
				// or non-numeric total_tickets makes parseInt throw and the method return false.
				if (parser.getName().equals("event")) {
					event = new Event();
					event.setClientName(parser.getAttributeValue(null, EventDataTable.COLUMN_2));
					event.setEventName(parser.getAttributeValue(null, EventDataTable.COLUMN_3));
					event.setEventDate(parser.getAttributeValue(null, EventDataTable.COLUMN_4));
					event.setEventVenue(parser.getAttributeValue(null, EventDataTable.COLUMN_5));
					event.setTotalTickets(Integer.parseInt(parser.getAttributeValue(null, EventDataTable.COLUMN_6)));
					event.setSummaryPassword(parser.getAttributeValue(null, EventDataTable.COLUMN_7));
					event.setEventStatus(parser.getAttributeValue(null, EventDataTable.COLUMN_8));
					// A failed event insert stops parsing at once; no transaction wraps the
					// import, so rows written earlier are kept.
					if (!insertEvent(event)) {
						return false;
					}
				} else if (parser.getName().equals("tier")) {
					Tier tier = new Tier();
					tier.setClient_name(event.getClientName());
					tier.setEvent_name(event.getEventName());
					tier.setTierName(parser.getAttributeValue(null, Tiers.COLUMN_4));
					// The number attribute must be a whole number, or parseInt throws and the
					// whole import reports false.
					tier.setTotal(Integer.parseInt(parser.getAttributeValue(null, Tiers.COLUMN_5)));
					insertTier(tier);
				} else if (parser.getName().equals("barcode")) {
					Barcode barcode = new Barcode();
					barcode.setClient_name(event.getClientName());
					barcode.setEvent_name(event.getEventName());
					barcode.setCode(parser.getAttributeValue(null, Barcodes.COLUMN_2));
					barcode.setTier(parser.getAttributeValue(null, Barcodes.COLUMN_3));
					insertBarcode(barcode);
				}
			}
			// True only when at least one event element was read; tiers and barcodes written
			// before a later exception are not removed.
			return event != null;
		} catch (Exception e) {
			// Any exception, network, parse or number format, ends here as false.
			Log.d("MY_DEBUG", "FIND DATA FAILED: " + e);
			return false;
		}
	}

	/**
	 * Returns the verdict string and records it through insertData. An earlier VALID scan of the
	 * code for this client and event gives DUPLICATE; otherwise a code absent from Barcodes gives
	 * FRAUD; otherwise a tier outside a non-empty filter list gives FRAUD-FILTERED_OUT, else
	 * VALID. Example: a listed code scans VALID, then DUPLICATE; an unlisted code is FRAUD every
	 * time, since only VALID rows count as earlier entries.
	 */
	public String validate (ScanData scannedUser) {
		Log.d("MY_DEBUG", "<<<<<<<<<<<<VALIDATING ON LOCAL SQLITE DATABASE>>>>>>>>>>>>>>>>>>>>>>>");
		// Later checks read this shared field and change its tier name, so it must be set before
		// any of them runs.
		scanData = scannedUser;
		boolean isDup = false;
		boolean valid = false;
		boolean filteredOut = false;

		// a duplicate ends the validation workflow at once.
		isDup = isDup();

		if (!isDup) {
			valid =isValid();
			if (valid) {
				filteredOut = isFilteredOut();
				if (filteredOut) {
					insertData("FRAUD-FILTERED_OUT");
					return "FRAUD-FILTERED_OUT";
				} else {
					insertData("VALID");
					return "VALID";
				}
			} else {
				insertData("FRAUD");
				return "FRAUD";
			}
		} else {
			// is duplicate
			insertData("DUPLICATE");
			return "DUPLICATE";
		}
	}

	
	/**
	 * Compares the scan's tier with each filter by exact, case-sensitive equals, and the first
	 * match lets the scan through. Example: filters VIP and GA with tier VIP gives false, tier
	 * Balcony gives true; an empty list gives false for any tier. A null filter entry throws
	 * NullPointerException, which is caught so the loop moves on to the next filter.
	 */
	private Boolean isFilteredOut() {
		// the scan passes only if its tier is in the filter list
		if (scanData.getFilterArray().size() > 0) {
			ArrayList<String> filters = scanData.getFilterArray();
			for (int i = 0; i < filters.size();i++) {
				String f = filters.get(i);
				String tier = scanData.getTier_name();
				Log.d("MY_DEBUG", "TIERNAME TO BE CHECKED IF FILTERED OUT IS: "+tier);
				try {
					if (f.equals(tier)) {
						Log.d("MY_DEBUG", "is VALID AFTER FILTER");
						return false; // break/exit and return false to validate as valid
					}
				} catch (NullPointerException e) {
					Log.d("MY_DEBUG", "FILTER TEST GAVE A NULL POINTER EXCEPTION AS EXPECTED!!!!!!!!!!!!!");
				}
			}
			Log.d("MY_DEBUG", "is  FILTERED OUT");
			return true; // no filter matched, so the scan is filtered out
		} else {
			// no filters were found on this event
			Log.d("MY_DEBUG", "is NOT FILTERED OUT NO FILTER");
			return false;
		}
	}

	/**
	 * Looks for the code among this client's barcodes for the event. On a match it copies
	 * tier_name, column 2 of Barcodes, into scanData, taking the last row when the code is listed
	 * more than once, so isFilteredOut and insertData see the ticket's tier.
	 */
	private Boolean isValid() {
		Boolean valid = false;
		String isValidQuery = "SELECT * FROM " + Barcodes.TABLE_NAME 
				+ " WHERE " + Barcodes.COLUMN_2 + "=? AND "
				+ Barcodes.COLUMN_4 + "=? AND "
				+ Barcodes.COLUMN_5 + "=?;";
		// Bind order code, client, event matches the three placeholders in the WHERE clause.
		Cursor cursor = db.rawQuery(isValidQuery, new String[]{String.valueOf(scanData.getCode()),
				String.valueOf(scanData.getClient_name()), String.valueOf(scanData.getEvent_name())});

		if (cursor.getCount() == 0) {
			Log.d("MY_DEBUG", "is FRAUD");
			cursor.close();
			valid = false;
			return valid;
		} else {
			// return the tiername for this code as it will be needed for the UI and other info.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext() == true) {
				String tierName = cursor.getString(2);
				scanData.setTier_name(tierName);
				}
			cursor.close();
			valid = true;
			Log.d("MY_DEBUG", "is VALID BEFORE FILTER CHECK");
			return valid;
		}
	}

	/**
	 * Counts only rows whose verdict is exactly VALID, so earlier FRAUD or DUPLICATE records never
	 * make a new scan a duplicate. On a hit it copies tier_name, column 4, of the last matching
	 * row into both the tier field and scanData, so the DUPLICATE record carries the ticket's
	 * tier.
	 */
	private Boolean isDup() {
		// find in scanned table and bounce if there is a duplicate
		boolean dup = false;
		String isDupQuery = "SELECT * FROM " + Scanned_Data.TABLE_NAME 
				+ " WHERE " + Scanned_Data.COLUMN_4  + "=? AND " 
				+ Scanned_Data.COLUMN_3 + "=? AND " 
				+ Scanned_Data.COLUMN_2 + "=? AND " + Scanned_Data.COLUMN_6 + " = 'VALID';";
		
		Cursor dupCursor = db.rawQuery(isDupQuery, new String[]{String.valueOf(scanData.getCode()),
				String.valueOf(scanData.getClient_name()), String.valueOf(scanData.getEvent_name())});

		// Return false for a non-duplicte.
		if (dupCursor.getCount() == 0) {
			dupCursor.close();
			return false;
		} else {
			// return the tiername for this code as it will be needed for the UI and other info.
			dupCursor.moveToPosition(-1);
			while (dupCursor.moveToNext() == true) {
				tier = dupCursor.getString(4);
				scanData.setTier_name(tier);
			}
			dupCursor.close();
			Log.d("MY_DEBUG", "is DUP");
			dup = true;
			return dup;
		}
	}

	/**
	 * Builds the row from scanData and the verdict, adds a matching ScannedData to the
	 * GateSolutions scan buffer and only then writes the row, so the buffer holds the entry even
	 * when the database write fails. For a DUPLICATE it also publishes the code's scan history.
	 */
	private void insertData (String verdict) {
		// stores the verdict from validate() in Scanned_Data and in the scan buffer
		eventName = scanData.getEvent_name();
		String client_name = scanData.getClient_name();
		code = scanData.getCode();

		// When scanData has no tier name, or the scan was filtered out, the verdict text itself is
		// stored as the tier, so reports then show FRAUD or FRAUD-FILTERED_OUT in the tier column.
		if (scanData.getTier_name() == null || verdict == "FRAUD-FILTERED_OUT") {
			tier = verdict;
		} else {
			tier = scanData.getTier_name();
		}
		
		device = scanData.getDevice_id();
		username = scanData.getUsername();
		// "**" is appended before storing and buffering, so a scan by user is recorded as user**
		// and differs from the plain user name.
		username += "**";

		// Millisecond stamp for the UNIQUE time_stamp column; the same string goes to the row and
		// to the buffer entry.
		String setDBTime = setDBTimeStamp();
		
		ContentValues cv = new ContentValues();
		cv.put(Scanned_Data.COLUMN_2, eventName);
		cv.put(Scanned_Data.COLUMN_3, client_name);
		cv.put(Scanned_Data.COLUMN_4, code);
		cv.put(Scanned_Data.COLUMN_5, tier);
		cv.put(Scanned_Data.COLUMN_6, verdict);
		cv.put(Scanned_Data.COLUMN_7, device);
		cv.put(Scanned_Data.COLUMN_8, username);
		cv.put(Scanned_Data.COLUMN_9, setDBTime);

		// let's put update the gate solutions scan buffer with the recently scanned data.
		ScannedData scannedData = new ScannedData();

		scannedData.setVerdict(verdict);
		scannedData.setTier_name(tier);
		scannedData.setEvent_name(eventName);
		scannedData.setClient_name(client_name);
		scannedData.setUsername(username);
		scannedData.setDevice_id(device);
		scannedData.setCode(code);
		scannedData.setTime_stamp(setDBTime);
		
		gateSolutions.getScanBuffer().add(scannedData);
		
		check = db.replace(Scanned_Data.TABLE_NAME, null, cv);
		if (check == -1) {
			Log.d("MY_DEBUG", "PROBLEM INSERTING SCANNED DATA.");
		}
		// Collects every non-fraud row of this code for the client and event, ordered by the stamp
		// text, which holds the original VALID entry and each DUPLICATE row including the one just
		// written; the list replaces the singleton's duplicates array.
		if ( verdict.equals("DUPLICATE") ) {
			String queryDuplicateArray = "SELECT * FROM " + Scanned_Data.TABLE_NAME 
					+ " WHERE " + Scanned_Data.COLUMN_4 + "=? AND "
					+ Scanned_Data.COLUMN_3 + "=? AND "
					+ Scanned_Data.COLUMN_2 + "=?"
					+ " AND " 
					+ Scanned_Data.COLUMN_6 + " NOT LIKE 'FRAUD%'"
					+ " ORDER BY "
					+ Scanned_Data.COLUMN_9 + " ASC;";

			Cursor scannedArrayCursor =  db.rawQuery(queryDuplicateArray, new String[]{String.valueOf(code),
					String.valueOf(client_name), String.valueOf(eventName)});
			ArrayList<ScannedData> duplicatesArray = new ArrayList<>();
			scannedArrayCursor.moveToPosition(-1);
			while (scannedArrayCursor.moveToNext()) {
				ScannedData duplicate = new ScannedData();
				// Indices follow the Scanned_Data column order: 3 code, 8 time stamp, 7 username,
				// 6 device, 5 verdict.
				duplicate.setCode(scannedArrayCursor.getString(3));
				duplicate.setTime_stamp(scannedArrayCursor.getString(8));
				duplicate.setUsername(scannedArrayCursor.getString(7));
				duplicate.setDevice_id(scannedArrayCursor.getString(6));
				duplicate.setVerdict(scannedArrayCursor.getString(5));
				duplicatesArray.add(duplicate);
			}
			gateSolutions.setDuplicatesArray(duplicatesArray);
			Log.d("MY_DEBUG","DUPLICATES ARRAY IS: " + gateSolutions.getDuplicatesArray().toString());
		}
	}

	/**
	 * Returns xdpi from the system display metrics, the horizontal density in dots per inch.
	 */
	public static float getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().xdpi;
	}
	
	/**
	 * Height in pixels from the system display metrics.
	 */
	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Null until setEventData has run inside generateReport.
	 */
	public String getFileName () {
		return fileName;
	}
	
	/**
	 * Matches by event name only, so same-named events of other clients are expired and lose their
	 * scans too. The status update runs first; if it throws, the scans are kept and false is
	 * returned. On success the singleton's current event becomes an empty Event, so later reads of
	 * it find no event name.
	 */
	public boolean expireEvent (String event) {
		// for a current event 
		Log.d("MY_DEBUG", "expireEvent: FIRED");
		
		// update the events status to expired
		try {
			db.execSQL("UPDATE Events SET event_status = 'expired' WHERE event_name = ?", new Object[]{String.valueOf(event)});
		} catch (Exception e) {
				e.printStackTrace();
				return false;
		}
		try {
			db.execSQL("DELETE FROM " + Scanned_Data.TABLE_NAME + " WHERE " + Scanned_Data.COLUMN_2 + " = ?", new Object[]{String.valueOf(event)});
			// clear the current event
			gateSolutions.setEvent(new Event());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Writes summaryString as UTF-8 to a file named by fileName in the app cache directory; both
	 * fields come from generateReport, so it must have succeeded first. IOExceptions go to the
	 * caller, and true is returned whenever none was thrown.
	 */
	public boolean createCachedFile(Context context) throws IOException {
		summaryFile = new File(context.getCacheDir() + File.separator + fileName);
		// createNewFile leaves an existing file in place; the stream opened next truncates it, so
		// older content is replaced.
		summaryFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(summaryFile); 
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
		PrintWriter pw = new PrintWriter(osw);
		pw.println(summaryString);
		pw.flush();
		pw.close();
		return true;
	}

	/**
	 * Regenerates the report at the fixed 1000 px width, then writes summaryString to fileName in
	 * the app's external files Downloads directory. Returns false when no Events row matches the
	 * current event or the file cannot be opened or written.
	 */
	public boolean saveToDisk(Context context) {
		
		if (generateReport(true)) {
			// if we get here we are assuming that this is only called to build the full view
		} else {
			Log.d("MY_DEBUG", "Failed generating the file report");
			return false;
		}
		
		try {
			summaryFile = new File (context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
			summaryFile.setReadable(true);
			summaryFile.setWritable(true);
			summaryFile.setExecutable(true);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		FileOutputStream f;
		try {
			f = new FileOutputStream(summaryFile);
			try {
				// getBytes uses the platform default charset, which is UTF-8 on Android and
				// matches the charset declared in the report head.
				f.write(summaryString.getBytes()); // uses the summaryString member variable
				f.close();
				Log.d("MY_DEBUG", "SAVE TO DISK WAS SUCCESSFUL! ");
				return true;
			} catch (IOException e) {
				Log.d("MY_DEBUG", "IO EXCEPTION " + e.getMessage());
				return false;
			}
		} catch (FileNotFoundException e) {
			Log.d("MY_DEBUG", "FILE NOT FOUND EXCEPTION " + e.getMessage());
			return false;
		}
	}

	/**
	 * Current local time with weekday, day, month name, year and a 12-hour clock with AM or PM,
	 * shown in the report's Summary Time Stamp block.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String setTimeStamp() {
		// Setup the Summary Time Stamp
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss a");
		String ts = sdf.format(c.getTime());
		return ts;
	}

	private String setDBTimeStamp() {
		// time stamp stored with each scan, unique in Scanned_Data: yyyy-MM-dd H:mm:ss.SSS
		Calendar c = Calendar.getInstance();
		// The hour pattern H is not zero-padded, so a morning scan reads like 9:05:03.123 and an
		// evening one like 21:05:03.123.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:mm:ss.SSS");
		String ts = sdf.format(c.getTime());
		return ts;
	}
	
	@SuppressLint("SimpleDateFormat")
	public String setLSTimeStamp() {
		// time of day: h:mm:ss a
		Calendar c = Calendar.getInstance();
		// Example output: 3:07:09 PM.
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a");
		String ts = sdf.format(c.getTime());
		return ts;
	}
	
	/**
	 * Builds one UsedTierObject per tier of the current user's client and current event. Entered
	 * counts VALID scans whose tier_name equals the tier's stored name for this event; the label
	 * is upper-cased only for display, so matching uses the stored text. Example: total 120 with
	 * 30 valid scans gives remaining 90.0 and percent 0.25. The list also lands in usedTierData
	 * for getTierChartScript.
	 */
	private ArrayList<UsedTierObject> getUsedTierData (){
		String usedTiersQuery = "SELECT * FROM " + Tiers.TABLE_NAME + " WHERE " + Tiers.COLUMN_2 + "=? AND " + Tiers.COLUMN_3 + "=?;";
		Cursor c = db.rawQuery(usedTiersQuery, new String[]{String.valueOf(gateSolutions.getCurrentUser().getClient_name()), String.valueOf(gateSolutions.getEvent().getEventName())});
		usedTierData = new ArrayList<>();
		c.moveToPosition(-1);
		while (c.moveToNext() == true) {
			String tiername = c.getString(3).toUpperCase();
			double total = c.getInt(4); // get just the total column
			UsedTierObject data = new UsedTierObject();
			data.setTiername(tiername); // set the instance variable
			data.setTotal(total);
			// get the tier's total number entered
			String tierEnteredQuery = "SELECT DISTINCT * FROM " + Scanned_Data.TABLE_NAME + " WHERE " + Scanned_Data.COLUMN_5 + "=? AND " + Scanned_Data.COLUMN_6 + " = '" + "VALID" +"' AND "+ Scanned_Data.COLUMN_2 + "= ? ORDER BY " + Scanned_Data.COLUMN_9 +" ASC;";
			Log.d("MY_DEBUG", "tierEnteredQuery: " + tierEnteredQuery);
			try {
				Cursor enteredCursor = db.rawQuery(tierEnteredQuery, new String[]{String.valueOf(c.getString(3)), String.valueOf(gateSolutions.getEvent().getEventName())});
				double entered = enteredCursor.getCount();
				data.setEntered(entered);
				data.setRemaining(data.getTotal()-data.getEntered());
				data.setPercent(entered / data.getTotal());
				
				Log.d("MY_DEBUG", "ENTERED: " + entered);
				Log.d("MY_DEBUG", "TOTAL: " + data.getTotal());
				Log.d("MY_DEBUG", "REMAINING: " + data.getRemaining());
				
				enteredCursor.close();
			} catch (Exception e) {
				Log.d("MY_DEBUG", "TIERS ENTERED QUERY FAILED BECAUSE " + e.getMessage());
			}
			usedTierData.add(data);
		}
		c.close();
		return usedTierData;
	}

	/**
	 * Refills fraudData with every FRAUD and FRAUD-FILTERED_OUT scan of the current event name,
	 * oldest first by stamp text, with milliseconds cut off. Returns false, leaving the list
	 * empty, when there are none.
	 */
	private Boolean setFraudData () {
		String fraudQuery = "SELECT * FROM " + Scanned_Data.TABLE_NAME + " WHERE " + Scanned_Data.COLUMN_2 + "=? AND " + Scanned_Data.COLUMN_6 + " LIKE 'FRAUD%'" + "  ORDER BY " + Scanned_Data.COLUMN_9 + " ASC;";
		fraudData = new ArrayList<>();
		Cursor fraudCursor = db.rawQuery(fraudQuery, new String[]{String.valueOf(gateSolutions.getEvent().getEventName())});
		if (fraudCursor.getCount() > 0) {
			// we have fraud let's create the fraud report and add to file
			fraudCursor.moveToPosition(-1);
			while (fraudCursor.moveToNext()) {
				String intermediate = fraudCursor.getString(8);
				// Cuts at the first dot, so 9:05:03.123 ends as 9:05:03; a stamp with no dot, or
				// one starting with a dot, is kept whole.
				if (intermediate.indexOf(".") > 0 ) {
					intermediate = intermediate.substring(0, intermediate.indexOf("."));
				}
				ScannedData fd = new ScannedData();
				fd.setEvent_name(fraudCursor.getString(1));
				fd.setClient_name(fraudCursor.getString(2));
				fd.setCode(fraudCursor.getString(3));
				fd.setTier_name(fraudCursor.getString(4));
				fd.setVerdict(fraudCursor.getString(5));
				fd.setDevice_id(fraudCursor.getString(6));
				fd.setUsername(fraudCursor.getString(7));
				fd.setTime_stamp(intermediate);
				fraudData.add(fd);
			}
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Same as setFraudData but for rows whose verdict is exactly DUPLICATE, so the original VALID
	 * entry of each code is not listed here.
	 */
	private Boolean setDuplicateData () {
		// MAKE A LIST OF ALL DUPLICATE TICKETS FOR EVENT
		String duplicatesQuery = "SELECT * FROM " + Scanned_Data.TABLE_NAME + " WHERE " + Scanned_Data.COLUMN_2 + "=? AND " + Scanned_Data.COLUMN_6 + " = '" + "DUPLICATE" +"'" + "  ORDER BY " + Scanned_Data.COLUMN_9 + " ASC;";
		duplicateData = new ArrayList<>();
		Cursor duplicatesCursor = db.rawQuery(duplicatesQuery, new String[]{String.valueOf(gateSolutions.getEvent().getEventName())});
		if (duplicatesCursor.getCount() > 0 ) {
			duplicatesCursor.moveToPosition(-1);
			while (duplicatesCursor.moveToNext() == true) {
				String intermediate = duplicatesCursor.getString(8);
				if (intermediate.indexOf(".") > 0 ) {
					intermediate = intermediate.substring(0, intermediate.indexOf("."));
				}
				
				ScannedData dd = new ScannedData();
				dd.setEvent_name(duplicatesCursor.getString(1));
				dd.setClient_name(duplicatesCursor.getString(2));
				dd.setCode(duplicatesCursor.getString(3));
				dd.setTier_name(duplicatesCursor.getString(4));
				dd.setVerdict(duplicatesCursor.getString(5));
				dd.setDevice_id(duplicatesCursor.getString(6));
				dd.setUsername(duplicatesCursor.getString(7));
				dd.setTime_stamp(intermediate);
				duplicateData.add(dd);
			}			
		} else {
			return false;
		}

		return true;
	}
	
	/**
	 * Fills usedBCData with the event's VALID scans, oldest first, milliseconds trimmed. Returns
	 * the cursor, already past its last row, or null when there are none; getEnteredSection
	 * ignores the return and reads usedBCData, which is an empty list in the null case.
	 */
	private Cursor getUsedBarcodes (){
		String usedBCQuery = "SELECT DISTINCT * FROM " + Scanned_Data.TABLE_NAME + " WHERE " + Scanned_Data.COLUMN_2 + "=? AND " + Scanned_Data.COLUMN_6 + " = '" + "VALID" +"'" + " ORDER BY " + Scanned_Data.COLUMN_9 + " ASC;";
		// populate the list from the Scanned data table with this events valid entries.
		usedBCData =  new ArrayList<>();
		Cursor enteredCursor = db.rawQuery(usedBCQuery, new String[]{String.valueOf(gateSolutions.getEvent().getEventName())});
		if (enteredCursor.getCount() > 0) {
			enteredCursor.moveToPosition(-1);
			while (enteredCursor.moveToNext() == true) {
				String intermediate = enteredCursor.getString(8);
				if (intermediate.indexOf(".") > 0 ) {
					intermediate = intermediate.substring(0, intermediate.indexOf("."));
				}
				ScannedData bc = new ScannedData();
				bc.setEvent_name(enteredCursor.getString(1));
				bc.setClient_name(enteredCursor.getString(2));
				bc.setCode(enteredCursor.getString(3));
				bc.setTier_name(enteredCursor.getString(4));
				bc.setVerdict(enteredCursor.getString(5));
				bc.setDevice_id(enteredCursor.getString(6));
				bc.setUsername(enteredCursor.getString(7));
				bc.setTime_stamp(intermediate);
				usedBCData.add(bc);
			}		
		} else {
			return null;
		}

		return enteredCursor;
	}

	/**
	 * Counts Barcodes rows with the current event name across all clients, one per stored row, so
	 * a code stored twice counts twice.
	 */
	public int getTotalTickets () {

		String totalTicketsQuery = "SELECT * FROM " + Barcodes.TABLE_NAME + " WHERE " + Barcodes.COLUMN_5 + "=?;";
		Cursor totalTicketsCursor = db.rawQuery(totalTicketsQuery, new String[]{String.valueOf(gateSolutions.getEvent().getEventName())});
		int numberTotal = totalTicketsCursor.getCount();
		totalTicketsCursor.close();
		return numberTotal; 
	}

	/**
	 * Counts distinct codes that have a VALID scan for the current event name; VALID rows for
	 * codes A, B and A give 2.
	 */
	public int getTotalEntered () {
		String enteredQuery = "SELECT DISTINCT " + Scanned_Data.COLUMN_4 + " FROM " + Scanned_Data.TABLE_NAME + " WHERE " + Scanned_Data.COLUMN_2 + "=? AND " + Scanned_Data.COLUMN_6 + " = '" + "VALID" +"';";
		Cursor enteredCursor = db.rawQuery(enteredQuery, new String[]{String.valueOf(gateSolutions.getEvent().getEventName())});
		int numberEntered = enteredCursor.getCount();
		enteredCursor.close();
		return numberEntered;
	}

	/**
	 * Replaces the scan buffer's contents with every scan of the current event name, oldest first,
	 * with full millisecond stamps. The local list is filled alongside but not returned, and the
	 * result is true even when no rows were found.
	 */
	public boolean loadAllScanned () {
		gateSolutions.getScanBuffer().clear();
		ArrayList<ScannedData> scanned = new ArrayList<>();
		String loadAllScannedQuery = "SELECT * FROM " + Scanned_Data.TABLE_NAME + " WHERE " + Scanned_Data.COLUMN_2 + "=?" + " ORDER BY "+Scanned_Data.COLUMN_9 + " ASC;";
		Cursor scannedCursor = db.rawQuery(loadAllScannedQuery, new String[]{String.valueOf(gateSolutions.getEvent().getEventName())});
		scannedCursor.moveToPosition(-1);
		while(scannedCursor.moveToNext()) {
			ScannedData scannedData = new ScannedData();
			scannedData.setEvent_name(scannedCursor.getString(1));
			scannedData.setClient_name(scannedCursor.getString(2));
			scannedData.setCode(scannedCursor.getString(3));
			scannedData.setTier_name(scannedCursor.getString(4));
			scannedData.setVerdict(scannedCursor.getString(5));
			scannedData.setDevice_id(scannedCursor.getString(6));
			scannedData.setUsername(scannedCursor.getString(7));
			scannedData.setTime_stamp(scannedCursor.getString(8));
			scanned.add(scannedData);
			gateSolutions.getScanBuffer().add(scannedData);
		}	
		scannedCursor.close();
		return true;
	}
	
	/**
	 * Counts all scan rows of the current event name, whatever their verdict.
	 */
	public int getTotalScanned () {
		String totalScanQuery = "SELECT * FROM " + Scanned_Data.TABLE_NAME + " WHERE " + Scanned_Data.COLUMN_2 + "=?;";
		Cursor c = db.rawQuery(totalScanQuery, new String[]{String.valueOf(gateSolutions.getEvent().getEventName())});
		int count = c.getCount();
		c.close();
		return count;
	}

	// Builds the rows of the tier values table from the Tiers table data.
	private String getTierValuesRows() {
		// Refreshes usedTierData, which getTierChartScript reads later in generateReport, so this
		// must run before the chart script is built. Totals and counts are doubles and print as
		// 120.0 and 30.0.
		usedTierData = this.getUsedTierData(); 
		Boolean fired = false;
		StringBuilder tvcd = new StringBuilder();
		ListIterator<UsedTierObject> iterator = usedTierData.listIterator();
		while (iterator.hasNext()) {
			UsedTierObject rowData = iterator.next();
			tvcd.append("<tr><th bgcolor=\"#FFFFCC\" width=\"164\" scope=\"col\" class=\"tblcontents\">" + rowData.getTiername() + "</th><th bgcolor=\"#FFFFCC\" width=\"164\" scope=\"col\" class=\"tblcontents\">" + rowData.getTotal() + "</th>");
			tvcd.append( "<th bgcolor=\"#FFFFCC\" width=\"164\" scope=\"col\" class=\"tblcontents\">" + rowData.getEntered() + "</th><th bgcolor=\"#FFFFCC\" width=\"164\" scope=\"col\" class=\"tblcontents\">" + rowData.getRemaining() + "</th>");
		}
		tvcd.append("</tr>");
		return tvcd.toString();
	}

	/**
	 * Emits a Chart.js horizontal bar chart for the tier_chart canvas, one label, color and value
	 * per tier in usedTierData. Values are the tier fraction times 100, so 0.25 becomes 25.0 on an
	 * x axis capped at 100. Returns an empty string when usedTierData was never filled.
	 */
	private String getTierChartScript () {	
		// builds the tier bar chart script from usedTierData
		// if this is null return and empty string to the calling method
		if (usedTierData == null) {
			Log.d("MY_DEBUG", "NOTHING IN USED TIERDATA SO NO FUCKING BAR CHART FOR YOU! ");
			return "";
		}
		String[] colorSet = new String[]{"#3e95cd", "#8e5ea2","#3cba9f","#e8c3b9","#c45850"};
		StringBuilder tcd = new StringBuilder();
		StringBuilder labelsConstruct = new StringBuilder();
		labelsConstruct.append("\nlabels: [\"");
		StringBuilder centralLabel = new StringBuilder();
		centralLabel.append("\nbackgroundColor: [\"");
		StringBuilder dataConstruct = new StringBuilder();
		dataConstruct.append("\ndata: [");
		tcd.append("<script> new Chart(document.getElementById(\"tier_chart\"), {\n" + 
		"    type: 'horizontalBar',\n" + 
		"data: {");
		

		for (int i = 0; i < usedTierData.size(); i++) {
			UsedTierObject dtd = usedTierData.get(i);
			// Every tier but the last ends with a comma and reopening quote, and the last closes
			// the labels, color and data arrays. With the five-entry colorSet the length test is
			// always true, so each bar gets the second color.
			if (i != usedTierData.size() - 1) {
				labelsConstruct.append(dtd.tiername + "\",");
				labelsConstruct.append("\"");
				//set up the color here
				centralLabel.append((colorSet.length > 0 ? colorSet[1] : colorSet[0]) + "\",\"");
				dataConstruct.append(dtd.getPercent()*100 + ",");
			} else {
				labelsConstruct.append(dtd.tiername + "\"],datasets: [\n{\n");
				//set up the color here
				centralLabel.append((colorSet.length > 0 ? colorSet[1] : colorSet[0]) + "\"],\n");
				dataConstruct.append(dtd.getPercent()*100 + "]\n" + 
						"}" +"\n" + 
						"]");
			}
		}
		tcd.append(labelsConstruct);
		tcd.append(centralLabel);
		tcd.append(dataConstruct);
		
		tcd.append("},\n" + 
		"    options: {\n" + 
				"\tresponsive: true,\n" + 
				"legend: { display: false },"+
		"\tscales:{\n" + 
		"\txAxes:[{\n" + 
		"\tdisplay:true,\n" + 
		"\tticks: {\n" + 
		"\tbeginAtZero:true,\n" + 
		"\tsteps:10,\n" + 
		"\tstepValue:5,\n" + 
		"\tmax:100\n" + 
		"}\n" + 
		"}]\n" + 
		"},"+
		  "      title: {\n" + 
		  "        display: true,\n" + 
		  "        text: \"Tier Chart\"\n" + 
		  "      }\n" + 
		  "    }\n" + 
		"});\n" + 
		"</script>\n");
		Log.d("MY_DEBUG", "TIERCHART STRING: " + tcd.toString());
		return tcd.toString();
	}

	/**
	 * Looks up Events rows named like the current event and keeps values from the last one
	 * returned: column 2 (event_name) into eventName, column 5 (event_venue) into promoterEmail
	 * and column 6 (summary_password) into summaryPassword. It also sets fileName, so Gala Night
	 * gives Gala_Night.html. Returns false when no row matches, which stops generateReport.
	 */
	private Boolean setEventData (){
		// get the summary password for the current event.	
		String eventQuery = "SELECT * FROM " + EventDataTable.TABLE_NAME + " WHERE " + EventDataTable.COLUMN_3 + "=?;";
		Cursor eventCursor = db.rawQuery(eventQuery, new String[]{String.valueOf(gateSolutions.getEvent().getEventName())});
		if (eventCursor.getCount() > 0) {
			eventCursor.moveToPosition(-1);
			while (eventCursor.moveToNext()) {
				eventName = eventCursor.getString(2);
				promoterEmail = eventCursor.getString(5);
				summaryPassword = eventCursor.getString(6);
				fileName = eventName.replace(" ", "_") + ".html";
			}
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns an HTML table of duplicate scans with code, tier, trimmed time and user, or null
	 * when there are none so generateReport leaves the section out.
	 */
	private String getDuplicatesSection () {
		StringBuilder dd = new StringBuilder();
		if (setDuplicateData()) {
			if (duplicateData.isEmpty()) {
				return null;
			}
			dd.append("<section class=\"sectionClass\"><table align=\"center\" class=\"tblcontents\" bgcolor=\"#FFFFFF\"><caption class=\"mytable\"><h2 align=\"center\">Duplicate Tickets:</h2></caption>" +
					"<tr><th bgcolor=\"#FFFFCC\" class=\"tblcontents\" id=\"tblheaders\">Codes</th><th bgcolor=\"#FFFFCC\" class=\"tblcontents\" id=\"tblheaders\">Tier</th><th bgcolor=\"#FFFFCC\" class=\"tblcontents\" id=\"tblheaders\">Time</th><th bgcolor=\"#FFFFCC\" class=\"tblcontents\" id=\"tblheaders\">User</th></tr>");
			ListIterator<ScannedData> iterator = duplicateData.listIterator();
			while (iterator.hasNext()) {
				ScannedData dupRecord = iterator.next();
				dd.append("<tr><td class=\"tblcontents\">"+dupRecord.getCode()+"</td><td class=\"tblcontents\">"+dupRecord.getTier_name()+"</td><td class=\"tblcontents\">"+dupRecord.getTime_stamp()+"</td><td class=\"tblcontents\">"+dupRecord.getUsername()+"</td></tr>");
			}
			dd.append("</table></section>");
		} else {
			return null;
		}
		return dd.toString();
	}
	
	/**
	 * Returns an HTML table of FRAUD and FRAUD-FILTERED_OUT scans in the same layout, or null when
	 * none exist.
	 */
	private String getFraudSection () {
		StringBuilder fd = new StringBuilder();
		if (setFraudData()) {
			if (fraudData.isEmpty()) {
				Log.d("MY_DEBUG", "NO FRAUD DATA");
				return null;
			}
			
			fd.append("<section class=\"sectionClass\"><table align=\"center\" class=\"tblcontents\" bgcolor=\"#FFFFFF\"><caption><h2 align=\"center\">Fraud Tickets:</h2></caption>" +
					"<tr><th bgcolor=\"#FFFFCC\" class=\"tblcontents\" id=\"tblheaders\">Codes</th><th bgcolor=\"#FFFFCC\" class=\"tblcontents\" id=\"tblheaders\">Tier</th><th bgcolor=\"#FFFFCC\" class=\"tblcontents\" id=\"tblheaders\">Time</th><th bgcolor=\"#FFFFCC\" class=\"tblcontents\" id=\"tblheaders\">User</th></tr>");
			ListIterator<ScannedData> iterator = fraudData.listIterator();
			while (iterator.hasNext()) {
				ScannedData fraudRecord = iterator.next();
				fd.append("<tr><td class=\"tblcontents\">"+fraudRecord.getCode()+"</td><td class=\"tblcontents\">"+fraudRecord.getTier_name()+"</td><td class=\"tblcontents\">"+fraudRecord.getTime_stamp()+"</td><td class=\"tblcontents\">"+fraudRecord.getUsername()+"</td></tr>");
			}
			fd.append("</table></section>");
		} else {
			return null;
		}
		return fd.toString();
	}

	/**
	 * Returns an HTML table of the event's VALID scans, or null when usedBCData comes back empty.
	 */
	private String getEnteredSection () {
		getUsedBarcodes();
		if (usedBCData.isEmpty()) {
			return null;
		}
		StringBuilder ticketsEntered = new StringBuilder();
		ticketsEntered.append("<section class=\"sectionClass\"><table align=\"center\" class=\"tblcontents\" bgcolor=\"#FFFFFF\"><caption><h2 align=\"center\">Entered Tickets:</h2></caption>" + 
			"<tr><th bgcolor=\"#FFFFCC\" class=\"tblcontents\" id=\"tblheaders\">Codes</th><th bgcolor=\"#FFFFCC\" class=\"tblcontents\" id=\"tblheaders\">Tier</th><th bgcolor=\"#FFFFCC\" class=\"tblcontents\" id=\"tblheaders\">Time</th><th bgcolor=\"#FFFFCC\" class=\"tblcontents\" id=\"tblheaders\">User</th></tr>");
		ListIterator<ScannedData> iterator = usedBCData.listIterator();
		while (iterator.hasNext()) {
			ScannedData record = iterator.next();
			ticketsEntered.append("<tr><td class=\"tblcontents\">"+record.getCode()+"</td><td class=\"tblcontents\">"+record.getTier_name()+"</td><td class=\"tblcontents\">"+record.getTime_stamp()+"</td><td class=\"tblcontents\">"+record.getUsername()+"</td></tr>");
		}
		ticketsEntered.append("</table></section>");		
		return ticketsEntered.toString();
	}

	/**
	 * Builds both report strings for the current event and returns false without touching them
	 * when setEventData finds no Events row. fixScreen true forces a 1000 px page width, as
	 * saveToDisk uses; false uses the device's real display width. The tier table must be built
	 * before the tier chart script because both depend on usedTierData.
	 */
	public Boolean generateReport (boolean fixScreen) {
		
		// builds summaryString (full file report) and summaryStringView (on-screen report)
		if(setEventData()) {

			// getRealSize gives the full display size in pixels, including areas taken by system
			// bars.
			WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display d = w.getDefaultDisplay();
			Point point = new Point();
			d.getRealSize(point);
			screenWidth = point.x;
			
			// a fixed width is used for the saved report
			if (fixScreen)  {
				screenWidth = 1000; 
			}
			
			totalTickets = getTotalTickets();
			// Both counts come back as int and are stored in doubles, so the division below keeps
			// the fraction.
			numEntered = getTotalEntered();
			//get the % of all entered tickets
			percentEntered = (numEntered / totalTickets);
			percentEntered *= 100;
			
			// round to two decimals
			double roundedPercent = percentEntered *100;
			// Two-decimal rounding: 3 of 7 entered gives 0.428571..., then 42.857..., then
			// 4285.71... rounded to 4286, then 42.86. With no barcodes and no entries 0/0 is NaN,
			// Math.round turns it into 0, and the percent shows 0.0.
			roundedPercent = Math.round(roundedPercent);
			
			roundedPercent = roundedPercent / 100;
			percentEntered = roundedPercent;
			
			StringBuilder merge = new StringBuilder();
			StringBuilder head = new StringBuilder();
			StringBuilder eventInfo = new StringBuilder();
			StringBuilder body = new StringBuilder();

			StringBuilder footer = new StringBuilder();
			StringBuilder scripts = new StringBuilder();
			// Head and style block; screenWidth goes into the body, section table and heading
			// widths. The chart library is loaded by script tags from a remote host, so the charts
			// render only where the viewer can reach it.
			head.append("<!DOCTYPE html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />" +
					"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" + 
					"<title>Event Summary</title>" + 
					"<style type=\"text/css\">\n<!--\n" + 
					"html{\n" + 
					"\tbackground:#dcdee0;\n" + 
					"}\n" + 
					"body {\n" + 
					"\t\n" + 
					"\tmargin:0px auto;\n" + 
					"\tmargin-top:25px;\n" + 
					"\tborder:5px solid #333;\t\n" + 
					"\twidth:" + screenWidth + "px;\n" + 
					"\tbackground:#fff;\n" + 
					"\tfont-family:Arial,Helvetica,sans-serif;\n" + 
					"\n" + 
					"}\n" + 
					"td.last \n" + 
					"{\n" + 
					"\twidth: 1px;\n" + 
					"\twhite-space: nowrap;\n" + 
					"}\n" + 
					"th.last {\n" + 
					"\twidth: 1px;\n" + 
					"\twhite-space: nowrap;\n" + 
					"}\n" + 
					"\n" + 
					".dateScript{\n" + 
					"\tcolor:#F00;\n" + 
					"\ttext-align:center;\n" + 
					"\ttext-transform:uppercase;\n" + 
					"\tfont-size:20px;\n" + 
					"\tfont-weight:bold;\n" + 
					"\t\n" + 
					"}\n" + 
					".event{\n" + 
					"\ttext-align:right;\n" + 
					"\tfont-size:20px;\n" + 
					"}\n" + 
					".tblcontents{\n" + 
					"\tborder:thin black solid;\n" + 
					"\ttext-align: center;\n" + 
					"\tbackground:#FFF;\n" + 
					"\t\n" + 
					"}\n" + 
					"#tblheaders{\n" + 
					"\tborder:thin black solid;\n" + 
					"\tbackground:#FFC;\n" + 
					"}\n" + 
					".separator{\n" + 
					"\tclear:both;\n" + 
					"}\n" + 
					".sectionClass{\n" + 
					"\t\n" + 
					"\tborder-top-width: thin;\n" + 
					"\tborder-top-color:black;\n" + 
					"\tborder-top-style:solid;\n" + 
					"\tpadding-bottom:20px;\n" + 
					"}\n" + 
					".sectionClass table, caption \n" + 
					"{\n" + 
					"\twidth:" + screenWidth + "px;\n" + 
					"}" + ".tierChart tr{\n" + 
					"\tline-height:20px;\n" + 
					"}\n" + 
					"\n" + 
					"#high{\n" + 
					"\tcolor:#FFF;\n" + 
					"\t\n" + 
					"}\n" + 
					"#entered {\n" + 
					"\tbackground-color:green;\n" + 
					"\tbackground-repeat:no-repeat;\n" + 
					"\t\n" + 
					"\twidth: 33.825px;\n" + 
					"\theight:20px;\n" + 
					"}\n" + 
					"#column{\n" + 
					"\tborder:thin black solid;\n" + 
					"}\n" + 
					"#extrainfo{\n" + 
					"\ttext-align:center;\n" + 
					"}\n" + 
					"#footer{\n" + 
					"\ttext-align:center;\n" + 
					"\tbackground-color:#09F;\n" + 
					"\tline-height:40px;\n" + 
					"\tfont-weight:bold;\n" + 
					"\tcolor:#FFF;\t\n" + 
					"}\n" + 
					"#heading{\n" + 
					"\twidth:" + screenWidth + "px;\n" + 
					"\tbackground-color:#09F;\n" + 
					"\tpadding-right: 25px;\n" + 
					"\tpadding-top:10px;\n" + 
					"\tpadding-left:10px;\n" + 
					"\tpadding-bottom:15px;}\n" + 
					"#heading tr {\n" + 
					"\tline-height: 16px;\n" + 
					"}\n" + 
					"-->\n" + 
					"</style></head>" + 
					"<body>" + 
					"<script src=\"https://cdnjs.cloudflare.com/ajax/libs/Chart.js/2.7.1/Chart.bundle.js\" integrity=\"sha256-vyehT44mCOPZg7SbqfOZ0HNYXjPKgBCaqxBkW3lh6bg=\" crossorigin=\"anonymous\"></script>\n" + 
					"<script src=\"https://cdnjs.cloudflare.com/ajax/libs/Chart.js/2.7.1/Chart.js\" integrity=\"sha256-t3+U9BqykoMN9cqZmJ5Z53TvPv4V7S9AmjUcIWNNyxo=\" crossorigin=\"anonymous\"></script>"
					);
					
			// Header table with a client logo image fetched from a remote host when viewed, plus
			// the current event's name, venue, date and total tickets; only the file report
			// includes it.
			eventInfo.append("<table id=\"heading\" border=\"0\" align=\"center\">" + 
					"<tr><th  height=\"102\" scope=\"col\">" + 
					"<img src=\"http://reports.example/images/clientlogo.png\" width=\"255\" height=\"100\" alt=\"Client_logo\" /></th>" + 
					"<th scope=\"col\">" + 
					"<div class=\"event\">" + 
						"<table style=\"float:right; text-align:left;\">" + 
							"<tr><th align=\"right\"><span id=\"high\">Event Name:</span>"
							+"&nbsp;"
							+ "</th><td align=\"left\">"
							+ gateSolutions.getEvent().getEventName()
							+ "</td></tr>" + 
							"<tr><th align=\"right\"><span id=\"high\">Event Venue:</span>"
							+"&nbsp;"
							+ "</th><td align=\"left\">"
							+ gateSolutions.getEvent().getEventVenue()
							+ "</td></tr>" + 
							"<tr><th align=\"right\"><span id=\"high\">Event Date:</span>"
							+"&nbsp;"
							+ "</th><td align=\"left\">"
							+ gateSolutions.getEvent().getEventDate()
							+ "</td></tr>" + 
							"<tr><th align=\"right\"><span id=\"high\">Total Tickets:</span>"
							+"&nbsp;"
							+ "</th><td align=\"left\">" + totalTickets			   
							+ "</td></tr>" + 
						"</table>"
					+ "</th>" + 
				"</table>");


			// Tickets Received is the distinct VALID code count and Tickets Outstanding is total
			// minus received, so 7 and 3 give 4.0; the section then holds the entered doughnut
			// canvas and the tier values table.
			body.append("<div class=\"separator\"><hr color=\"#666666\"/></div>" 
					+ "<div class=\"dateScript\">" 
					+"<p><span style=\"text-decoration:underline\">Summary Time Stamp<br />" 
					+ setTimeStamp() 
					+"</span></p></div>" 
					+ "<section class=\"sectionClass\">" + 
						"<table align=\"center\">" + 
							"<tr>" + 
								"<th bgcolor=\"#FFFFCC\" class=\"tblcontents\" id=\"tblheaders\">Tickets Received" 
								+ "</th>" + 
								"<th bgcolor=\"#FFFFCC\"  class=\"tblcontents\" id=\"tblheaders\">" 
								+ "Tickets Outstanding " 
								+ "</th>" + 
							"</tr>" + 
							"<tr>" + 
								"<td bgcolor=\"#FFFFFF\" class=\"tblcontents\">" 
								+ numEntered 
								+"</td>" + 
								"<td bgcolor=\"#FFFFFF\" class=\"tblcontents\">" 
								+ (totalTickets - numEntered) 
								+"</td>"  
							+"</tr>" + 
						"</table>" + 
						"<div class=\"separator\"><hr color=\"#666666\"/></div>" + 
						"<table>" + 
							"<caption><h2>Entered "+percentEntered+"%</h2>" + 
							"</caption>" + 
							// canvas section
							"<tr>" + 
							"<th><div>" + 
							          "<canvas height=\"100\" id=\"enteredChart\"></canvas>" + 
							        "</div></th></tr></table>" + 
					"</section>" + 
					"<div class=\"separator\"><hr color=\"#666666\" /></div>" + 
					"<section class=\"sectionClass\">" + 
						"<table>" + 
							"<caption><h2>Tier Values</h2></caption>" + 
								"<tr><th bgcolor=\"#FFFFCC\" width=\"164\" scope=\"col\" class=\"tblcontents\" id=\"tblheaders\">Tiers</th><th  bgcolor=\"#FFFFCC\" width=\"86\" scope=\"col\" class=\"tblcontents\" id=\"tblheaders\"><div align=\"center\">Totals</div></th><th bgcolor=\"#FFFFCC\" width=\"94\" scope=\"col\" class=\"tblcontents\"><div align=\"center\" id=\"tblheaders\">#Entered</div></th><th bgcolor=\"#FFFFCC\" width=\"101\" scope=\"col\"class=\"tblcontents\"><div align=\"center\" id=\"tblheaders\">#Remaining</div></th></tr>" 
								+ getTierValuesRows()
						+ "</table>" + 	
						// area for the tier bar chart
						"<table align=\"center\">" + 
					    "<canvas id = \"tier_chart\"></canvas>" +
						 "</tr></table>" +
					"</section>");
			// Optional sections go in a fixed order, duplicates, fraud, entered, and each one is
			// skipped when its builder returns null.
			String duplicatesSection = getDuplicatesSection();
			if (duplicatesSection != null) {
				body.append(duplicatesSection);
			}
	
			String fraudSection = getFraudSection();
			if (fraudSection != null) {
				body.append(fraudSection);
			}
			
			String enteredSection = getEnteredSection();
			if (enteredSection != null) {
				body.append(enteredSection);
			}
			
			footer.append(
							"<div id=\"footer\">"+
							"Copyright &copy; 2018 Gate Solutions Android "+
							"</div>");
			// The tier chart script is built here, after getTierValuesRows refreshed usedTierData
			// above; the doughnut below receives [percentEntered, 100 - percentEntered], for
			// example 42.86 and about 57.14.
			scripts.append(getTierChartScript());
			scripts.append("<script>\n" + 
					"var ctx = document.getElementById(\"enteredChart\").getContext('2d');\n" + 
					"\n" + 
					"var myChart = new Chart(ctx,{\n" + 
					"    type: 'doughnut',\n" + 
					"    data: {\n" + 
					"      labels: [\"Entered\", \"Remaining\"],\n" + 
					"      datasets: [\n" + 
					"        {\n" + 
					"          label: \"Population (millions)\",\n" + 
					"          backgroundColor: [\"#3cba9f\", \"#c45850\"],\n" + 
					"          data: [" + percentEntered + "," + (100 - percentEntered) + "]\n" + 
					"        }\n" + 
					"      ]\n" + 
					"    },\n" + 
					"    options: {\n" + 
					"      title: {\n" + 
					"        display: true,\n" + 
					"        text: 'Entry Chart'\n" + 
					"      }\n" + 
					"    }\n" + 
					"});\n" + 
					"</script>\n" + 
					"</body></html>");
			// merge copies head before head.append(body) below changes it; swapping these two
			// lines would put the body twice into summaryString.
			merge.append(head).append(eventInfo).append(body).append(footer).append(scripts);
			summaryString = merge.toString();
			// summaryStringView reuses the head builder with the body and scripts appended,
			// skipping the event header table and the footer.
			summaryStringView = head.append(body).append(scripts).toString();
			return true;
		} else { 
			return false;
		}
	}

	/**
	 * Per-tier report row: total from Tiers.number, entered from VALID scans, remaining as total
	 * minus entered, and percent as the entered fraction of the total, 0.25 for 30 of 120, which
	 * getTierChartScript multiplies by 100.
	 */
	protected static class UsedTierObject { 
		//declare all instance variables
		private String tiername;
		private double total;
		private double entered;
		private double remaining;
		private double percent;
		public String getTiername() {
			return tiername;
		}
		public void setTiername(String tiername) {
			this.tiername = tiername;
		}
		public double getTotal() {
			return total;
		}
		public void setTotal(double total) {
			this.total = total;
		}
		public double getEntered() {
			return entered;
		}
		public void setEntered(double entered) {
			this.entered = entered;
		}
		public double getRemaining() {
			return remaining;
		}
		public void setRemaining(double b) {
			this.remaining = b;
		}
		public double getPercent() {
			return percent;
		}
		public void setPercent(double percent) {
			this.percent = percent;
		}

	}
}
