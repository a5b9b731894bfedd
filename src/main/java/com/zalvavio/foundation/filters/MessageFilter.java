/*
 * Turns a JMS-style selector string into a tree of fRule objects held by an fFilter. tokenize
 * first splits the whole selector into tokens ending in one END token. A recursive descent over
 * those tokens then builds the tree, with OR above AND above NOT above predicates above + - above
 * * / above unary signs. Pending NOTs travel down as a negate flag rather than as wrapper rules. A
 * bracket is first tried as a condition and re-parsed as an operand if that fails. The token list,
 * cursor and furthest-error fields are per-instance state that createFilter resets on each call,
 * so calls on one instance must not overlap.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

/**
 * Parses a message selector into an fFilter made of the event rules of this package.
 * <p>
 * The syntax is the SQL-like one of JMS selectors: comparisons (=, &lt;&gt; or !=, &lt;, &lt;=, &gt;, &gt;=) between
 * properties, quoted strings ('' inside a string is a quote), numbers, TRUE/FALSE and arithmetic (+ - * /);
 * [NOT] LIKE 'pattern' [ESCAPE 'c']; [NOT] IN ('a', ...); [NOT] BETWEEN a AND b; IS [NOT] NULL; a bare
 * property tests for boolean true; combined with NOT, AND, OR (in that order of precedence) and brackets.
 * Keywords are case insensitive. Property names may reach into nested dictionaries and arrays
 * (teacher.name, items[1].price). EVENTDATA.TAG is the event's identifier and EVENTDATA.AS-STRING(offset, length)
 * the given bytes of the event data read as text. An empty selector gives a filter that matches every event.
 * <p>
 * NOT is pushed down to the rules (De Morgan for AND/OR, the inverse operator for comparisons, the rules'
 * negate flags otherwise), so a test on a missing property fails whether negated or not.
 */
public class MessageFilter
{
    /**
     * Token types and Operand kinds share these codes. The tokenizer yields only IDENT, STRING,
     * NUMBER, SYMBOL and END, with TRUE and FALSE arriving as IDENT. BOOLEAN and OPERATION are
     * only ever operand kinds, made by parsePrimary and arithmetic.
     */
    private static final int IDENT = 0;
    private static final int STRING = 1;
    private static final int NUMBER = 2;
    private static final int BOOLEAN = 3;
    private static final int OPERATION = 4;
    private static final int SYMBOL = 5;
    private static final int END = 6;

    /**
     * inverse depends on this numbering, where each operator and its opposite sum to EQ + NE.
     * Changing these values changes what NOT does.
     */
    private static final int EQ = 10;
    private static final int LT = 11;
    private static final int LE = 12;
    private static final int GT = 13;
    private static final int GE = 14;
    private static final int NE = 15;

