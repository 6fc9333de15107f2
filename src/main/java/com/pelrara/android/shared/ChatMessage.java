/*
 * Serializable chat message tied to an ad and a correspondent, with plain getters and setters over
 * private fields and no validation or logic between them.
 */
package com.pelrara.android.shared;

import java.io.Serializable;

public class ChatMessage implements Serializable
{
	/**
	 * Changing this value makes previously serialized messages fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private int adid;
	/**
	 * The String fields start as empty strings except timeaction, which stays null until set, so
	 * callers can use most text fields without null checks.
	 */
	private String adtitle = "";
	private String uniquemessageid = "";
	private String message = "";
	private String correspondantid = "";
	private int correspondantplatform;
	/**
	 * The flags are boxed Boolean and start null; unboxing one in an if, or with ! before it,
	 * before it is set throws NullPointerException.
	 */
	private Boolean forme;
	private String timeaction;
	private String correspondantname = "";
	private Boolean alreadyread;
	private Boolean canchat;
	private Boolean messagegone;
	private int chatmessageid;
	
	public int getId()
    {
		return id;
    }
	public void setId(int id)
    {
		this.id = id;
    }
	/**
	 * Accessor names do not always match field casing (getAdID for adid, setAdtitle for adtitle),
	 * so search by method name when tracing uses.
	 */
	public int getAdID()
    {
		return adid;
    }
	public void setAdID(int adid)
    {
		this.adid = adid;
    }
	public String getAdTitle()
    {
		return adtitle;
    }
	public void setAdtitle(String adtitle)
    {
		this.adtitle = adtitle;
    }
	public String getUniqueMessageID()
    {
		return uniquemessageid;
    }
	public void setUniqueMessageID(String uniquemessageid)
    {
		this.uniquemessageid = uniquemessageid;
    }
	public String getMessage()
    {
    	return message;
    }
	public void setMessage(String message)
    {
    	this.message = message;
    }
	public String getCorrespondantID()
	{
		return correspondantid;
	}
	public void setCorrespondantID(String correspondantid)
	{
		this.correspondantid = correspondantid;
	}
	public int getCorrespondantPlatform()
	{
		return correspondantplatform;
	}
	public void setCorrespondantPlatform(int correspondantplatform)
	{
		this.correspondantplatform = correspondantplatform;
	}
	/**
	 * Returns the boxed value as is, so null means the flag was never set rather than false.
	 */
	public Boolean getForMe()
	{
		return forme;
	}
	public void setForMe(Boolean forme)
	{
		this.forme = forme;
	}
	public String getTimeAction()
	{
		return timeaction;
	}
	public void setTimeAction(String timeaction)
	{
		this.timeaction = timeaction;
	}
	public String getCorrespondantName()
	{
		return correspondantname;
	}
	public void setCorrespondantName(String correspondantname)
	{
		this.correspondantname = correspondantname;
	}
	public Boolean getAlreadyRead()
	{
		return alreadyread;
	}
	public void setAlreadyRead(Boolean alreadyread)
	{
		this.alreadyread = alreadyread;
	}
	public Boolean getCanChat()
	{
		return canchat;
	}
	public void setCanChat(Boolean canchat)
	{
		this.canchat = canchat;
	}
	public Boolean getMessageGone()
	{
		return messagegone;
	}
	public void setMessageGone(Boolean messagegone)
	{
		this.messagegone = messagegone;
	}
	public int getChatMessageId()
	{
		return chatmessageid;
	}
	public void setChatMessageId(int chatmessageid)
	{
		this.chatmessageid = chatmessageid;
	}
}
