/*
 * Callbacks that SimpleXMLParser sends while parsing: an element opening with its attributes,
 * text, an element closing, and errors. Each call passes the parser itself as sender.
 */
package com.daltabex.pdg2.utils;

import java.util.HashMap;

public interface IXMLParserListener 
{
	void elementStarted(SimpleXMLParser sender, String tag, HashMap<String, String> attributes);
	void charactersFound(SimpleXMLParser sender, String characters);
	void elementEnded(SimpleXMLParser sender, String tag);
	void errorOccured(SimpleXMLParser sender, String errorMessage);
}
