/*
 * Stores the list of site connection records in the app-private file site.config as plain text:
 * each record is a SITE_INFO line followed by key=value lines. The records live in the static
 * myConfig, shared by every instance. InitConfig clears the list and reloads it from the file, and
 * SaveSiteList or SaveData rewrites the whole file from the list. Read and write errors are only
 * printed, leaving whatever was parsed or written so far.
 */
package com.telbetor.remotecms;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class ConfigAccess {
	static String SITE_CONF = "site.config";
	static String SITE_CONF_START = "SITE_INFO";
	private Context AppContext;
	/**
	 * Static, so every ConfigAccess instance and caller sees the same list.
	 */
	public static ConfigSite myConfig = new ConfigSite();
	public static class ConfigSiteInfo
	{
		String ip;
		int port;
		int registPort;
		String username;
		String password;
		String name;
		
		int type;
		long ID;
		boolean notif = false;
		boolean resolution = false;
		boolean connectable = true;
		int pbAuthority;

		/**
		 * Static, so one value is shared by every site; it is not saved to the file.
		 */
		static boolean isConnect;
		
		/**
		 * These defaults remain when a record's file block lacks connectable or pbAuthority.
		 */
		ConfigSiteInfo()
		{
			connectable = true;
			this.pbAuthority = 1;
		}
		
	}
	
	public static class ConfigSite
	{		
		List<ConfigSiteInfo> siteList = new ArrayList<ConfigAccess.ConfigSiteInfo>();
		/**
		 * Not read from or written to site.config by this class.
		 */
		String devToken="";
	}
	
	public ConfigAccess(Context ctx)
	{
		AppContext = ctx;
	}
	
	public void InitConfig()
	{
		// Clearing first stops a reload from duplicating records; if the file does not exist,
		// openFileInput throws, and the list stays empty.
		myConfig.siteList.clear();
		ReadSiteConfig();		
	}		
	
	private void ReadSiteProcess(BufferedReader in)
	{
		ConfigSiteInfo cInfo = null;
		try {
			String str = "";
			while(true)
			{
				str = in.readLine(); 
				if(str == null)
				{
					// The last record has no following SITE_INFO, so end of file adds it.
					if(cInfo != null)
						myConfig.siteList.add(cInfo);
					break;
				}
				// Each SITE_INFO line closes the previous record, e.g. SITE_INFO, name=A,
				// SITE_INFO, name=B yields two records, A and B.
				if(str.compareTo(SITE_CONF_START) == 0)
				{
					if(cInfo != null)
						myConfig.siteList.add(cInfo);
					cInfo = new ConfigSiteInfo();
					continue;
				}
				// Key lines are only valid after a SITE_INFO line, because cInfo starts null. A
				// value is all the text after the first '='. Unknown or empty keys are ignored.
				// Bad numbers throw NumberFormatException, which the handler below does not catch.
				String [] toks = str.split("=", 2);
				if(toks[0].compareTo("ip") == 0 && toks.length > 1)
					cInfo.ip = toks[1];
				else if(toks[0].compareTo("port") == 0 && toks.length > 1)
					cInfo.port = Integer.parseInt(toks[1]);
				else if(toks[0].compareTo("registport") == 0 && toks.length > 1)
					cInfo.registPort = Integer.parseInt(toks[1]);
				else if(toks[0].compareTo("username") == 0 && toks.length > 1)
					cInfo.username = toks[1];
				else if(toks[0].compareTo("password") == 0 && toks.length > 1)
					cInfo.password = toks[1];
				else if(toks[0].compareTo("name") == 0 && toks.length > 1)
					cInfo.name = toks[1];
				else if(toks[0].compareTo("type") == 0 && toks.length > 1)
					cInfo.type = Integer.parseInt(toks[1]);
				else if(toks[0].compareTo("ID") == 0 && toks.length > 1)
					cInfo.ID = Integer.parseInt(toks[1]);
				else if(toks[0].compareTo("notif") == 0 && toks.length > 1)
					cInfo.notif = Boolean.parseBoolean(toks[1]);
				else if(toks[0].compareTo("resolution") == 0 && toks.length > 1)
					cInfo.resolution = Boolean.parseBoolean(toks[1]);
				else if(toks[0].compareTo("connectable") == 0 && toks.length > 1)
					cInfo.connectable = Boolean.parseBoolean(toks[1]);
				else if(toks[0].compareTo("pbAuthority") == 0 && toks.length > 1)
					cInfo.pbAuthority = Integer.parseInt(toks[1]);	
			}
		} catch (IOException e) {

			e.printStackTrace();
		}	
		
	}
	
	private void WriteSiteProcess(BufferedWriter out)
	{
		try
		{
		for(int i = 0; i < myConfig.siteList.size(); i++)
		{
			ConfigSiteInfo cInfo = myConfig.siteList.get(i);
			// The output mirrors the keys the reader accepts; a null string field is written as
			// the text null and reads back as that text.
			out.write(SITE_CONF_START+"\n");
			out.write("ip=" + cInfo.ip+"\n");
			out.write("port=" + cInfo.port+"\n");
			out.write("registport=" + cInfo.registPort+"\n");
			out.write("username=" + cInfo.username+"\n");
			out.write("password=" + cInfo.password+"\n");
			out.write("name=" + cInfo.name+"\n");
			out.write("type=" + cInfo.type+"\n");	
			out.write("ID=" + cInfo.ID+"\n");		
			out.write("notif=" + cInfo.notif+"\n");
			out.write("resolution=" + cInfo.resolution+"\n");
			out.write("connectable="+cInfo.connectable+"\n");
			out.write("pbAuthority="+cInfo.pbAuthority+"\n");			
		}
		}catch(IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
	private void ReadSiteConfig() {			
		try (BufferedReader in = new BufferedReader(new InputStreamReader(AppContext.openFileInput(SITE_CONF)))) {
			ReadSiteProcess(in);
		} catch (IOException e) {
			e.printStackTrace();
		}						
	}
	
	private void SaveSiteConfig()
	{
		// MODE_PRIVATE replaces the whole file with the current list.
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(AppContext.openFileOutput(SITE_CONF, Context.MODE_PRIVATE)))) {
			WriteSiteProcess(out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public List<ConfigSiteInfo> GetSiteList()
	{
		// Returns the shared list itself, so caller edits change myConfig and SaveData can persist
		// them.
		return myConfig.siteList;
	}
	
	public void SaveSiteList(List<ConfigSiteInfo> list)
	{
		// Keeps the caller's list object, so later changes to it change myConfig.
		myConfig.siteList = list;
		SaveSiteConfig();
	}
	
	public String GetDeviceToken()
	{
		return myConfig.devToken;
	}
	
	public void SaveData()
	{
		SaveSiteConfig();
	}
}
