/*
 * Builds disc types, plastic types and disc instances from an XML file by handling callbacks from
 * SimpleXMLParser. elementStarted opens at most one object of each kind and sets _readString for
 * value tags. charactersFound collects text into _stringBuilder, and elementEnded parses that text
 * into whichever objects are open and then closes them. readDiscData must run before the getters,
 * which return null until then. Disc instances can refer only to types and plastics defined
 * earlier in the document, because they are looked up by name when their tag closes.
 */
package com.daltabex.pdg2.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.typeobjects.DiscInstance;
import com.daltabex.pdg2.typeobjects.DiscType;
import com.daltabex.pdg2.typeobjects.PlasticType;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscDataReader implements IXMLParserListener
{
	private SimpleXMLParser _parser;
	private ArrayList<DiscType> _discTypes;
	private ArrayList<PlasticType> _plastics;
	private ArrayList<DiscInstance> _discInstances;
	
	private HashMap<String, DiscType> _typeDictionary;
	private HashMap<String, PlasticType> _plasticDictionary;
	
	private DiscType _currentDiscType;
	private PlasticType _currentPlastic;
	private DiscInstance _currentDiscInstance;
	
	/**
	 * Only these tags have their text collected; text inside any other tag is dropped.
	 */
	private String[] _tagsToRead;
	private boolean _readString;
	
	private StringBuilder _stringBuilder;
	
	public void readDiscData(String fileName)
	{
		String xml = Gdx.files.internal(fileName).readString();
		_parser = new SimpleXMLParser(xml);
		_parser.setListener(this);
		
		_discTypes = new ArrayList<DiscType>();
		_plastics = new ArrayList<PlasticType>();
		_discInstances = new ArrayList<DiscInstance>();
		
		_typeDictionary = new HashMap<String, DiscType>();
		_plasticDictionary = new HashMap<String, PlasticType>();
		
		// Tags that can be read from document as strings
		_tagsToRead = new String[] {
				"wind",
				"direct",
				"drag",
				"lift",
				"volume",
				"density",
				"bounciness",
				"friction",
				"durability",
				"color",
				"type",
				"plastic",
				"image"};
		
		_stringBuilder = new StringBuilder();
		
		_parser.parse();
	}
	
	public ArrayList<DiscType> getDiscTypes()
	{
		return _discTypes;
	}
	
	public ArrayList<PlasticType> getPlasticTypes()
	{
		return _plastics;
	}
	
	public ArrayList<DiscInstance> getDiscInstances()
	{
		return _discInstances;
	}
	
	public HashMap<String, DiscType> getDiscTypeDictionary()
	{
		return _typeDictionary;
	}
	
	public HashMap<String, PlasticType> getPlasticTypeDictionary()
	{
		return _plasticDictionary;
	}
	
	/**
	 * Expects at least six hex digits in RRGGBB form with no prefix. For example, "FF8000" gives r
	 * = 1, g ≈ 0.502, b = 0, and alpha is always 1.
	 */
	private Color parseColor(String color)
	{
		float r = Integer.parseInt(color.substring(0, 2), 16) / 255f;
		float g = Integer.parseInt(color.substring(2, 4), 16) / 255f;
		float b = Integer.parseInt(color.substring(4, 6), 16) / 255f;
		return new Color(r,g,b, 1);
	}
	
	@Override
	public void elementStarted(SimpleXMLParser sender, String tag, HashMap<String, String> attributes)
	{
		// Disc type
		if (_currentDiscType == null && tag.equals("disctype"))
		{
			String name = attributes.get("name");
			
			if (name != null)
			{
				_currentDiscType = new DiscType(name);
				_discTypes.add(_currentDiscType);
				_typeDictionary.put(name, _currentDiscType);
			}
		}
		// Plastic type
		else if (_currentPlastic == null && tag.equals("plastictype"))
		{
			String name = attributes.get("name");
			
			if (name != null)
			{
				_currentPlastic = new PlasticType();
				_currentPlastic.name = name;
				_plastics.add(_currentPlastic);
				_plasticDictionary.put(name, _currentPlastic);
			}
		}
		// Disc instance
		else if (_currentDiscInstance == null && tag.equals("disc"))
		{
			String name = attributes.get("name");
			// This runs before the check below: a missing id attribute makes parseInt(null) throw
			// NumberFormatException. An id that is zero or less creates no instance.
			int index = Integer.parseInt(attributes.get("id"));
			
			if (name != null && index > 0)
			{
				_currentDiscInstance = new DiscInstance(null);
				_currentDiscInstance.name = name;
                _currentDiscInstance.id = index;
				_discInstances.add(_currentDiscInstance);
			}		
		}
		else
		{
			// If has a valid tag, start reading string
			for (String validTag : _tagsToRead)
			{
				if (tag.equals(validTag))
				{
					// This is also set when no object is open, so the text is collected and then
					// discarded when the tag closes.
					_readString = true;
					break;
				}
			}
		}
	}
	
	@Override
	public void charactersFound(SimpleXMLParser sender, String characters)
	{
		if (_readString)
			_stringBuilder.append(characters);
	}
	
	@Override
	public void elementEnded(SimpleXMLParser sender, String tag)
	{		
		if (_readString)
		{
			String characters = _stringBuilder.toString();
			
			// If current disc type
			if (_currentDiscType != null)
			{
				// Range text is split first on "-" into points and then on ";" into the two values
				// of each point. For example, "0;1-0.5;2" gives {{0,1},{0.5,2}}. Because "-" is
				// the point separator, a negative number cannot be written here. Text without "-"
				// is used only for volume.
				String[] values = characters.split("-");
				if (values.length == 1)
				{
					if (tag.equals("volume"))
					{
						_currentDiscType.volume = Float.parseFloat(characters);
					}
				}
				
				else if (values.length > 1)
				{
					float[][] actualValues = new float[values.length][2];
					
					for (int i=0;i<values.length; i++)
					{
						String[] secondValues = values[i].split(";");
						// A badly formed point is logged and left as 0,0 in the array.
						if (secondValues.length != 2)
							Logger.logError("#Error: range values are not separated by ; sign in disc xml");
						else
						{
							actualValues[i][0] = Float.parseFloat(secondValues[0]);
							actualValues[i][1] = Float.parseFloat(secondValues[1]);
						}
					}
					
					if (tag.equals("wind"))
						_currentDiscType.windMultiplierCurve = actualValues;
					else if (tag.equals("direct"))
						_currentDiscType.directCurve = actualValues;
					else if (tag.equals("drag"))
						_currentDiscType.dragCoefficientCurve = actualValues;
					else if (tag.equals("lift"))
						_currentDiscType.liftCurve = actualValues;
				}
			}
			
			// If current plastic
			if (_currentPlastic != null)
			{
				if (tag.equals("density"))
					_currentPlastic.density = Float.parseFloat(characters);
				else if (tag.equals("bounciness"))
	    			_currentPlastic.bounciness = Float.parseFloat(characters);
	    		else if (tag.equals("friction"))
	    			_currentPlastic.friction = Float.parseFloat(characters);
	    		else if (tag.equals("durability"))
	    			_currentPlastic.durability = Float.parseFloat(characters);
	    		else if (tag.equals("color"))
	    			_currentPlastic.color = parseColor(characters);
			}
			
			if (_currentDiscInstance != null)
			{
				if (tag.equals("type"))
				{
					DiscType type = _typeDictionary.get(characters);
					if (type == null)
						Logger.logError("#Error: No disc type " + characters + " found");
					else
						_currentDiscInstance.type = type;
				}
				else if (tag.equals("plastic"))
				{
					PlasticType type = _plasticDictionary.get(characters);
					if (type == null)
						Logger.logError("#Error: No plastic type " + characters + " found");
					else
						_currentDiscInstance.plastic = type;
				}
				else if (tag.equals("image"))
				{
					_currentDiscInstance.stampImage = characters;
				}
				else if (tag.equals("color"))
				{
					_currentDiscInstance.color = parseColor(characters);
				}
			}
			
			// Clear string reader
			_stringBuilder.setLength(0);
			// Reset for every value tag so that the next value does not include this text.
			_readString = false;
		}
		
		// Clearing the current object on its closing tag lets the next sibling element of the same
		// kind start a new object.
		if (_currentDiscType != null && tag.equals("disctype"))
			_currentDiscType = null;
		if (_currentPlastic != null && tag.equals("plastictype"))
			_currentPlastic = null;
		if (_currentDiscInstance != null && tag.equals("disc"))
			_currentDiscInstance = null;
	}
		
	@Override
	public void errorOccured(SimpleXMLParser sender, String errorMessage)
	{
		Logger.logError("Error reading audio events: " + errorMessage);
	}
}
