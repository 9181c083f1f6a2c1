/*
 * Holds a literal text token of a tool SQL string; both constructors set token type 0, and text is
 * stored through the inherited setText.
 */
package com.velvedex.wave.tools;

class ToolSqlTextToken extends ToolSqlToken
{
	ToolSqlTextToken()
	{
		//0 is the text token type
		_tokenType = 0;
	} //ToolSqlTextToken

	ToolSqlTextToken(String text)
	{
		_tokenType = 0;
		setText(text);
	} //ToolSqlTextToken

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("(ToolSqlTextToken , ").append("text: ").append(_text).append(")");

		return buffer.toString();
	} //toString
}
