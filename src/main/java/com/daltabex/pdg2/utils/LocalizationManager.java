/*
 * Loads the string table for one language and serves lookups from it. The constructor reduces a
 * locale to a language key and maps that key to a language name, falling back to English. It then
 * loads languages/<name>.txt, where each line holds a quoted key and a quoted value. getString
 * returns the stored value or, failing that, the key itself, and the key also picks between the
 * two font names. The table only grows, so a later loadLanguage call adds to or overwrites entries
 * from the first.
 */
package com.daltabex.pdg2.utils;

import com.badlogic.gdx.Gdx;
import com.daltabex.pdg2.Logger;

import java.util.HashMap;

public class LocalizationManager
{
	private HashMap<String,String> _languageMappings;
	private String _currentLanguage;
	private String _languageKey;
	private HashMap<String,String>	_localizedStrings;	
	
	public LocalizationManager(String locale)
	{
		_languageMappings = new HashMap<String,String>();
		_currentLanguage = "English";
		_languageKey = "en";
		_localizedStrings = new HashMap<String,String>();
		
		_languageMappings.put("en", "English");
		_languageMappings.put("fi", "Finnish");
		_languageMappings.put("fr", "French");
		_languageMappings.put("sv", "Swedish");
		_languageMappings.put("de", "German");
		_languageMappings.put("zh", "Chinese simplified");
		_languageMappings.put("zh_hans", "Chinese simplified");
		_languageMappings.put("zh_hant", "Chinese traditional");
		
		// "en_US" gives "en". "zh_Hans_CN" and "zh_Hant" have at least 7 characters, so they give
		// "zh_hans" and "zh_hant".
		String language = getLanguageForLocale(locale);
		if(_languageMappings.containsKey(language))
			_currentLanguage = _languageMappings.get(language);
		else
			_currentLanguage = "English";
		Logger.log("Setting language. Locale: "+locale+" LanguageKey: "+language+" Language: "+_currentLanguage);
		// The raw key is kept even when it had no mapping. For example "ja_JP" gives key "ja" and
		// language English, but _languageKey stays "ja".
		_languageKey = language;
		loadLanguage(_currentLanguage);
	}
	
	public boolean overrideFont()
	{
		// True for any key starting with zh, including the short "zh" that a locale such as
		// "zh_CN" gives.
		return _languageKey.startsWith("zh");
	}
	
	public String getFontName()
	{
	    return _languageKey.startsWith("zh")?"simhei":"editundo";
	}
	
	public String getCurrentLanguage()
	{
		return _currentLanguage;
	}
	
	/**
	 * Locales of two characters or fewer are returned unchanged and are not lowercased.
	 */
	public String getLanguageForLocale(String locale)
	{
		String language;
		if(locale.length()>2)
		{
			language = locale.substring(0, 2).toLowerCase();
			//Cht and chs languages
			if(language.equals("zh") && locale.length() >= 7)
				language = locale.substring(0, 7).toLowerCase();
		}
		else language = locale;
	    return language;
	}
	
	public String getString(String key)
	{
		String result = _localizedStrings.get(key);
		if(result==null)
		{
			Logger.logWarning("Key "+key+" not found in localized strings");
			result = key;
		}
		return result;
	}
	
	public String getString(String key,String[] replaceStrings)
	{
		// A missing key falls back to the key text, so placeholders in that text are still
		// replaced.
		String modifiedString = getString(key);
		for(int i=0; i<replaceStrings.length ; ++i)
		{
			// Placeholders are {0}, {1} and so on, replaced in index order. Values are inserted
			// literally, so "$" and "\" stay as they are.
			modifiedString = modifiedString.replace("{"+i+"}", replaceStrings[i]);
		}
		return modifiedString;
	}
	
	public void loadLanguage(String language)
	{
	    // The language name becomes the file name, so "Chinese simplified" loads
	    // languages/chinese_simplified.txt from the internal assets.
	    String file_path = "languages/"+language.replace(' ', '_').toLowerCase()+".txt";
	    String[] fileRows = Gdx.files.internal(file_path).readString().split("\\n");		
		for(String row : fileRows)
		{
		    // readDataLine returns true on error, so loading stops at the first bad line and keeps
		    // the entries read before it.
		    if(readDataLine(row))
		    {
		        Logger.logError("Data reading error");
		        break;
		    }
		}
	}
	
	/**
	 * Parses one line as two double-quoted strings, key then value, and ignores text outside the
	 * quotes. Inside a string a backslash escapes the next character: \n becomes a newline and any
	 * other character, such as a quote, is kept as it is. For "a" "b\"c" the key is a and the
	 * value is b"c. Returns true on error. A third string or a missing second one is an error, and
	 * a repeated key overwrites the earlier value.
	 */
	private boolean readDataLine(String line)
	{
	    boolean error = true;
	    // Skip empty lines (also blank ones with spaces or a carriage return) and comments
	    if(line.trim().length()==0 || line.startsWith("//")) error = false;
	    else
	    {
			boolean	inString = false;
			boolean	prevIsSlash = false;
			String[] buffers = new String[2];
			String stringBuffer;
			int sCount = 0;
			int i = 0;
			
			stringBuffer = null;
			
		    for(i=0 ; i<line.length() ; i++)
	    	{
	    		char data = line.charAt(i);
	    		
	    		if(!inString)
	    		{
	    			if(data=='\"')
	    			{
    					// sCount reaches 2 once both strings are closed, so a third opening quote
    					// fails here.
    					if(sCount>1)
    					{
    						Logger.logError("Too many strings on one line in localization file");
    						return error;
    					}
    					
    			        stringBuffer = new StringBuilder().toString();
    			        inString = true;
	    			}
	    		}
	    		else
	    		{
	         		if(data=='\\'&&!prevIsSlash)
	        		{
	    				prevIsSlash = true;
	        		}
	        		else 
	        		{
	    				if(data=='\"'&&!prevIsSlash)
	    				{	
	    					inString = false;
	    					buffers[sCount]  = stringBuffer;
	    					sCount += 1;
	    				}
	    				else
	    				{
	    					if(prevIsSlash&&data=='n') stringBuffer +="\n";
	    					else stringBuffer += data;
	    				}
	        			prevIsSlash = false;
	        		}
	    		}
	    		
	    	}
		    
			if(buffers[0]==null || buffers[1]==null)
			{
				Logger.logError("Not enough strings on one line in localization file");
			}
			else
			{
			    _localizedStrings.put(buffers[0],buffers[1]);
			    error = false;
			}
	    }
		
		return error;
	}
	
}
