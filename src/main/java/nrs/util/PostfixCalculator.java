package nrs.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Works out postfix calculations such as "'Price' 'Pages' / 100 *". Tokens are separated by
 * spaces; a field name stands between single quotes and may hold spaces.
 */
public class PostfixCalculator {
    private static final String OPERATORS = "+-*/%^";
    private static final String[] FUNCTIONS = {"abs", "sqrt", "round", "floor", "ceil", "log", "exp"};
    private static final Logger log = Logger.getLogger(PostfixCalculator.class.getName());

    private PostfixCalculator() {
    }

    /**
     * @param token a token of a calculation
     * @return true if it is an arithmetic operator: + - * / % or ^
     */
    public static boolean isOperand(String token) {
        // Only a single character counts, so "-5" is not taken as an operator and is read as a
        // number.
        return token.length() == 1 && OPERATORS.contains(token);
    }

    /**
     * @param token a token of a calculation
     * @return true if it is a math function taking one number: abs, sqrt, round, floor, ceil,
     *         log or exp
     */
    public static boolean isMathFunction(String token) {
        for (String function : FUNCTIONS) {
            if (function.equals(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works out a calculation.
     *
     * @param calculation the postfix calculation
     * @param values the values of the fields it may name
     * @return the result, or null if a named field has no value or the calculation is not
     *         well formed
     */
    public static Double calculate(String calculation, Map<String, Double> values) {
        log.entering("PostfixCalculator", "calculate", calculation);
        Deque<Double> stack = new ArrayDeque<Double>();
        StringTokenizer st = new StringTokenizer(calculation, " ");
        try {
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // A quoted name may have been split at its spaces, e.g. "'Price", "per", "page'";
                // the pieces are joined again with one space each, so runs of spaces in a name
                // shrink to one.
                if (token.startsWith("'")) {
                    StringBuilder name = new StringBuilder(token);
                    // The length check keeps a lone "'" from counting as both quotes; with no
                    // closing quote nextToken throws and the result is null.
                    while (name.length() < 2 || !token.endsWith("'")) {
                        token = st.nextToken();
                        name.append(' ').append(token);
                    }
                    // An unknown name gives null, and ArrayDeque refuses null elements, so the
                    // push throws and the calculation returns null.
                    stack.push(values.get(name.substring(1, name.length() - 1)));
                } else if (isOperand(token)) {
                    // The right operand is popped first: "10 4 -" gives 10 - 4 = 6. Too few
                    // operands make pop throw.
                    double right = stack.pop();
                    stack.push(operate(token.charAt(0), stack.pop(), right));
                } else if (isMathFunction(token)) {
                    stack.push(function(token, stack.pop()));
                } else {
                    // A token that is not a number throws NumberFormatException, which also
                    // returns null.
                    stack.push(Double.valueOf(token));
                }
            }
        } catch (RuntimeException ex) {
            // a missing value, a missing operand or an unknown token
            log.finest("Cannot calculate " + calculation + ": " + ex);
            return null;
        }
        // An empty calculation, or one that leaves more than one value, gives null.
        Double result = stack.size() == 1 ? stack.pop() : null;
        log.exiting("PostfixCalculator", "calculate", result);
        return result;
    }

    private static double operate(char operator, double left, double right) {
        switch (operator) {
            case '+':
                return left + right;
            case '-':
                return left - right;
            case '*':
                return left * right;
            case '/':
                // Division by zero gives infinity or NaN, not an exception.
                return left / right;
            case '%':
                return left % right;
            default:
                // After the cases above, '^' is the only operator isOperand lets through.
                return Math.pow(left, right);
        }
    }

    private static double function(String name, double value) {
        switch (name) {
            case "abs":
                return Math.abs(value);
            case "sqrt":
                return Math.sqrt(value);
            case "round":
                // Math.round returns a long, which is widened back to double.
                return Math.round(value);
            case "floor":
                return Math.floor(value);
            case "ceil":
                return Math.ceil(value);
            case "log":
                return Math.log(value);
            default:
                // "exp" is the only name left after the cases above.
                return Math.exp(value);
        }
    }
}
