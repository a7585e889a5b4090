package nova.js;

import java.util.StringTokenizer;

public class PowerRewriter {

    /**
     * Rewrites a^b as Math.pow(a, b), where each operand is a single token between delimiters.
     * Example: "x^2 + y" gives "Math.pow(x, 2) + y". Whitespace between other tokens becomes
     * single spaces.
     */
    public static String rewritePowers(String source) {
        StringBuffer newSource = new StringBuffer();

        // Tokenize on the operators and whitespace
        // Params: characters to split on, return_delims = True
        StringTokenizer tok = new StringTokenizer(source, "^ \t\n*/+-", true);
        String left = "";

        while (tok.hasMoreElements()) {
            String next = tok.nextToken();

            // Skip spaces, newlines, and tabs
            if (next.equals(" ") || next.equals("\n") || next.equals("\t"))
                continue;

            if (next.equals("^")) {
                // Find the right side, which could be an identifier, number, parens, etc.
                String right;
                do {
                    // A "^" followed only by whitespace, or by nothing, makes nextToken throw
                    // NoSuchElementException.
                    right = tok.nextToken();
                } while (right.equals(" ") || right.equals("\n") || right.equals("\t"));

                newSource.append(String.format("Math.pow(%s, %s)", left.trim(), right.trim()));
                left = "";
            } else {
                // The saved (left) token will be replaced as needed
                newSource.append(left).append(" ");
                // Each token is held back one step so that a following "^" can take it as its left
                // operand.
                left = next;
            }
        }

        newSource.append(left);

        return newSource.toString().trim();
    }
}