    /**
     * These words may not be used as operands. parsePrimary checks TRUE and FALSE before this set,
     * so they become boolean literals instead of being rejected.
     */
    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
            "AND", "OR", "NOT", "LIKE", "ESCAPE", "IN", "BETWEEN", "IS", "NULL", "TRUE", "FALSE"));
    /**
     * Compared against upper-cased identifier text, so eventdata.tag is accepted too. The
     * tokenizer also uses this prefix to let '-' into a name.
     */
    private static final String EVENTDATA = "EVENTDATA.";

    private final String mySelector;
    /**
     * Always ends with exactly one END token, so peek can never index past the list.
     */
    private List<Token> myTokens;
    private int myPos;
    /**
     * error() records the exception at the furthest token position reached. Bracket backtracking
     * can swallow a deeper error, so createFilter reports this one instead of whichever was thrown
     * last.
     */
    private ParseException myFurthestError;
    /**
     * Starts at -1 so that an error at position 0 still passes the >= test in error().
     */
    private int myFurthestPos;

    /**
     * @param selector the selector to parse; null or blank matches every event
     */
    public MessageFilter(String selector)
    {
        // A null selector becomes empty, so tokenize yields only END and createFilter returns the
        // filter with no rules added.
        mySelector = selector == null ? "" : selector;
    }

    /**
     * Parses the selector.
     *
     * @return a new filter that evaluates the selector against an event or dictionary
     * @throws ParseException if the selector is malformed
     */
    public fFilter createFilter() throws ParseException
    {
        fFilter filter = new fFilter(mySelector);
        // Runs outside the try below, so lexical errors such as an unterminated string or a bad
        // character are thrown directly and never compete on position.
        myTokens = tokenize();
        // Resetting the cursor and error tracking lets the same instance parse again.
        myPos = 0;
        myFurthestError = null;
        myFurthestPos = -1;
        if (peek().type == END)
        {
            return filter;
        }
        try
        {
            filter.addRule(parseOr(false));
            // Trailing tokens after a complete condition, as in "a = 1 b", are rejected rather
            // than ignored.
            if (peek().type != END)
            {
                throw error("Unexpected '" + peek().text + "'");
            }
        }
        catch (ParseException e)
        {
            // Of the alternatives tried, report the one that got furthest into the selector.
            throw myFurthestError != null ? myFurthestError : e;
        }
        return filter;
    }

    // ----------------------------------------------------------------------------------------------- conditions

    private fRule parseOr(boolean negate) throws ParseException
    {
        // With negate set, each alternative is parsed negated and the results are joined with AND
        // (De Morgan). For example, NOT (a = 1 OR b = 2) becomes a <> 1 AND b <> 2.
        List<fRule> parts = new ArrayList<fRule>();
        parts.add(parseAnd(negate));
        while (acceptKeyword("OR"))
        {
            parts.add(parseAnd(negate));
        }
        return combine(parts, negate ? fFilter.AND : fFilter.OR);
    }

    private fRule parseAnd(boolean negate) throws ParseException
    {
        List<fRule> parts = new ArrayList<fRule>();
        // Negated conjuncts are joined with OR instead: NOT (a = 1 AND b = 2) gives a <> 1 OR b <>
        // 2.
        parts.add(parseNot(negate));
        while (acceptKeyword("AND"))
        {
            parts.add(parseNot(negate));
        }
        return combine(parts, negate ? fFilter.OR : fFilter.AND);
    }

    private fRule parseNot(boolean negate) throws ParseException
    {
        // Each NOT flips the flag, so NOT NOT a = 1 parses as a = 1. NOT binds tighter than AND
        // and OR because it is parsed below them.
        if (acceptKeyword("NOT"))
        {
            return parseNot(!negate);
        }
        return parsePredicate(negate);
    }

    private static fRule combine(List<fRule> parts, int operation)
    {
        // A lone part is returned as it is, without a wrapping filter.
        if (parts.size() == 1)
        {
            return parts.get(0);
        }
        fFilter filter = new fFilter(operation == fFilter.AND ? "AND" : "OR");
        // The first rule is ANDed onto the filter's initial true, which yields that rule's result.
        filter.addRule(parts.get(0));
        for (int i = 1; i < parts.size(); i++)
        {
            filter.addRule(parts.get(i), operation);
        }
        return filter;
    }

    private fRule parsePredicate(boolean negate) throws ParseException
    {
        if (isSymbol(peek(), "("))
        {
            // A bracket opens either a condition or an arithmetic operand such as (a + 1) > 2: try the first.
            int mark = myPos;
            try
            {
                myPos++;
                // The inner condition gets the current negate flag, so a NOT before the bracket is
                // pushed inside it.
                fRule inner = parseOr(negate);
                expectSymbol(")");
                Token next = peek();
                // The bracket counts as a condition only if it is followed by the end, a closing
                // bracket, AND or OR. In (a) = 1, for instance, the '=' that follows sends parsing
                // back to treat (a) as an operand.
                if (next.type == END || isSymbol(next, ")") || isKeyword(next, "AND") || isKeyword(next, "OR"))
                {
                    return inner;
                }
            }
            catch (ParseException e)
            {
                // fall back to an operand
            }
            // Rewinds to the bracket so parsePrimary re-reads it as an operand. Errors raised
            // during the failed attempt stay recorded in myFurthestError.
            myPos = mark;
        }
        // The left side may be a whole arithmetic expression, so a + b * 2 > 5 compares an
        // operation with a number.
        Operand lhs = parseAdditive();
        if (acceptKeyword("IS"))
        {
            boolean not = acceptKeyword("NOT");
            expectKeyword("NULL");
            // Infix and pending negation combine by XOR. NOT (a IS NOT NULL) gives true ^ true =
            // false, which is a plain IS NULL test.
            return new fEventNullRule(property(lhs, "IS NULL"), not ^ negate);
        }
        // This NOT is the infix form, as in a NOT LIKE 'x'. Prefix NOTs were already consumed in
        // parseNot.
        boolean not = acceptKeyword("NOT");
        if (acceptKeyword("LIKE"))
        {
            return parseLike(lhs, not ^ negate);
        }
        if (acceptKeyword("IN"))
        {
            return parseIn(lhs, not ^ negate);
        }
        if (acceptKeyword("BETWEEN"))
        {
            Operand low = parseAdditive();
            expectKeyword("AND");
            Operand high = parseAdditive();
            // A negated BETWEEN has comparison invert GE to LT and LE to GT, joined by OR. So a
            // NOT BETWEEN 1 AND 5 becomes a < 1 OR a > 5, while the plain form is a >= 1 AND a <=
            // 5.
            boolean outside = not ^ negate;
            List<fRule> parts = new ArrayList<fRule>();
            parts.add(comparison(lhs, GE, low, outside));
            parts.add(comparison(lhs, LE, high, outside));
            return combine(parts, outside ? fFilter.OR : fFilter.AND);
        }
        // An infix NOT before anything else, as in "a NOT = 1", is an error.
        if (not)
        {
            throw error("Expected LIKE, IN or BETWEEN after NOT");
        }
        int op = acceptComparison();
        if (op != -1)
        {
            // The pending negate is handed on; comparison inverts the operator itself.
            return comparison(lhs, op, parseAdditive(), negate);
        }
        if (lhs.kind == BOOLEAN)
        {
            // A bare literal becomes a constant rule, so NOT FALSE gives a rule fixed at true.
            return new fBooleanRule(((Boolean) lhs.value).booleanValue() ^ negate);
        }
        if (lhs.kind == IDENT)
        {
            // A bare property tests for boolean true, with any pending NOT carried in the rule's
            // negate flag.
            return new fEventBooleanRule(lhs.text, true, negate);
        }
        // A literal number or string standing alone is not a condition.
        throw error("Expected a comparison");
    }

    private fRule parseLike(Operand lhs, boolean negate) throws ParseException
    {
        Object key;
        // The key is either the property name or, for OPERATION operands, the fOperation itself.
        // OPERATION covers the EVENTDATA functions and also arithmetic results.
        if (lhs.kind == IDENT)
        {
            key = lhs.text;
        }
        else if (lhs.kind == OPERATION)
        {
            key = lhs.value;
        }
        else
        {
            throw error("LIKE needs a property or EVENTDATA value on its left");
        }
        Token pattern = expectString("LIKE");
        // When no ESCAPE clause is given, the escape defaults to a backslash, quoted the same way
        // as the pattern.
        String escape = "'\\'";
        if (acceptKeyword("ESCAPE"))
        {
            Token esc = expectString("ESCAPE");
            // The unquoted value is checked, so '''' (one quote character) passes as a single
            // character.
            if (((String) esc.value).length() != 1)
            {
                throw error("ESCAPE needs a single character", esc);
            }
            escape = "'" + esc.value + "'";
        }
        // The rule takes the pattern and escape quoted and strips the quotes itself.
        return new fEventLikeRule(key, "'" + pattern.value + "'", escape, false, negate);
    }

    private fRule parseIn(Operand lhs, boolean negate) throws ParseException
    {
        String key = property(lhs, "IN");
        expectSymbol("(");
        Stack<String> values = new Stack<String>();
        do
        {
            // The tokenizer makes '-' its own symbol, so -5 arrives as two tokens. The minus is
            // accepted here only in front of a number.
            boolean minus = acceptSymbol("-");
            Token t = next();
            if (t.type == STRING && !minus)
            {
                // Strings keep their raw source text, quotes included. Numbers are wrapped in
                // quotes so every value has that form: IN ('a', -5) gives 'a' and '-5'.
                values.push(t.text);
            }
            else if (t.type == NUMBER)
            {
                // Quoted, so the rule matches it against the property's text.
                values.push("'" + (minus ? "-" : "") + t.text + "'");
            }
            else
            {
                throw error("IN lists take strings and numbers", t);
            }
        }
        while (acceptSymbol(","));
        expectSymbol(")");
        return new fEventInRule(key, values, false, negate);
    }

    private fRule comparison(Operand lhs, int op, Operand rhs, boolean negate) throws ParseException
    {
        // Inversion happens before any side swap. NOT 5 < a becomes 5 >= a, and the swap and
        // mirror then turn it into a <= 5, which means the same thing.
        if (negate)
        {
            op = inverse(op);
        }
        // Only a literal on the left is swapped with a property on the right. a < b and
        // EVENTDATA.TAG = b stay as written.
        if (rhs.kind == IDENT && lhs.kind != IDENT && lhs.kind != OPERATION)
        {
            // Put the property on the left: 5 < a is a > 5.
            Operand t = lhs;
            lhs = rhs;
            rhs = t;
            op = mirror(op);
        }
        if (lhs.kind == BOOLEAN || rhs.kind == BOOLEAN)
        {
            if (op != EQ && op != NE)
            {
                throw error("Booleans can only be compared with = or <>");
            }
            if (lhs.kind == IDENT && rhs.kind == BOOLEAN)
            {
                // Because of the swap above, TRUE = a also lands here. a <> TRUE carries the NE as
                // the rule's negate flag.
                return new fEventBooleanRule(lhs.text, ((Boolean) rhs.value).booleanValue(), op == NE);
            }
            if (lhs.kind == BOOLEAN && rhs.kind == BOOLEAN)
            {
                return new fBooleanRule(new fBooleanRule(((Boolean) lhs.value).booleanValue()), ((Boolean) rhs.value).booleanValue(), op, false);
            }
            // Numbers, strings or operations compared with a boolean are rejected.
            throw error("A boolean can only be compared with a property or a boolean");
        }
        // A property against a literal or another property becomes a string rule. A property
        // against an operation falls through to the arithmetic rule.
        if (lhs.kind == IDENT && rhs.kind != OPERATION)
        {
            // A quoted string is a literal, an unquoted name is looked up, a number is compared by its type.
            Object value = rhs.kind == STRING ? rhs.text : rhs.value;
            return new fEventStringRule(lhs.text, value, op, false, false);
        }
        // Everything else ends up here: operations on either side, and two literals such as 1 = 1
        // or 'a' = 'b'. All operands are given in the forms ruleValue produces.
        return new fArithmeticRule(ruleValue(lhs), op, ruleValue(rhs), false);
    }

    private static int inverse(int op)
    {
        // Maps EQ to NE, LT to GE and LE to GT, and back. For example, inverse(LT) = 10 + 15 - 11
        // = 14, which is GE.
        return EQ + NE - op;
    }

    private static int mirror(int op)
    {
        // Swaps the sides without changing the truth: < and > exchange, <= and >= exchange, and =
        // and <> stay the same.
        switch (op)
        {
            case LT : return GT;
            case LE : return GE;
            case GT : return LT;
            case GE : return LE;
            default : return op;
        }
    }

    private String property(Operand operand, String what) throws ParseException
    {
        // IS NULL and IN accept only a bare property name on their left, not an operation or a
        // literal.
        if (operand.kind != IDENT)
        {
            throw error(what + " needs a property name on its left");
        }
        return operand.text;
    }

    /**
     * The operand as fArithmeticRule and the arithmetic operations take it: a property name (looked up per
     * event), a quoted string, a Long or Double, or an fOperation.
     */
    private Object ruleValue(Operand operand) throws ParseException
    {
        switch (operand.kind)
        {
            case IDENT : return operand.text;
            // The quoted string is rebuilt from the unquoted value. 'it''s' therefore reaches the
            // rule as 'it's', not as its source text.
            case STRING : return "'" + operand.value + "'";
            case NUMBER :
            case OPERATION : return operand.value;
            // Only BOOLEAN operands reach here; that is why the message is about booleans.
            default : throw error("A boolean can only be compared with = or <>");
        }
    }

    // ------------------------------------------------------------------------------------------------- operands

    private Operand parseAdditive() throws ParseException
    {
        // The loop makes + and - left-associative: a - b - c is (a - b) - c.
        Operand left = parseTerm();
        while (true)
        {
            char op;
            if (acceptSymbol("+")) op = '+';
            else if (acceptSymbol("-")) op = '-';
            else return left;
            // Each step wraps the result in an OPERATION operand, so an expression becomes a tree
            // of Arithmetic nodes.
            left = arithmetic(left, op, parseTerm());
        }
    }

    private Operand parseTerm() throws ParseException
    {
        // * and / bind tighter than + and - because they are parsed one level lower.
        Operand left = parseUnary();
        while (true)
        {
            char op;
            if (acceptSymbol("*")) op = '*';
            else if (acceptSymbol("/")) op = '/';
            else return left;
            left = arithmetic(left, op, parseUnary());
        }
    }

    private Operand parseUnary() throws ParseException
    {
        // A unary plus is simply dropped.
        if (acceptSymbol("+"))
        {
            return parseUnary();
        }
        if (acceptSymbol("-"))
        {
            Operand o = parseUnary();
            // A negated literal is folded while parsing: -3 becomes the Long -3 with text "-3",
            // and -2.5 becomes a Double. This lets BETWEEN -5 AND 5 compare plain numbers.
            if (o.kind == NUMBER)
            {
                Object value = o.value instanceof Long ? (Object) Long.valueOf(-((Long) o.value).longValue())
                        : (Object) Double.valueOf(-((Double) o.value).doubleValue());
                return new Operand(NUMBER, "-" + o.text, value);
            }
            // Any other negation becomes 0 - operand, so -a is the operation (0 - a). -TRUE fails
            // inside arithmetic.
            return arithmetic(new Operand(NUMBER, "0", Long.valueOf(0)), '-', o);
        }
        return parsePrimary();
    }

    private Operand parsePrimary() throws ParseException
    {
        Token t = next();
        switch (t.type)
        {
            case STRING : return new Operand(STRING, t.text, t.value);
            case NUMBER : return new Operand(NUMBER, t.text, t.value);
            case IDENT :
            {
                // The check ignores case, so true, True and TRUE all become the same Boolean.
                String upper = t.text.toUpperCase(Locale.ROOT);
                if (upper.equals("TRUE") || upper.equals("FALSE"))
                {
                    return new Operand(BOOLEAN, upper, Boolean.valueOf(upper.equals("TRUE")));
                }
                // A keyword where an operand belongs, as in "a = AND", is rejected.
                if (KEYWORDS.contains(upper))
                {
                    throw error("Unexpected keyword " + upper, t);
                }
                if (upper.startsWith(EVENTDATA))
                {
                    // The function name is passed upper-cased, so eventdata.as-string is accepted.
                    return parseEventData(t, upper.substring(EVENTDATA.length()));
                }
                // Property names keep their original case, in both text and value.
                return new Operand(IDENT, t.text, t.text);
            }
            default :
            {
                // A bracketed operand reaches here after parsePredicate's condition attempt fails,
                // or inside arithmetic, as in a * (b + 1).
                if (isSymbol(t, "("))
                {
                    Operand o = parseAdditive();
                    expectSymbol(")");
                    return o;
                }
                // The END token's position is the selector's length, so errors at the end report
                // that length.
                throw error(t.type == END ? "Unexpected end of selector" : "Unexpected '" + t.text + "'", t);
            }
        }
    }

    private Operand parseEventData(Token t, String function) throws ParseException
    {
        if (function.equals("TAG"))
        {
            return new Operand(OPERATION, t.text, new EventTag());
        }
        if (function.equals("AS-STRING"))
        {
            expectSymbol("(");
            // Offset and length must be whole-number literals. A minus arrives as a SYMBOL token,
            // so a negative index fails in expectIndex.
            int offset = expectIndex();
            expectSymbol(",");
            int length = expectIndex();
            expectSymbol(")");
            return new Operand(OPERATION, t.text, new EventDataString(offset, length));
        }
        throw error("Unknown EVENTDATA function " + function, t);
    }

    private int expectIndex() throws ParseException
    {
        Token t = next();
        // Rejects Doubles such as 1.5 and Longs above Integer.MAX_VALUE. Negative values cannot
        // occur, because the tokenizer never yields a signed number.
        if (t.type != NUMBER || !(t.value instanceof Long) || ((Long) t.value).longValue() > Integer.MAX_VALUE)
        {
            throw error("Expected a non-negative whole number", t);
        }
        return ((Long) t.value).intValue();
    }

    private Operand arithmetic(Operand left, char op, Operand right) throws ParseException
    {
        // Literal strings and booleans are rejected while parsing. Property values can only be
        // checked when an event is evaluated.
        if (left.kind == STRING || left.kind == BOOLEAN || right.kind == STRING || right.kind == BOOLEAN)
        {
            throw error("Arithmetic needs numbers or properties");
        }
        // Arithmetic results carry no source text. Later code reads only the value of OPERATION
        // operands.
        return new Operand(OPERATION, null, new Arithmetic(ruleValue(left), op, ruleValue(right)));
    }

    // --------------------------------------------------------------------------------------------------- tokens

    private Token peek()
    {
        // Cannot run past the list, because it always ends with END and next never moves beyond
        // it.
        return myTokens.get(myPos);
    }

    private Token next()
    {
        Token t = myTokens.get(myPos);
        // Stays on END, so repeated calls at the end keep returning END.
        if (t.type != END)
        {
            myPos++;
        }
        return t;
    }

    private static boolean isSymbol(Token t, String symbol)
    {
        return t.type == SYMBOL && t.text.equals(symbol);
    }

    private static boolean isKeyword(Token t, String keyword)
    {
        // Keywords arrive as IDENT tokens and are matched without regard to case, so a property
        // named "and" cannot be written.
        return t.type == IDENT && t.text.equalsIgnoreCase(keyword);
    }

    private boolean acceptSymbol(String symbol)
    {
        if (isSymbol(peek(), symbol))
        {
            myPos++;
            return true;
        }
        return false;
    }

    private boolean acceptKeyword(String keyword)
    {
        if (isKeyword(peek(), keyword))
        {
            myPos++;
            return true;
        }
        return false;
    }

    private void expectSymbol(String symbol) throws ParseException
    {
        if (!acceptSymbol(symbol))
        {
            throw error("Expected '" + symbol + "'");
        }
    }

    private void expectKeyword(String keyword) throws ParseException
    {
        if (!acceptKeyword(keyword))
        {
            throw error("Expected " + keyword);
        }
    }

    private Token expectString(String after) throws ParseException
    {
        Token t = next();
        if (t.type != STRING)
        {
            throw error(after + " needs a quoted string", t);
        }
        return t;
    }

    private int acceptComparison()
    {
        Token t = peek();
        if (t.type != SYMBOL)
        {
            return -1;
        }
        int op;
        switch (t.text)
        {
            case "=" : op = EQ; break;
            case "<>" :
            case "!=" : op = NE; break;
            case "<" : op = LT; break;
            case "<=" : op = LE; break;
            case ">" : op = GT; break;
            case ">=" : op = GE; break;
            // Other symbols such as + or ( are not comparisons and are left unconsumed.
            default : return -1;
        }
        myPos++;
        return op;
    }

    private ParseException error(String message)
    {
        return error(message, peek());
    }

    private ParseException error(String message, Token at)
    {
        ParseException e = new ParseException(message + " at position " + at.pos + " in selector: " + mySelector);
        // The >= means the latest error at an equal position wins. The error is recorded even if
        // backtracking later catches it.
        if (at.pos >= myFurthestPos)
        {
            myFurthestPos = at.pos;
            myFurthestError = e;
        }
        return e;
    }

    private List<Token> tokenize() throws ParseException
    {
        List<Token> tokens = new ArrayList<Token>();
        String s = mySelector;
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '\'')
            {
                // A doubled quote stands for one quote: 'it''s' gives the value it's, while the
                // text keeps 'it''s'.
                StringBuilder value = new StringBuilder();
                i++;
                while (true)
                {
                    if (i >= s.length())
                    {
                        throw new ParseException("Unterminated string at position " + start + " in selector: " + s);
                    }
                    char ch = s.charAt(i++);
                    if (ch == '\'')
                    {
                        // The first quote of a doubled pair is appended and the second is skipped,
                        // so the loop carries on.
                        if (i < s.length() && s.charAt(i) == '\'')
                        {
                            i++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    value.append(ch);
                }
                tokens.add(new Token(STRING, s.substring(start, i), value.toString(), start));
            }
            else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))))
            {
                boolean decimal = false;
                while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
                // A fraction makes the number a Double; .5 is accepted because of the check that
                // starts this branch.
                if (i < s.length() && s.charAt(i) == '.')
                {
                    decimal = true;
                    i++;
                    while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
                }
                // An exponent also makes it a Double, so 1e3 is 1000.0. "1e" with no digits fails
                // in Double.valueOf and is reported as malformed.
                if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E'))
                {
                    decimal = true;
                    i++;
                    if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
                    while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
                }
                String text = s.substring(start, i);
                // A number followed by a name character is rejected, as in 12abc, or 1.2.3, where
                // '.' follows 1.2.
                if (i < s.length() && isIdentifierPart(s.charAt(i)))
                {
                    throw new ParseException("Malformed number at position " + start + " in selector: " + s);
                }
                try
                {
                    // A whole number too large for a long makes Long.valueOf throw, which is
                    // reported as malformed.
                    tokens.add(new Token(NUMBER, text, decimal ? (Object) Double.valueOf(text) : (Object) Long.valueOf(text), start));
                }
                catch (NumberFormatException e)
                {
                    throw new ParseException("Malformed number " + text + " at position " + start + " in selector: " + s);
                }
            }
            else if (Character.isLetter(c) || c == '_' || c == '$')
            {
                // EVENTDATA function names contain '-' (EVENTDATA.AS-STRING); elsewhere '-' is a minus.
                while (i < s.length() && (isIdentifierPart(s.charAt(i))
                        || (s.charAt(i) == '-' && s.substring(start, i).toUpperCase(Locale.ROOT).startsWith(EVENTDATA))))
                {
                    i++;
                }
                // Dots and brackets are name characters, so teacher.name and items[1].price each
                // arrive as one IDENT token.
                String text = s.substring(start, i);
                tokens.add(new Token(IDENT, text, text, start));
            }
            else
            {
                // Two-character operators are checked first, so "<=" is not split into "<" and
                // "=".
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!="))
                {
                    i += 2;
                    tokens.add(new Token(SYMBOL, two, two, start));
                }
                else if ("=<>+-*/(),".indexOf(c) != -1)
                {
                    i++;
                    // Single-character symbols have a null value; only their text is ever
                    // compared.
                    tokens.add(new Token(SYMBOL, String.valueOf(c), null, start));
                }
                else
                {
                    // Any other character, such as ';', a double quote or a lone '!', is rejected.
                    throw new ParseException("Unexpected character '" + c + "' at position " + start + " in selector: " + s);
                }
            }
        }
        // The END sentinel marks the selector's length, and peek and next rely on it always being
        // there.
        tokens.add(new Token(END, "end of selector", null, s.length()));
        return tokens;
    }

    private static boolean isIdentifierPart(char c)
    {
        // Including '.', '[' and ']' keeps property paths in one token. It also makes a number
        // followed by '.' malformed.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c == '[' || c == ']';
    }

    private static final class Token
    {
        final int type;
        final String text;
        final Object value;
        final int pos;

        Token(int type, String text, Object value, int pos)
        {
            this.type = type;
            this.text = text;
            this.value = value;
            this.pos = pos;
        }
    }

    /**
     * A parsed value: a property name, a string (text quoted, value unquoted), a Long or Double, a Boolean,
     * or an fOperation.
     */
    private static final class Operand
    {
        final int kind;
        final String text;
        final Object value;

        Operand(int kind, String text, Object value)
        {
            this.kind = kind;
            this.text = text;
            this.value = value;
        }
    }

    // ----------------------------------------------------------------------------------------------- operations

    /**
     * + - * / over properties, numbers and other operations. Whole numbers give a Long, otherwise a Double;
     * a missing or non-numeric value, or a whole-number division by zero, gives null.
     */
    private static final class Arithmetic implements fOperation
    {
        private final Object myLeft;
        private final char myOp;
        private final Object myRight;

        Arithmetic(Object left, char op, Object right)
        {
            myLeft = left;
            myOp = op;
            myRight = right;
        }

        public Object getValue(String eid, fEventDictionary dict, byte[] eventBytes)
        {
            // Each operand is a property name, a quoted string, a number or a nested fOperation.
            // Each is turned into a value for this event before the operator is applied.
            Object l = fEventNumericFilters.convert(myLeft, eid, dict, eventBytes);
            Object r = fEventNumericFilters.convert(myRight, eid, dict, eventBytes);
            if (!(l instanceof Number) || !(r instanceof Number))
            {
                return null;
            }
            // Whole-number arithmetic is used only when both sides are integral types. 7 / 2 gives
            // the Long 3, while 7 / 2.0 gives the Double 3.5.
            if (isWhole(l) && isWhole(r))
            {
                long a = ((Number) l).longValue();
                long b = ((Number) r).longValue();
                switch (myOp)
                {
                    // Long arithmetic wraps on overflow, as Java's does.
                    case '+' : return Long.valueOf(a + b);
                    case '-' : return Long.valueOf(a - b);
                    case '*' : return Long.valueOf(a * b);
                    // '/' is the only other operator that arithmetic() builds.
                    default : return b == 0 ? null : Long.valueOf(a / b);
                }
            }
            double a = ((Number) l).doubleValue();
            double b = ((Number) r).doubleValue();
            switch (myOp)
            {
                case '+' : return Double.valueOf(a + b);
                case '-' : return Double.valueOf(a - b);
                case '*' : return Double.valueOf(a * b);
                // Division by zero in doubles gives Infinity or NaN rather than null.
                default : return Double.valueOf(a / b);
            }
        }

        private static boolean isWhole(Object o)
        {
            // Other Number types, such as Float, take the double path.
            return o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte;
        }

        public String toString()
        {
            return "(" + myLeft + " " + myOp + " " + myRight + ")";
        }
    }

    /**
     * EVENTDATA.TAG: the identifier the rules are given for the event.
     */
    private static final class EventTag implements fOperation
    {
        public Object getValue(String eid, fEventDictionary dict, byte[] eventBytes)
        {
            return eid;
        }

        public String toString()
        {
            return "EVENTDATA.TAG";
        }
    }

    /**
     * EVENTDATA.AS-STRING(offset, length): up to length bytes of the event data from offset, as UTF-8 text;
     * null when the data is absent or shorter than offset.
     */
    private static final class EventDataString implements fOperation
    {
        private final int myOffset;
        private final int myLength;

        EventDataString(int offset, int length)
        {
            myOffset = offset;
            myLength = length;
        }

        public Object getValue(String eid, fEventDictionary dict, byte[] eventBytes)
        {
            if (eventBytes == null || myOffset > eventBytes.length)
            {
                return null;
            }
            // The length is clipped to the data. With 10 bytes, offset 8 and length 5, two bytes
            // are decoded; an offset equal to the length gives an empty string.
            return new String(eventBytes, myOffset, Math.min(myLength, eventBytes.length - myOffset), StandardCharsets.UTF_8);
        }

        public String toString()
        {
            return "EVENTDATA.AS-STRING(" + myOffset + ", " + myLength + ")";
        }
    }
}
