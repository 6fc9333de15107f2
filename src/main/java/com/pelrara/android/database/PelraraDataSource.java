/*
 * Reads and writes the favorites, chat and chat_message tables for the rest of the app. Every
 * public method opens the shared database through DatabaseManager, does its work and closes it
 * again, keeping the handle in the database field in between. Methods built on others, such as
 * getAllFavoritesToStringList or addListOfFavourites, open and close once per inner call. The
 * cursorTo... helpers turn query rows into AdsFavorites or ChatMessage objects by column position,
 * so each query's SELECT order must match the helper it feeds. Booleans are stored as the integers
 * 0 and 1.
 */
package com.pelrara.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelrara.android.shared.ChatMessage;
import com.pelrara.android.shared.Commun;

import java.util.ArrayList;
import java.util.List;

public class PelraraDataSource 
{
	/**
	 * Set by open and used by every query until the matching close; close does not clear it.
	 */
	private SQLiteDatabase database;
	
	/**
	 * This column order is fixed for cursorToAdFavorite, which reads _id at index 0 and adid at
	 * index 1.
	 */
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID,
			MySQLiteHelper.COLUMN_AD_ID };
		
	public PelraraDataSource(Context context) 
	{
		// Each construction hands a new helper to DatabaseManager; the data source never keeps the
		// helper itself.
		DatabaseManager.initializeInstance(new MySQLiteHelper(context));
	}
	
	public void open() throws SQLException 
	{
		database = DatabaseManager.getInstance().openDatabase();
	}
	
	public void close() 
	{
		DatabaseManager.getInstance().closeDatabase();
	}
	
	//
	// Creation, deletion and retrieving of FAVORITES
	//
	
	public AdsFavorites createFavorite(String adID) 
	{
		// Returns the stored favorite, or an AdsFavorites carrying a sentinel id:
		// MAXIMUM_ENTRIES_REACHED when the table holds exactly 25 rows, ENTRY_DB_EXISTS when adID
		// is already saved.
		this.open();
		
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_AD_ID, adID);

		Cursor cursorNumberRow = database.query(
				MySQLiteHelper.TABLE_FAVORITES, allColumns, null, null, null,
				null, null);
		
		AdsFavorites newAdsFavorite;
		
		// The full-table query is used only for its row count. With 24 rows the insert goes ahead
		// and makes 25, and the next call returns the limit sentinel.
		if (cursorNumberRow.getCount() == 25) {
			cursorNumberRow.close();
			newAdsFavorite = new AdsFavorites();
			newAdsFavorite.setId(Commun.MAXIMUM_ENTRIES_REACHED);
		} else {
			cursorNumberRow.close();

			Cursor cursorIDExist = database.query(
					MySQLiteHelper.TABLE_FAVORITES, allColumns,
					MySQLiteHelper.COLUMN_AD_ID + " = ?", new String[] { adID }, null,
					null, null);

			// The duplicate check is by ad id, so this method never stores the same ad twice.
			if (cursorIDExist.getCount() > 0) {
				cursorIDExist.close();
				newAdsFavorite = new AdsFavorites();
				newAdsFavorite.setId(Commun.ENTRY_DB_EXISTS);
			} else {
				cursorIDExist.close();
				
				long insertId = database.insert(MySQLiteHelper.TABLE_FAVORITES, null,
						values);
			
				// The row is read back by its new _id, so the returned object carries the
				// database-assigned id along with the ad id.
				Cursor cursor = database.query(MySQLiteHelper.TABLE_FAVORITES,
						allColumns, MySQLiteHelper.COLUMN_ID + " = " + insertId, null,
						null, null, null);
				
				cursor.moveToFirst();
				newAdsFavorite = cursorToAdFavorite(cursor);
				cursor.close();
			}
		}
		this.close();
		return newAdsFavorite;
	}
	
	public void deleteFavorites(AdsFavorites adsFavorite) 
	{
		this.open();
		
		// Rows are deleted by ad id rather than row id, so only getAdID of the argument matters.
		long adID = adsFavorite.getAdID();
		database.delete(MySQLiteHelper.TABLE_FAVORITES, MySQLiteHelper.COLUMN_AD_ID
				+ " = " + adID, null);
		
		this.close();
	}

	public List<AdsFavorites> getAllFavorites() 
	{
		this.open();
		
		List<AdsFavorites> favorites = new ArrayList<AdsFavorites>();

		// Rows come out newest first, in descending _id, which is reverse insertion order.
		Cursor cursor = database.query(MySQLiteHelper.TABLE_FAVORITES,
				allColumns, null, null, null, null, "_id DESC");
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			favorites.add(cursorToAdFavorite(cursor));
			cursor.moveToNext();
		}
		// ensure to close the cursor
		cursor.close();
		this.close();

		return favorites;
	}

	public String getAllFavoritesToStringList()
	{
		List<AdsFavorites> favorites = getAllFavorites();
		// For favorites with ad ids 7 and 3, the loop builds "7,3," and the trailing comma is cut
		// to give "7,3". With no favorites the result stays "".
		String list = "";
		
		for (AdsFavorites fav : favorites) 
		{
			list+= fav.getAdID()+",";			
		}
		
		if(list.length() > 0)
			list = list.substring(0, list.length()-1);
		
		return list;
	}
	
	public void deleteAllFavorites() 
	{	
		this.open();
		
		database.delete(MySQLiteHelper.TABLE_FAVORITES, null, null);
		
		this.close();
	}
	
	public void addListOfFavourites(ArrayList<String> values)
	{		
		// Each value goes through createFavorite, so duplicates and values past the 25-row limit
		// are skipped. The sentinel results are discarded.
		for (String value : values) 
		{
			createFavorite(value);
		}		
	}
	
	//
	// Creation, deletion and retrieving of CHAT/MESSAGES
	//
	
	public ArrayList<ChatMessage> getAllMessagesRelatedToChat(int chatID)
	{
		this.open();
		
		ArrayList<ChatMessage> chatMessage = new ArrayList<ChatMessage>();
		
		// Selects only the six message columns, in the order cursorToChatMessageActualChat reads
		// them. uniquemessageid is TEXT, so ASC sorts by text comparison.
		Cursor cursor = database.rawQuery("SELECT "+MySQLiteHelper.COLUMN_UNIQUE_MESSAGE_ID+", "+MySQLiteHelper.COLUMN_MESSAGE+", "+MySQLiteHelper.COLUMN_FOR_ME+", "+MySQLiteHelper.COLUMN_TIME_ACTION+", "+MySQLiteHelper.COLUMN_ALREADY_READ+", "+MySQLiteHelper.COLUMN_MESSAGE_GONE+" FROM "+MySQLiteHelper.TABLE_CHAT_MESSAGE +" "+ 
				" WHERE "+MySQLiteHelper.COLUMN_CHAT_ID+" = ? " + " ORDER BY "+MySQLiteHelper.COLUMN_UNIQUE_MESSAGE_ID+" ASC", new String[] { String.valueOf(chatID) });

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
			chatMessage.add(cursorToChatMessageActualChat(cursor));
			cursor.moveToNext();
		}
		// ensure to close the cursor
		cursor.close();
		this.close();
		
		return chatMessage;
	}
	
	public ArrayList<ChatMessage> getAllMessagesWithNoChat()
	{
		this.open();
		
		ArrayList<ChatMessage> chatMessage = new ArrayList<ChatMessage>();
		
		// Joins every chat whose canchat is 0 with its messages, giving one row per message in the
		// 14-column order cursorToChatMessage expects.
		Cursor cursor = database.rawQuery("SELECT c."+MySQLiteHelper.COLUMN_ID+", c."+MySQLiteHelper.COLUMN_AD_ID+", c."+MySQLiteHelper.COLUMN_AD_TITLE+", c."+MySQLiteHelper.COLUMN_CORRESPONDANT_ID+", c."+MySQLiteHelper.COLUMN_CORRESPONDANT_PLATFORM+", c."+MySQLiteHelper.COLUMN_CORRESPONDANT_NAME+", c."+MySQLiteHelper.COLUMN_CAN_CHAT+", cm."+MySQLiteHelper.COLUMN_ID+", cm."+MySQLiteHelper.COLUMN_UNIQUE_MESSAGE_ID+", cm."+MySQLiteHelper.COLUMN_MESSAGE+", cm."+MySQLiteHelper.COLUMN_FOR_ME+", cm."+MySQLiteHelper.COLUMN_TIME_ACTION+", cm."+MySQLiteHelper.COLUMN_ALREADY_READ+", cm."+MySQLiteHelper.COLUMN_MESSAGE_GONE+
				" FROM "+MySQLiteHelper.TABLE_CHAT+" c INNER JOIN  "+MySQLiteHelper.TABLE_CHAT_MESSAGE+" cm ON c._id = cm."+MySQLiteHelper.COLUMN_CHAT_ID+" WHERE c."+MySQLiteHelper.COLUMN_CAN_CHAT+" = ?" + " ORDER BY cm."+MySQLiteHelper.COLUMN_UNIQUE_MESSAGE_ID+" ASC", new String[] { "0" });
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
			chatMessage.add(cursorToChatMessage(cursor));
			cursor.moveToNext();
		}
		// ensure to close the cursor
		cursor.close();
		this.close();
		
		return chatMessage;
	}
	
	public ArrayList<ChatMessage> getAllLastMessages()
	{
		this.open();
		
		ArrayList<ChatMessage> chatMessage = new ArrayList<ChatMessage>();
		
		// GROUP BY c._id gives one row per chat. In SQLite, bare columns next to a single MAX
		// aggregate come from the row holding that maximum, so the message fields belong to the
		// chat's highest uniquemessageid. Chats are then ordered newest message first.
		Cursor cursor = database.rawQuery("SELECT c."+MySQLiteHelper.COLUMN_ID+", c."+MySQLiteHelper.COLUMN_AD_ID+", c."+MySQLiteHelper.COLUMN_AD_TITLE+", c."+MySQLiteHelper.COLUMN_CORRESPONDANT_ID+", c."+MySQLiteHelper.COLUMN_CORRESPONDANT_PLATFORM+", c."+MySQLiteHelper.COLUMN_CORRESPONDANT_NAME+", c."+MySQLiteHelper.COLUMN_CAN_CHAT+", cm."+MySQLiteHelper.COLUMN_ID+", MAX(cm."+MySQLiteHelper.COLUMN_UNIQUE_MESSAGE_ID+") as max, cm."+MySQLiteHelper.COLUMN_MESSAGE+", cm."+MySQLiteHelper.COLUMN_FOR_ME+", cm."+MySQLiteHelper.COLUMN_TIME_ACTION+", cm."+MySQLiteHelper.COLUMN_ALREADY_READ+", cm."+MySQLiteHelper.COLUMN_MESSAGE_GONE+
				" FROM "+MySQLiteHelper.TABLE_CHAT+" c INNER JOIN  "+MySQLiteHelper.TABLE_CHAT_MESSAGE+" cm ON c._id = cm."+MySQLiteHelper.COLUMN_CHAT_ID+" GROUP BY c."+MySQLiteHelper.COLUMN_ID+" ORDER BY cm."+MySQLiteHelper.COLUMN_UNIQUE_MESSAGE_ID+" DESC", null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
			chatMessage.add(cursorToChatMessage(cursor));
			cursor.moveToNext();
		}
		// ensure to close the cursor
		cursor.close();
		this.close();
		
		return chatMessage;
	}
	
	public ChatMessage getLastOccurenceChatAndChatMessage(int adID, String correspondantID, int correspondantplatform)
	{
		this.open();
		
		ChatMessage chatMessage = new ChatMessage();
		
		// Finds the conversation for one ad, correspondent and platform and returns its latest
		// message. It uses the same grouping and 14-column order as getAllLastMessages.
		Cursor cursor = database.rawQuery("SELECT "
				+" chat._id, chat.adid, chat.adtitle, chat.correspondantid, chat.correspondantplatform, chat.correspondantname, chat.canchat, "
				+" chatm._id, max(chatm.uniquemessageid), chatm.message, chatm.forme, chatm.timeaction, chatm.alreadyread, chatm.messagegone "
				+" FROM "+MySQLiteHelper.TABLE_CHAT+" AS chat INNER JOIN "+MySQLiteHelper.TABLE_CHAT_MESSAGE+" AS chatm ON chat._id = chatm."+MySQLiteHelper.COLUMN_CHAT_ID
				+" "
				+" WHERE chat."+MySQLiteHelper.COLUMN_AD_ID+"=? AND chat."+MySQLiteHelper.COLUMN_CORRESPONDANT_ID+" = ? AND chat."+MySQLiteHelper.COLUMN_CORRESPONDANT_PLATFORM+" = ? GROUP BY chatm."+MySQLiteHelper.COLUMN_CHAT_ID 
				+" ORDER BY chatm."+MySQLiteHelper.COLUMN_UNIQUE_MESSAGE_ID+" DESC", new String[] { String.valueOf(adID), correspondantID, String.valueOf(correspondantplatform) });
		
		if(cursor.moveToFirst())
		{
			chatMessage = cursorToChatMessage(cursor);
		}
		else
		{
			// When no chat with messages matches, the caller gets an otherwise empty ChatMessage
			// whose id is NO_OCCURENCE_CHAT_MESSAGE.
			chatMessage.setId(Commun.NO_OCCURENCE_CHAT_MESSAGE);
		}
		// ensure to close the cursor
		cursor.close();
		this.close();
		
		return chatMessage;
	}
	
	public int insertInChat(int adID, String adTitle, String corID, int corPlatform, String corname, Boolean canChat)
	{
		this.open();
		
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_AD_ID, adID);
		values.put(MySQLiteHelper.COLUMN_AD_TITLE, adTitle);
		values.put(MySQLiteHelper.COLUMN_CORRESPONDANT_ID, corID);
		values.put(MySQLiteHelper.COLUMN_CORRESPONDANT_PLATFORM, corPlatform);
		values.put(MySQLiteHelper.COLUMN_CORRESPONDANT_NAME, corname);
		// canChat and the other Boolean flags are unboxed in booleanToInt, so they must not be
		// null.
		values.put(MySQLiteHelper.COLUMN_CAN_CHAT, booleanToInt(canChat));
		
		// Returns the new chat _id narrowed to int, or -1 when the insert fails.
		int tmp = (int) database.insert(MySQLiteHelper.TABLE_CHAT, null, values);
		
		this.close();
		
		return tmp;
	}
	
	public int insertInChatMessage(int chatID, String unkMsgID, String message, Boolean forme, String timeAction, Boolean alreadyRead, Boolean messageGone)
	{
		this.open();
		
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_CHAT_ID, chatID);
		values.put(MySQLiteHelper.COLUMN_UNIQUE_MESSAGE_ID, unkMsgID);
		values.put(MySQLiteHelper.COLUMN_MESSAGE, message);
		values.put(MySQLiteHelper.COLUMN_FOR_ME, booleanToInt(forme));
		values.put(MySQLiteHelper.COLUMN_TIME_ACTION, timeAction);
		values.put(MySQLiteHelper.COLUMN_ALREADY_READ, booleanToInt(alreadyRead));
		values.put(MySQLiteHelper.COLUMN_MESSAGE_GONE, booleanToInt(messageGone));
		
		// Follows the same return rule as insertInChat: the new message _id, or -1 on failure.
		int tmp = (int) database.insert(MySQLiteHelper.TABLE_CHAT_MESSAGE, null, values);
		
		this.close();
		
		return tmp;
	}
	
	public void deleteChatAndChatMessageWithoutChat() 
	{
		this.open();
		
		String endWhereChatMessage = " in (select "+MySQLiteHelper.COLUMN_ID+" from "+MySQLiteHelper.TABLE_CHAT+" where "+MySQLiteHelper.COLUMN_CAN_CHAT+" = 0)";
		// Messages are deleted first because their WHERE uses a subquery on chat rows with canchat
		// 0. Deleting those chats first would empty the subquery and leave the messages behind.
		database.delete(MySQLiteHelper.TABLE_CHAT_MESSAGE, MySQLiteHelper.COLUMN_CHAT_ID
				+ endWhereChatMessage, null);
		
		String endWhereChat = MySQLiteHelper.COLUMN_CAN_CHAT+" = 0";
		database.delete(MySQLiteHelper.TABLE_CHAT, endWhereChat, null);
		
		this.close();
	}
	
	public void deleteChatAndChatMessage(int chatID)
	{
		// Both deletes use chatID directly, so their order does not change which rows are removed.
		// Each call opens and closes the database on its own.
		deleteChat(chatID);
		deleteChatMessage(chatID);
	}
	
	public int deleteChat(int chatID)
	{
		this.open();
		
		int tmp = database.delete(MySQLiteHelper.TABLE_CHAT, MySQLiteHelper.COLUMN_ID
				+ " = " + chatID, null);
		
		this.close();
		
		return tmp;
	}
	
	public int deleteChatMessage(int chatID)
	{
		this.open();
		
		int tmp = database.delete(MySQLiteHelper.TABLE_CHAT_MESSAGE, MySQLiteHelper.COLUMN_CHAT_ID
				+ " = " + chatID, null);
		
		this.close();
		
		return tmp;
	}
	
	public void updateChatCorName(String correspondantName, int chatID)
	{
		this.open();
		
		ContentValues args = new ContentValues();
		args.put(MySQLiteHelper.COLUMN_CORRESPONDANT_NAME, correspondantName);
		database.update(MySQLiteHelper.TABLE_CHAT, args, MySQLiteHelper.COLUMN_ID+" = "+chatID, null);
		
		this.close();
	}
	
	public int setAllToRead(int chatID)
	{
		this.open();
		
		ContentValues args = new ContentValues();
		args.put(MySQLiteHelper.COLUMN_ALREADY_READ, 1);
		
		// Only unread rows are touched, so the returned count is the number of messages that
		// changed from unread to read, or 0 if none did.
		int tmp = database.update(MySQLiteHelper.TABLE_CHAT_MESSAGE, args, MySQLiteHelper.COLUMN_CHAT_ID+" = "+chatID+
				" and "+MySQLiteHelper.COLUMN_ALREADY_READ+" = 0", null);
		
		this.close();
		
		return tmp;
	}
	
	public int setAllToReadNoChat()
	{
		this.open();
		
		ContentValues args = new ContentValues();
		args.put(MySQLiteHelper.COLUMN_ALREADY_READ, 1);
		
		// Uses the same subquery as deleteChatAndChatMessageWithoutChat to mark as read the unread
		// messages of every chat whose canchat is 0.
		String endWhere = " in (select "+MySQLiteHelper.COLUMN_ID+" from "+MySQLiteHelper.TABLE_CHAT+" where "+MySQLiteHelper.COLUMN_CAN_CHAT+" = 0) and "+MySQLiteHelper.COLUMN_ALREADY_READ+" = 0";
		
		int tmp = database.update(MySQLiteHelper.TABLE_CHAT_MESSAGE, args, MySQLiteHelper.COLUMN_CHAT_ID+endWhere, null);
		
		this.close();
		
		return tmp;
	}
	
	public boolean chatAlreadyExistForThisAd(int adID)
	{
		this.open();
		
		// Returns true when at least one chat row exists for adID; the table name chat also serves
		// as the column qualifier.
		Cursor cursor = database.rawQuery("SELECT "+MySQLiteHelper.COLUMN_ID+" FROM "+MySQLiteHelper.TABLE_CHAT+" WHERE chat."+MySQLiteHelper.COLUMN_AD_ID+"=?", new String[] { String.valueOf(adID) });
				
		boolean tmp = cursor.moveToFirst();
	
		cursor.close();
		
		this.close();
		
		return tmp;
	}
	
	public int countUnread()
	{
		this.open();
		
		// Counts unread messages across all chats. COUNT(*) returns one row even for an empty
		// table, which gives 0.
		Cursor cursor = database.rawQuery("SELECT count(*) FROM "+MySQLiteHelper.TABLE_CHAT_MESSAGE+" where "+MySQLiteHelper.COLUMN_ALREADY_READ+" = 0" , new String[] {});
		
		int ret = 0;
		
		if(cursor.moveToFirst())
			ret = cursor.getInt(0);
		
		cursor.close();
		
		this.close();
		
		return ret;
	}
	
	public String getLastoccurenceOfUniqueMessageID()
	{
		this.open();
		
		// MAX compares this TEXT column as text. It returns one row even on an empty table, with a
		// NULL value in that case, so the "" default is kept only if moveToFirst fails.
		Cursor cursor = database.rawQuery("SELECT max("+MySQLiteHelper.COLUMN_UNIQUE_MESSAGE_ID+") FROM "+MySQLiteHelper.TABLE_CHAT_MESSAGE , new String[] {});
		
		String ret = "";
		
		if(cursor.moveToFirst())
			ret = cursor.getString(0);
		
		cursor.close();
		
		this.close();
		
		return ret;
	}
	
    /**
     * Expects the six-column layout of getAllMessagesRelatedToChat; chat fields and ids are left
     * unset.
     */
    public ChatMessage cursorToChatMessageActualChat(Cursor cursor) {
		ChatMessage chatMessage = new ChatMessage();
		
		chatMessage.setUniqueMessageID(cursor.getString(0));
		chatMessage.setMessage(cursor.getString(1));
		chatMessage.setForMe(intToBoolean(cursor.getInt(2)));
		chatMessage.setTimeAction(cursor.getString(3));
		chatMessage.setAlreadyRead(intToBoolean(cursor.getInt(4)));
		chatMessage.setMessageGone(intToBoolean(cursor.getInt(5)));
				
		return chatMessage;
	}
    
    /**
     * Indexes 0 to 6 are chat columns and 7 to 13 are message columns, matching the three join
     * queries. Index 8 is uniquemessageid, or its MAX in the grouped queries.
     */
    public ChatMessage cursorToChatMessage(Cursor cursor) {
		ChatMessage chatMessage = new ChatMessage();
		
		chatMessage.setId(cursor.getInt(0));
		chatMessage.setAdID(cursor.getInt(1));
		chatMessage.setAdtitle(cursor.getString(2));
		chatMessage.setCorrespondantID(cursor.getString(3));
		chatMessage.setCorrespondantPlatform(cursor.getInt(4));
		chatMessage.setCorrespondantName(cursor.getString(5));
		chatMessage.setCanChat(intToBoolean(cursor.getInt(6)));
		
		chatMessage.setChatMessageId(cursor.getInt(7));
		chatMessage.setUniqueMessageID(cursor.getString(8));
		chatMessage.setMessage(cursor.getString(9));
		chatMessage.setForMe(intToBoolean(cursor.getInt(10)));
		chatMessage.setTimeAction(cursor.getString(11));
		chatMessage.setAlreadyRead(intToBoolean(cursor.getInt(12)));
		chatMessage.setMessageGone(intToBoolean(cursor.getInt(13)));
				
		return chatMessage;
	}
	
	private boolean intToBoolean(int value)
	{
		// Only 1 maps to true; 0 and every other value map to false.
		return (value == 1 ? true : false);
	}
	
	private int booleanToInt(Boolean value)
	{
		return (value.booleanValue() == true ? 1 : 0);
	}
    
	private AdsFavorites cursorToAdFavorite(Cursor cursor) {
		AdsFavorites adsFavorite = new AdsFavorites();
		adsFavorite.setId(cursor.getLong(0));
		adsFavorite.setAdID(cursor.getInt(1));
		return adsFavorite;
	}
}
