/*
 * Splits a string into tokens at the characters of two delimiter sets. Ordinary delimiters are
 * skipped, while each extra delimiter becomes a one-character token of its own. advance moves
 * position past the next token or delimiter and reports whether a token was completed. nextToken
 * calls it until one is, then cuts the text between the old and new position. hasMoreElements runs
 * the same loop and then restores position and delimPending. Through the public constructor
 * returnDelims is false, so delimiters are never reported as empty tokens.
 */
package Core;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class TextTokenizer implements Enumeration {

    private String  text;           //原始字符串
    private int     length;         //字符串长度
    private String  delimiters;     //默认分隔符集合
    private String  extraDelimiters;
    private int     position;       //当前指针
    private boolean delimPending;   //是否有待返回的分隔符
    private char    maxDelimiter;   //最大分隔符
    private boolean returnDelims;   //是否返回分隔符
    private int     limit;          //起始指针
    private int     peekCount;      //peek次数

    public TextTokenizer(String str, String delim, String xdelim) {
        this(str, delim, xdelim, false);
    }

    private TextTokenizer(String str, String delim, String xdelim, boolean rd) {
    	setDelimiters(delim, xdelim);
        if (str == null) {
            throw new NullPointerException();
        }
        this.text = str;
        length = str.length();
        delimPending = false;
        // A position of -1 means no text is left, so an empty string starts exhausted and its
        // first nextToken throws NoSuchElementException.
        position = (length > 0) ? 0 : -1;
        limit = 0;
        peekCount = -1;  
        returnDelims = rd;
    }

    private void setDelimiters(String delim, String xdelim) {
    	int i;
    	delimiters = delim;
    	extraDelimiters = xdelim;
    	limit = position != -1 ? position : length;
    	// maxDelimiter is the highest char in either set. Scans compare against it first and skip
    	// the indexOf lookups for any larger char. With both sets null or empty it stays 0.
    	maxDelimiter = 0;
    	for (i = 0; delim != null && i < delim.length(); i++) {
    		if (maxDelimiter < delim.charAt(i))
    			maxDelimiter = delim.charAt(i);
    	}
    	for (i = 0; xdelim != null && i < xdelim.length(); i++) {
    		if (maxDelimiter < xdelim.charAt(i))
    			maxDelimiter = xdelim.charAt(i);
    	}
    	peekCount = -1;
    }
    //前进到下一个标记（找到标记返回true，否则返回false）
    private boolean advance() {
        // This branch runs only with returnDelims set. It reports a delimiter at the token start
        // as pending without moving position.
        if (returnDelims && !delimPending && (limit == position
        	|| (position == -1 && length == limit))) {
            if (length == limit) {
                delimPending = true;
                return true;
            }
            char ch;
            if ((ch = text.charAt(position)) <= maxDelimiter) {
           		// 当前元素是否是分隔符
               	if ((delimiters != null && delimiters.indexOf(ch) != -1)
               		|| (extraDelimiters != null
               				&& extraDelimiters.indexOf(ch) != -1)) {
               		delimPending = true;
               		return true;
               	}
            } else {
               	if ((extraDelimiters != null
               			&& extraDelimiters.indexOf(ch) != -1)) {
               		delimPending = true;
               		return true;
               	}
            }
        }
        // nextpos stays -1 when no delimiter follows, which makes the rest of the string one token
        // and leaves the tokenizer exhausted.
        int nextpos = -1;
        if (position != -1) {
        	char ch = text.charAt(position);
        	if (returnDelims && !delimPending && position > limit) {
        		char xch = text.charAt(position - 1);
        		if (ch <= maxDelimiter && xch <= maxDelimiter
        			&& ((delimiters != null && delimiters.indexOf(ch) != -1)
        				|| (extraDelimiters != null
        						&& extraDelimiters.indexOf(ch) != -1))
        			&& ((delimiters != null && delimiters.indexOf(xch) != -1)
        				|| (extraDelimiters != null
        						&& extraDelimiters.indexOf(xch) != -1))) {
        			delimPending = true;
        			return true;
        		}
        	}
            if (position < length - 1) {
                // Searches from the char after position for the next delimiter of either set, so a
                // token always includes at least the char at position.
                for (int i = position + 1; ; i++) {
                    char xch = text.charAt(i);
                    if (xch <= maxDelimiter && ((delimiters != null
                    		&& delimiters.indexOf(xch) != -1)
                    		|| (extraDelimiters != null
                    			&& extraDelimiters.indexOf(xch) != -1))) {
                    	nextpos = i;
                    	break;
                    }
                    if (i == length - 1)
                        break;
                }
            }
            // For a delimiter at position, an extra delimiter is consumed as its own token and
            // returns true. An ordinary one is skipped and returns false, so nextToken keeps
            // scanning. For example, with extra set "," the text "ab,cd" yields "ab", ",", "cd".
            if (ch <= maxDelimiter && ((delimiters != null 
            		&& delimiters.indexOf(ch) != -1)
            		|| (extraDelimiters != null
            			&& extraDelimiters.indexOf(ch) != -1))) {
            	if (extraDelimiters != null && extraDelimiters.indexOf(ch) != -1) {
            		delimPending = false;
            		position = (position < length - 1) ? position + 1 : -1;
            		return true;
            	} else {
            		delimPending = false;
            		position = (position < length - 1) ? position + 1 : -1;
            		return false;
            	}
            }
            position = nextpos;
            delimPending = false;
            return true;
        } else if (returnDelims && !delimPending && length > 0) {
        	char ch;
        	if ((ch = text.charAt(length - 1)) <= maxDelimiter) {
        		if ((delimiters != null && delimiters.indexOf(ch) != -1)
        			|| (extraDelimiters != null
        					&& extraDelimiters.indexOf(ch) != -1)) {
        			delimPending = true;
        			return true;
        		}
        	} else {
        		if ((extraDelimiters != null
        				&& extraDelimiters.indexOf(ch) != -1)) {
        			delimPending = true;
        			return true;
        		}
        	}
        }
        return false;
    }
    //获取下一个标记，peek指标减一
    public final String nextToken() {
        String str = null;
        // This local limit shadows the field and marks where the current token starts; it follows
        // position each time advance skips a delimiter. For example, "a  b" with a space delimiter
        // gives "a", then both spaces return false, and "b" is cut from index 3 to the end.
        int limit = position;
        boolean dp = delimPending;
        boolean flag = advance();
        // The loop stops when advance leaves position and delimPending unchanged, meaning the text
        // is used up. After trailing delimiters str then stays null and NoSuchElementException is
        // thrown.
        for ( ; position != limit || delimPending != dp; ) {
            if (flag) {
                peekCount--;
                if (!delimPending) {
                    str = text.substring(limit, position != -1 ? position : length);
                } else {
                    str = "";
                }
                break;
            }
            limit = position;
            dp = delimPending;
            flag = advance();
        }
        if (str == null)
            throw new NoSuchElementException();
        return str;
    }
    //以delim为分隔符返回下一个标记
    public final String tokenFrom(String delim) {
        String str = null;
        // Replaces both delimiter sets, so the extra delimiters stay cleared for every later call
        // as well.
        setDelimiters(delim, null);
        str = nextToken();
        return str;
    }
    //查看是否还有下一个标记
    public final boolean hasMoreElements() 
    {
        if (peekCount == 0)
            return false;
        if (peekCount > 0)
            return true;
        // Runs the nextToken loop on the live fields, then restores position and delimPending, so
        // the following nextToken repeats the same scan.
        int peek_posi = position;
        boolean peek_dp = delimPending;
        int current_posi = position;
        boolean current_dp = delimPending;
        boolean flag = advance();
        for (; position != current_posi ||
                delimPending != current_dp; ) 
        {
            if (flag) 
            {
                position = peek_posi;
                delimPending = peek_dp;
                return true;
            }
            current_posi = position;
            current_dp = delimPending;
            flag = advance();
        }
        position = peek_posi;
        delimPending = peek_dp;
        return false;
    }

    public final Object nextElement()
    {
    	return nextToken();
    }
}
