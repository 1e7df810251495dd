package com.briroto.android.json;

/**
 * The lexer's current token: its type (see JsonLexer), and the offset and length of its text in
 * the input (for a string, the text between the quotes).
 */
class JsonLexeme
{
	int type;
	int offset;
	int length;
}
