/*
 * Holds one status entry (text, link, icon name, icon resource id and an unseen flag);
 * constructors either take the resource id directly or look it up from the icon name.
 */
package ru.drarovio.statuses.utils;

import android.content.Context;

import java.io.Serializable;

public class StatusItem implements Serializable{
	public int id;
    public int icon_id;
    public String url;
    public String icon;
    public String text;
	/**
	 * False unless a constructor taking notviewed sets it.
	 */
	public boolean notsee;
    
    public StatusItem(int iconid, int codeid, String status_txt, String alink, String imgname) {
		id = codeid; text = status_txt;	url = alink; icon = imgname; icon_id = iconid; notsee = false;
	}
    
    public StatusItem(int iconid, int codeid, String status_txt, String alink, String imgname, boolean notviewed) {
		this(iconid, codeid, status_txt, alink, imgname); notsee =notviewed;
	}
	
    public StatusItem(Context context, int codeid, String status_txt, String alink, String imgname) {
		id = codeid; text = status_txt;	url = alink; icon = imgname; notsee = false;
		// Looks the drawable up by the icon name; getIdentifier yields 0 when no such drawable
		// exists.
		icon_id = context.getResources().getIdentifier(icon, "drawable", "ru.drarovio.statuses");
	}
    
    public StatusItem(Context context, int codeid, String status_txt, String alink, String imgname, boolean notviewed) {
		this(context, codeid, status_txt, alink, imgname); notsee =notviewed;
	}

}
