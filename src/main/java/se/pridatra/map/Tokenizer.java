/*
 * Splits a string into tokens on a single delimiter character, which is a comma unless one is
 * given. A read position advances past each delimiter and becomes -1 once the last token has been
 * returned. Two static helpers build on it: one replaces the first semicolon-separated entry of a
 * list with a prefix, and the other splits a comma list into a Vector.
 */
package se.pridatra.map;

import java.util.NoSuchElementException;
import java.util.Vector;

public final class Tokenizer 
{
    private String text = null;
    /**
     * Start index of the next token; -1 means the final token has been returned, so hasMore
     * reports false.
     */
    private int pos = 0;
    private char delimiter = ',';
    
    
    public Tokenizer()
    {
    }
    
    public Tokenizer(char delimiter)
    {
    	this.delimiter = delimiter;
    }
    
    public Tokenizer(String text, char delimiter)
    {
    	this(delimiter);
        this.setText(text);
    }

    
    
    private Tokenizer(String text)
    {
        this.setText(text);
    }
    

    public final void setText(String text)
    {
        this.text = text;
        pos = 0;
    }

    public final String nextToken()
    {
        int next = text.indexOf(delimiter, pos);
        String res = null;
        // With no delimiter left, the rest of the text is the final token. So "a," yields "a" then
        // "", and empty text yields one empty token.
        if (next == -1)
        {
            if (pos < 0)
            {
                throw new NoSuchElementException();
            }
            res = text.substring(pos);
            pos = -1;
        }
        else
        {
            res = text.substring(pos, next);
            pos = next + 1;
        }
        return res;
    }

    
    public final boolean hasMore()
    {
        return pos != -1;
    }
    

    public final int nextInt()
    {
        return Integer.parseInt(nextToken());
    }
    
    
    public final int nextIntOrDefault(int defaultValue)
    {
    	int result = defaultValue;
        String tk = nextToken();
        // An empty token, as between two adjacent delimiters, gives the default; non-numeric text
        // still throws NumberFormatException.
        if (tk.length() > 0)
        {
        	result = Integer.parseInt(tk);
        }
        return result;
    }
    
    public final int countTokens()
    {
        int cnt = 0;
        // Rescans from the start and then restores the position, so the count covers every token,
        // not only the remaining ones.
        int pos0 = pos;
        pos = 0;

        while (hasMore())
        {
            cnt++;
            nextToken();
        }
        pos = pos0;

        return cnt;
    }
    
    public static String appendList(String prefix, String list)
    {
    	list = list == null ? "" : list.trim();
    	Tokenizer tk = new Tokenizer(list, ';');
    	// Discards the first entry. Prefix "x" with list "a;b;c" gives "x;b;c", and a null prefix
    	// with list "a" gives null.
    	tk.nextToken();
    	StringBuffer bf = new StringBuffer();
    	if (prefix != null)
    	{
    		bf.append(prefix.trim());
    	}
    	while (tk.hasMore())
    	{
    		bf.append(";").append(tk.nextToken());
    	}
    	return bf.length() == 0 ? null : bf.toString();
    }

    public static Vector splitList(String list)
    {
    	Vector lst = null;
    	
    	if (list != null)
    	{
        	lst = new Vector();
        	// The one-argument constructor keeps the default comma delimiter.
        	Tokenizer tk = new Tokenizer(list);
        	while (tk.hasMore())
        	{
        		lst.addElement(tk.nextToken());
        	}
    	}
    	
    	return lst;
    }
}
