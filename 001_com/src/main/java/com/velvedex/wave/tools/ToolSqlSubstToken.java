/*
 * Holds a substitution token of a tool SQL string: its type code, its identifier, and the
 * identifier prefixed with the type's TOKEN_STRINGS entry.
 */
package com.velvedex.wave.tools;

class ToolSqlSubstToken extends ToolSqlToken
{
	protected String _identifier = null;

	protected String _fullIdentifier = null;

	ToolSqlSubstToken(int tokenType, String identifier)
	{
		_tokenType = tokenType;
		_identifier = identifier;
		_fullIdentifier = getFullIdentifier();
	} //ToolSqlSubstToken

	/**
	 * Unlike the other constructor, this leaves _fullIdentifier null; the swapped argument order
	 * alone selects it.
	 */
	ToolSqlSubstToken(String identifier, int tokenType)
	{
		_tokenType = tokenType;
		_identifier = identifier;
	} //ToolSqlSubstToken

	protected String getFullIdentifier()
	{
		StringBuffer buffer = new StringBuffer();

		// _tokenType must be a valid index into TOKEN_STRINGS.
		buffer.append(TOKEN_STRINGS[_tokenType]);
		buffer.append(_identifier);

		return buffer.toString();
	} //getFullIdentifier

	String getIdentifier()
	{
		return _identifier;
	} //getIdentifier	

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		buffer
			.append("(ToolSqlSubstToken , ")
			.append(_TYPES[_tokenType])
			.append(": ");
		buffer.append(_identifier).append(")");

		return buffer.toString();
	} //toString
}
