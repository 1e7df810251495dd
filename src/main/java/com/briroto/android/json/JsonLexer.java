package com.briroto.android.json;

/**
 * Splits JSON text into tokens. Token types: 0 invalid, 1 end of input, 2 '{', 3 '}', 4 '[',
 * 5 ']', 6 string, 7 integer, 8 real number, 9 true, 10 false, 11 null, 12 ',', 13 ':'. White
 * space between tokens is skipped, so type 14 (white space or comment) is never reported.
 */
class JsonLexer
{
	public JsonLexer()
	{
		lexeme = new JsonLexeme();
	}

	/**
	 * @return The live lexeme, updated in place by each nextToken.
	 */
	public JsonLexeme getLexeme()
	{
		return lexeme;
	}

	/**
	 * @param input Text to split.
	 * @param offset Offset of the first character.
	 * @param length Number of characters.
	 */
	public void setInput(char[] input, int offset, int length)
	{
		this.input = input;
		this.pos = offset;
		this.end = offset + length;
		lexeme.type = 0;
	}

	/**
	 * Skips white space.
	 */
	public void advance()
	{
		while ((pos < end) && ((input[pos] == ' ') || (input[pos] == '\t') || (input[pos] == '\n') || (input[pos] == '\r')))
		{
			++pos;
		}
	}

	/**
	 * @return The next character without consuming it, or 0 at the end of input.
	 */
	public char peekChar()
	{
		return (pos < end) ? input[pos] : 0;
	}

	/**
	 * Reads the next token into the lexeme.
	 * @return False at the end of input (type 1), true otherwise.
	 */
	public boolean nextToken()
	{
		advance();
		lexeme.offset = pos;
		lexeme.length = 1;
		if (pos >= end)
		{
			lexeme.type = 1;
			lexeme.length = 0;
			return false;
		}

		char c = input[pos++];
		switch (c)
		{
			case '{': lexeme.type = 2; break;
			case '}': lexeme.type = 3; break;
			case '[': lexeme.type = 4; break;
			case ']': lexeme.type = 5; break;
			case ',': lexeme.type = 12; break;
			case ':': lexeme.type = 13; break;
			case '"': readString(); break;
			case 't': readWord("true", 9); break;
			case 'f': readWord("false", 10); break;
			case 'n': readWord("null", 11); break;
			default:
				if ((c == '-') || ((c >= '0') && (c <= '9')))
				{
					readNumber();
				}
				else
				{
					lexeme.type = 0;
				}
				break;
		}
		return true;
	}

	/**
	 * Reads a string whose opening quote is consumed; the lexeme spans the text between the quotes.
	 */
	private void readString()
	{
		lexeme.offset = pos;
		while ((pos < end) && (input[pos] != '"'))
		{
			// An escaped character never ends the string.
			pos += (input[pos] == '\\') ? 2 : 1;
		}
		if (pos < end)
		{
			lexeme.type = 6;
			lexeme.length = pos - lexeme.offset;
			++pos;
		}
		else
		{
			// Unterminated.
			lexeme.type = 0;
			pos = end;
		}
	}

	private void readWord(String word, int type)
	{
		int start = pos - 1;
		int len = word.length();
		if ((start + len <= end) && new String(input, start, len).equals(word))
		{
			lexeme.type = type;
			lexeme.length = len;
			pos = start + len;
		}
		else
		{
			lexeme.type = 0;
		}
	}

	/**
	 * Reads -?digits(.digits)?([eE][+-]?digits)? whose first character is consumed.
	 */
	private void readNumber()
	{
		int start = pos - 1;
		boolean valid = (input[start] != '-') ? true : (skipDigits() > 0);
		boolean real = false;
		skipDigits();
		if ((pos < end) && (input[pos] == '.'))
		{
			++pos;
			real = true;
			valid &= (skipDigits() > 0);
		}
		if ((pos < end) && ((input[pos] == 'e') || (input[pos] == 'E')))
		{
			++pos;
			real = true;
			if ((pos < end) && ((input[pos] == '+') || (input[pos] == '-')))
			{
				++pos;
			}
			valid &= (skipDigits() > 0);
		}
		lexeme.type = !valid ? 0 : (real ? 8 : 7);
		lexeme.offset = start;
		lexeme.length = pos - start;
	}

	private int skipDigits()
	{
		int start = pos;
		while ((pos < end) && (input[pos] >= '0') && (input[pos] <= '9'))
		{
			++pos;
		}
		return pos - start;
	}

	private JsonLexeme lexeme;
	private char[] input;
	private int pos;
	private int end;
}
