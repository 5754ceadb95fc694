/*
 * A single-pass, character-by-character state machine that turns an XML-like string into callbacks
 * on the listener: element starts with their attributes, text runs, element ends and errors. parse
 * walks the char array once and switches ParserState whenever it meets a tag delimiter. It keeps a
 * stack of open element names, so each end tag must match the innermost open element. setListener
 * must be called before parse, since every event and error goes straight to the listener. The
 * first error is reported and makes parse return false, and abortParsing lets a listener stop the
 * loop from inside a callback.
 */
package com.daltabex.pdg2.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleXMLParser
{
	public void setListener(IXMLParserListener value)
	{
		_listener=value;
	}
	
	private enum ParserState
	{
		NONE,
		OUTSIDE_TAGS,
		READING_TEXT,
		READING_START_TAG_NAME,
		INSIDE_START_TAG,
		READING_ATTRIBUTE_NAME,
		WAITING_FOR_ATTRIBUTE_VALUE,
		READING_ATTRIBUTE_VALUE,
		INSIDE_END_TAG,
		COMMENT,
		PROLOG_OR_DOCTYPE_DECLARATION,
		ABORTED
	}
	

	
	/**
	 * The whole input as characters; every index in parse and in the helpers points into this
	 * array.
	 */
	private char[] _data;
	private ParserState _state;
	private IXMLParserListener _listener;
	/**
	 * Names of the currently open elements, innermost last; parse succeeds only if this is empty
	 * at the end.
	 */
	private ArrayList<String> _elementStack;
	private boolean _aborted;
	
	public SimpleXMLParser(String data)
	{
		_data=data.toCharArray();
		_state=ParserState.OUTSIDE_TAGS;
		_elementStack=new ArrayList<String>();
	}
	
	private void log(String text)
	{
	}
	
	/**
	 * Copies the characters from start to end, both inclusive, so (3, 5) gives three characters
	 * and (4, 3) gives an empty string, which is the element name that "<>" produces.
	 */
	private String stringFromRange(int start, int end)
	{
		int len=end-start+1;
		char[] charRange=new char[len];
		
		for(int i=start;i<=end;i++)
		{
			charRange[i-start]=_data[i];
		}
		
		return new String(charRange);
	}
	
	private void sendText(int start, int end)
	{
		String text=stringFromRange(start,end);
		_listener.charactersFound(this, text);
	}
	
	/**
	 * Scans backwards from the character before startIndex, skipping spaces and newlines, and
	 * returns Integer.MAX_VALUE as a not-found marker that parse checks; it trims trailing
	 * whitespace off an attribute name, so in 'id ="x"' the name ends at 'd'.
	 */
	private int findPreviousNonSpaceCharacter(int startIndex)
	{
		int index=startIndex-1;
		while(index > 0)
		{
			if((_data[index] != ' ') && (_data[index] != '\n'))
			{
				return index;
			}
			
			index--;
		}
		
		return Integer.MAX_VALUE;
	}
	
	/**
	 * Pushes the name and fires elementStarted, passing the attribute argument on as given, which
	 * is null for a tag with no attributes.
	 */
	private boolean addElementToStack(int start,int end,HashMap<String,String> attributes)
	{
		String elementName=stringFromRange(start, end);
		log("Add element to stack: " + elementName );
		_elementStack.add(elementName);
		
		_listener.elementStarted(this, elementName, attributes);
		return true;
		
	}
	
	/**
	 * Returns false without firing any event when elementName is null.
	 */
	private boolean addElementToStack(String elementName,HashMap<String,String> attributes)
	{
		if(elementName==null)
		{
			return false;
		}
		else
		{
			log("Add element to stack: " + elementName );
			_elementStack.add(elementName);
			_listener.elementStarted(this, elementName, attributes);
			return true;
		}
	}
	
	/**
	 * Pops and fires elementEnded only when name equals the innermost open element; a mismatch or
	 * an empty stack returns false and leaves the stack unchanged.
	 */
	private boolean removeElementFromStack(String name)
	{
		log("Remove element from stack: " + name );
		if(_elementStack.size()==0 || name.equals(_elementStack.get(_elementStack.size()-1)) == false)
		{
			return false;
		}
		else
		{
			_elementStack.remove(_elementStack.size()-1);
			_listener.elementEnded(this, name);
			return true;
		}
	}
	
	public boolean parse()
	{
		if(_data == null || _data.length <= 0)
		{
			_listener.errorOccured(this, "No data");
			return false;
		}
		
		int textStart=0;
		int row=0,column=0;
		int len = _data.length;
		// One map is reused for every tag and cleared when a new tag name ends, so a listener that
		// keeps the attributes must copy them.
		HashMap<String,String> attributeMap=new HashMap<String, String>();
		String elementName=null;
		String attributeName=null;
		
		int i=0;
		// Checking the aborted flag here lets a listener call abortParsing from a callback and
		// stop the loop at the next character. A flag is used because the state changes after
		// callbacks.
		while(i<len && !_aborted)
		{
			if(_data[i] == '\n')
			{
				row++;
				column=-1;
			}
			
			
			
			if(_state == ParserState.OUTSIDE_TAGS || _state == ParserState.READING_TEXT)
			{
				// Text is flushed at each newline, with the newline included, so "ab\n  cd<"
				// yields "ab\n" and then "cd"; the leading spaces of the next line are skipped in
				// OUTSIDE_TAGS.
				if(_state == ParserState.READING_TEXT && _data[i] == '\n')
				{
					sendText(textStart,i);
					_state=ParserState.OUTSIDE_TAGS;
				}
				if(_data[i] == '<')
				{
					if( _state == ParserState.READING_TEXT )
					{
						// The text ends on the character just before the '<'.
						sendText(textStart,i-1);
					}
					// Everything from '<?' or '<!' up to the next '>' is skipped, except a comment
					// ('<!--'), which ends only at '-->'.
					if( i<len-1 && (_data[i+1] == '?' || _data[i+1] == '!' && !(i<len-3 && _data[i+2] == '-' && _data[i+3] == '-')) )
					{
						_state=ParserState.PROLOG_OR_DOCTYPE_DECLARATION;
						// Together with the loop's own increment, this steps past both the '<' and
						// the '?' or '!'.
						i++;
						column++;
					}
					else if( i<len-1 && _data[i+1] == '/' )
					{
						_state=ParserState.INSIDE_END_TAG;
						i++;
						column++;
						textStart=i+1; // Save element name start index
					}
					else if( i<len-3 && _data[i+1] == '!' && _data[i+2] == '-' && _data[i+3] == '-' )
					{
						_state=ParserState.COMMENT;
						// With the loop's increment this skips all four characters of "<!--"; a
						// '<' at index 10 makes index 14 the first character read in COMMENT.
						i+=3;
						column+=3;
					}
					else
					{
						_state=ParserState.READING_START_TAG_NAME;
						// The name starts right after the '<'.
						textStart=i+1;
					}
				}
				else if( _state == ParserState.OUTSIDE_TAGS && _data[i] != ' ' && _data[i] != '\n' )
				{
					textStart=i; // Text information
					_state=ParserState.READING_TEXT;
				}
			}
			else if( _state == ParserState.READING_START_TAG_NAME )
			{
				if( _data[i] == '>' )
				{
					// A tag with no attributes, such as "<a>", gets a null attribute map rather
					// than an empty one.
					addElementToStack(textStart,i-1,null);
					_state=ParserState.OUTSIDE_TAGS;
				}
				else if( _data[i] == '/' )
				{
					// Self-closing element
					if( i<len-1 && _data[i+1]=='>' )
					{
						// For "<br/>" the name runs up to the character before '/', and i++ steps
						// onto '>' so that the loop increment leaves it behind.
						elementName=stringFromRange(textStart,i-1);
						i++;column++;
						_state=ParserState.OUTSIDE_TAGS;
						
						// A self-closing element is pushed and popped at once, so the listener
						// sees both start and end. It has no attributes, so the shared map is
						// emptied first.
						attributeMap.clear();
						addElementToStack(elementName, attributeMap);
						
						if( !removeElementFromStack(elementName) ){
							_listener.errorOccured(this,
										 "Element name mismatch at line "+row+", column "+column);
							return false;
						}
					}
					else
					{
						_listener.errorOccured(this,
									 "Invalid character at line "+row+", column "+column);
						return false;
					}
				}
				else if( _data[i] == ' ' || _data[i] == '\n' )
				{
					// Whitespace directly after '<', as in "< a>", is rejected.
					if( i == textStart )
					{
						_listener.errorOccured(this,
												 "Element starts with empty character at line "+row+", column "
												 +column);
						return false;
					}
					elementName=stringFromRange(textStart,i-1);
					_state=ParserState.INSIDE_START_TAG;
					attributeMap.clear();
				}
			}
			else if( _state == ParserState.INSIDE_START_TAG )
			{
				// Whitespace between attributes is skipped; any other character decides what
				// follows.
				if( _data[i] != ' ' && _data[i] != '\n' )
				{
					if( _data[i] == '/' )
					{
						if(i<len-1 && _data[i+1] == '>')
						{
							i++;column++;
							_state=ParserState.OUTSIDE_TAGS;
							// This is the same push-then-pop as a bare self-closing tag, but it
							// carries the attributes read so far.
							addElementToStack(elementName, attributeMap);
							
							
							if( !removeElementFromStack(elementName) ){
								_listener.errorOccured(this,
												 "Element name mismatch at line "+row+", column "
												 +column);
								return false;
							}
						}
						else
						{
							_listener.errorOccured(this,
												 "Extra '/' character inside element tag at line "+row+", column "
												 +column);
							return false;
						}
					}
					else if( _data[i] == '>' )
					{
						_state=ParserState.OUTSIDE_TAGS;
						addElementToStack(elementName, attributeMap);
					}
					else
					{
						// Any other character starts an attribute name, which runs up to the '='.
						textStart=i;
						_state=ParserState.READING_ATTRIBUTE_NAME;
					}
				}
			}
			else if( _state == ParserState.READING_ATTRIBUTE_NAME )
			{
				if( _data[i] == '>' || _data[i] == '/' || _data[i] == '<' )
				{
					_listener.errorOccured(this,
									 "Attribute name error at line "+row+", column "+column);
					return false;
				}
				else if( _data[i] == '=' )
				{
					int attributeNameEndIndex=findPreviousNonSpaceCharacter(i);
					if( attributeNameEndIndex == Integer.MAX_VALUE )
					{
						_listener.errorOccured(this,
									 "Attribute name error at line "+row+", column "+column);
						return false;
					}
					
					attributeName=stringFromRange(textStart,attributeNameEndIndex);
					// A repeated attribute name within one tag is an error.
					if(attributeMap.containsKey(attributeName))
					{
						_listener.errorOccured(this,
										 "Non-unique attribute name "+attributeName+" at line "+row+", column "+column);
						return false;
					}
					_state=ParserState.WAITING_FOR_ATTRIBUTE_VALUE;
				}
			}
			else if( _state == ParserState.WAITING_FOR_ATTRIBUTE_VALUE )
			{
				if( _data[i] != ' ' && _data[i] != '\n' )
				{
					// Only a double quote opens a value; a single quote or a bare value is
					// reported as an error.
					if( _data[i] == '"' )
					{
						textStart=i+1;
						_state=ParserState.READING_ATTRIBUTE_VALUE;
					}
					else
					{
						_listener.errorOccured(this,
									 "Attribute value error at line "+row+", column "+column);
						return false;
					}
				}
			}
			else if( _state == ParserState.READING_ATTRIBUTE_VALUE )
			{
				// The value is taken raw up to the next double quote, so it may hold '>', '<' or
				// newlines, and entities are not decoded.
				if( _data[i] == '"' )
				{
					String attributeValue=stringFromRange(textStart,i-1);
					if( attributeName != null )
					{
						log("Found attribute "+attributeName+" with value "+attributeValue);
						attributeMap.put(attributeName, attributeValue);
					}
					_state=ParserState.INSIDE_START_TAG;
				}
			}
			else if( _state == ParserState.INSIDE_END_TAG )
			{
				if( _data[i] == '>' )
				{
					// The end-tag name is everything between "</" and '>', so "</a >" is compared
					// as "a " and does not match "a".
					if( !removeElementFromStack(stringFromRange(textStart,i-1))){
						_listener.errorOccured(this,
							"Element name mismatch at line "+row+", column "+column);
						return false;
					}
					_state=ParserState.OUTSIDE_TAGS;
				}
			}
			else if( _state == ParserState.COMMENT )
			{
				// Inside a comment, "--" must be followed by '>'; any other "--" is an error.
				if( i<len-1 && _data[i] == '-' && _data[i+1] == '-' )
				{
					if( i<len-2 && _data[i+2] == '>' )
					{
						_state=ParserState.OUTSIDE_TAGS;
						i+=2;
						column+=2;
					}
					else
					{
						_listener.errorOccured(this,
									 "Syntax error inside comment at line "+row+", column "+column);
						return false;
					}
				}
			}
			else if( _state == ParserState.PROLOG_OR_DOCTYPE_DECLARATION )
			{
				// The first '>' ends a prolog or declaration, and nothing inside it is reported.
				if( _data[i] == '>' )
				{
					_state=ParserState.OUTSIDE_TAGS;
				}
			}
			
			i++;
			column++;
		}
		
		// This is also reached after an abort, so an aborted parse that still has open elements
		// reports this error as well.
		if( _elementStack.size()>0 )
		{
			_listener.errorOccured(this, "All elements were not closed");
			return false;
		}
		
		// Returns false after an abort even when all elements were closed; the abort itself was
		// already reported by abortParsing.
		return !_aborted;
	}
	
	/**
	 * Sets the flag that stops the parse loop before its next character and reports the abort
	 * through errorOccured at once, so a listener calling this from a callback receives that error
	 * before its own callback returns.
	 */
	public void abortParsing()
	{
		 _state=ParserState.ABORTED;
		 _aborted=true;
		 
		 _listener.errorOccured(this, "User aborted parsing" );
	}

}
