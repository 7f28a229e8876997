/*
 * Reads SVG-style path data into an SvgPath and writes an Android Matrix as an SVG matrix()
 * transform. PathScanner is a cursor over the trimmed text with number, flag and command reads
 * that return null on failure. parsePath drives it: it reads one command letter, then loops over
 * that command's arguments, emitting moveTo, lineTo, cubicTo, quadTo, arcTo, close or addCircle
 * while tracking the current point, the subpath start and the last control point. Parsing stops at
 * the first malformed segment and returns what was built so far.
 */
package com.evritia.skedio.util;

import android.graphics.Matrix;
import android.graphics.Path;
import android.util.Log;

import java.util.Formatter;
import java.util.Locale;

public class SvgUtil {

    /**
     * Holds the read position into text; each value read is consumed exactly, and a failed read
     * leaves position where it was.
     */
    protected static class PathScanner {
        protected int position = 0;
        protected String text;

        public PathScanner(String text) {
            // Trimmed so atEnd becomes true right after the last token; a null text throws
            // NullPointerException.
            this.text = text.trim();
        }

        // Looks ahead without consuming input; returns the index just past the number at the current position.
        private int findNumberEnd() {
            if (atEnd()) {
                return position;
            }

            // i stays at the start until a digit is seen, so a lone sign, a lone point, or an
            // exponent marker with no digits after it, is not counted. For example, "12.5e-3,4"
            // gives start + 7, "1e" gives start + 1 and "-." gives start.
            int i = position;
            final int start = position;
            int c = text.charAt(position);
            if(c == '-' || c == '+') {
                c = advanceChar();
            }
            if(Character.isDigit(c)) {
                i = position + 1;
                for (c = advanceChar(); Character.isDigit(c); c = advanceChar()) {
                    i = position + 1;
                }
            }
            if(c == '.') {
                // After integer digits the point is counted even with no fraction, so "5." ends
                // after the point; with no integer digits only fraction digits move the end, so
                // ".5" is kept whole.
                i = i == start ? i : position + 1;
                for (c = advanceChar(); Character.isDigit(c); c = advanceChar()) {
                    i = position + 1;
                }
            }
            if(i != start && (c == 'e' || c == 'E')) {
                c = advanceChar();
                if(c == '-' || c == '+') {
                    c = advanceChar();
                }
                // If the exponent has no digits the end stays before the e, so readFloat takes "1"
                // from "1e" and parsePath then meets the e as a command letter it does not accept.
                if(Character.isDigit(c)) {
                    i = position + 1;
                    for (c = advanceChar(); Character.isDigit(c); c = advanceChar()) {
                        i = position + 1;
                    }
                }
            }
            // Only a look-ahead: advanceChar moved position, so it is put back and readFloat
            // decides whether to consume.
            position = start;
            return i;
        }

        /**
         * Skips an optional comma and whitespace before reading. A null r, the previous value in a
         * chain, gives null without consuming, so one failed read makes every later read in the
         * chain null.
         */
        public Float readFloatAfterComma(Object r) {
            return r == null ? null : (skipComma() ? readFloat() : readFloat());
        }

        public boolean atEnd() {
            return position == text.length();
        }

        /**
         * Only these four characters count as whitespace; commas are handled by skipComma.
         */
        protected boolean isSeparator(int c) {
            return c == ' ' || c == '\n' || c == '\r' || c == '\t';
        }

        /**
         * Same chaining rule as readFloatAfterComma, for arc flags.
         */
        public Boolean readFlagAfterComma(Object r) {
            return r == null ? null : (skipComma() ? readFlag() : readFlag());
        }

        public void skipWhitespace() {
            while (position < text.length() && isSeparator(text.charAt(position))) {
                ++position;
            }
        }

        /**
         * Consumes at most one comma, with whitespace on either side, and reports whether one was
         * seen.
         */
        public boolean skipComma() {
            boolean r = false;
            skipWhitespace();
            if (position != text.length() && text.charAt(position) == ',') {
                ++position;
                r = true;
            }
            skipWhitespace();
            return r;
        }

        public Float readFloat() {
            final int i = findNumberEnd();
            // No number at the cursor: nothing is consumed.
            if (i == position) {
                return null;
            }
            final float r = Float.parseFloat(text.substring(position, i));
            position = i;
            return r;
        }

        public Integer readCommand() {
            // Returns the character code and consumes it, whatever it is; parsePath checks whether
            // it is a known command.
            return position == text.length() ? null : (int) text.charAt(position++);
        }

        /**
         * A flag is exactly one character, '0' or '1', with no whitespace skipped, so packed flags
         * such as "11" read as two flags.
         */
        public Boolean readFlag() {
            if (position != text.length()) {
                final char c = text.charAt(position);
                if (c == '0' || c == '1') {
                    ++position;
                    return c == '1';
                }
            }
            return null;
        }

        /**
         * Moves forward one character and returns the one now under the cursor, or -1 past the
         * end; Character.isDigit(-1) is false, which ends the digit loops.
         */
        protected int advanceChar() {
            if (position == text.length()) {
                return -1;
            }
            ++position;
            return position < text.length() ? text.charAt(position) : -1;
        }

        /**
         * Any ASCII letter counts, including e and E.
         */
        public boolean isCommandAhead() {
            if (position == text.length()) {
                return false;
            }
            final char c = text.charAt(position);
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
        }
    }

    public static SvgPath parsePath(String text) {
        final PathScanner scanner = new PathScanner(text);
        // lpx/lpy is the current point, lmx/lmy the start of the current subpath for Z, and
        // cpx/cpy the last control point that S and T reflect; after other commands it equals the
        // current point, so the reflection is the current point itself.
        float cpx, cpy, lpx, lpy, lmx, lmy;
        lpx = lpy = lmx = lmy = cpx = cpy = 0f;
        final SvgPath r = new SvgPath();
        if (!scanner.atEnd()) {
            int cmd = scanner.readCommand();
            // Data must begin with a move or a circle; anything else yields an empty path.
            if ("MmRr".indexOf(cmd) != -1) {
                while (true) {
                    scanner.skipWhitespace();
                    switch (cmd) {
                        case 'M': case 'm':
                            Float mx = scanner.readFloat(), my = scanner.readFloatAfterComma(mx);
                            if (my == null) {
                                // Each malformed segment ends parsing with the partial path; the
                                // log names the command letter.
                                Log.e("SVGTools", "Bad path coords for " + (char) cmd + " path segment");
                                return r;
                            }
                            // A leading m is absolute because there is no current point yet.
                            if (cmd == 'm' && !r.isEmpty()) {
                                mx += lpx;
                                my += lpy;
                            }
                            r.moveTo(lmx = mx, lmy = my);
                            lpx = lmx;
                            lpy = lmy;
                            cpx = lmx;
                            cpy = lmy;
                            // Extra coordinate pairs after a move are implicit line-tos with the
                            // same relativity.
                            cmd = cmd == 'm' ? 'l' : 'L';
                            break;
                        case 'L': case 'l':
                            Float lx = scanner.readFloat(), ly = scanner.readFloatAfterComma(lx);
                            if (ly == null) {
                                Log.e("SVGTools", "Bad path coords for " + (char) cmd + " path segment");
                                return r;
                            }
                            if (cmd == 'l') {
                                lx += lpx;
                                ly += lpy;
                            }
                            r.lineTo(lx, ly);
                            lpx = lx; lpy = ly;
                            cpx = lx; cpy = ly;
                            break;
                        case 'H': case 'h':
                            Float hx = scanner.readFloat();
                            if (hx == null) {
                                Log.e("SVGTools", "Bad path coords for " + (char) cmd + " path segment");
                                return r;
                            }
                            if (cmd == 'h') {
                                hx += lpx;
                            }
                            r.lineTo(hx, lpy);
                            lpx = hx;
                            cpx = hx; cpy = lpy;
                            break;
                        case 'V': case 'v':
                            Float vy = scanner.readFloat();
                            if (vy == null) {
                                Log.e("SVGTools", "Bad path coords for " + (char) cmd + " path segment");
                                return r;
                            }
                            if (cmd == 'v') {
                                vy += lpy;
                            }
                            r.lineTo(lpx, vy);
                            lpy = vy;
                            cpx = lpx; cpy = vy;
                            break;
                        case 'Z': case 'z':
                            r.close();
                            lpx = lmx; lpy = lmy;
                            cpx = lmx; cpy = lmy;
                            break;
                        case 'C': case 'c':
                            // Arguments are chained, so y is null if any of the six failed. S, Q,
                            // T and A reuse these variables, since all switch cases share one
                            // scope.
                            Float x1 = scanner.readFloat(), y1 = scanner.readFloatAfterComma(x1), x2 = scanner.readFloatAfterComma(y1),
                                    y2 = scanner.readFloatAfterComma(x2), x = scanner.readFloatAfterComma(y2), y = scanner.readFloatAfterComma(x);
                            if (y == null) {
                                Log.e("SVGTools", "Bad path coords for " + (char) cmd + " path segment");
                                return r;
                            }
                            if(cmd == 'c') {
                                x += lpx;
                                y += lpy;
                                x1 += lpx;
                                y1 += lpy;
                                x2 += lpx;
                                y2 += lpy;
                            }
                            r.cubicTo(x1, y1, x2, y2, x, y);
                            lpx = x;
                            lpy = y;
                            cpx = x2;
                            cpy = y2;
                            break;
                        case 'S': case 's':
                            // Reflects the previous control point about the current point: current
                            // (10, 10) and control (4, 6) give (16, 14).
                            x2 = 2f * lpx - cpx;
                            y2 = 2f * lpy - cpy;
                            // The values read here are the second control point and the end point,
                            // though stored in x1/y1 and x/y.
                            x1 = scanner.readFloat();
                            y1 = scanner.readFloatAfterComma(x1);
                            x = scanner.readFloatAfterComma(y1);
                            y = scanner.readFloatAfterComma(x);
                            if (y == null) {
                                Log.e("SVGTools", "Bad path coords for " + (char) cmd + " path segment");
                                return r;
                            }
                            if (cmd == 's') {
                                x += lpx;
                                y += lpy;
                                x1 += lpx;
                                y1 += lpy;
                            }
                            r.cubicTo(x2, y2, x1, y1, x, y);
                            lpx = x;
                            lpy = y;
                            cpx = x1;
                            cpy = y1;
                            break;
                        case 'Q': case 'q':
                            x1 = scanner.readFloat();
                            y1 = scanner.readFloatAfterComma(x1);
                            x = scanner.readFloatAfterComma(y1);
                            y = scanner.readFloatAfterComma(x);
                            if (y == null) {
                                Log.e("SVGTools", "Bad path coords for " + (char) cmd + " path segment");
                                return r;
                            }
                            if (cmd == 'q') {
                                x1 += lpx;
                                y1 += lpy;
                                x += lpx;
                                y += lpy;
                            }
                            r.quadTo(x1, y1, x, y);
                            lpx = x;
                            lpy = y;
                            cpx = x1;
                            cpy = y1;
                            break;
                        case 'T': case 't':
                            // Same reflection as S; the reflected point becomes the control point,
                            // so a run of T segments keeps reflecting it.
                            x1 = 2f * lpx - cpx;
                            y1 = 2f * lpy - cpy;
                            x2 = scanner.readFloat();
                            y2 = scanner.readFloatAfterComma(x2);
                            if (y2 == null) {
                                Log.e("SVGTools", "Bad path coords for " + (char) cmd + " path segment");
                                return r;
                            }
                            if (cmd == 't') {
                                x2 += lpx;
                                y2 += lpy;
                            }
                            r.quadTo(x1, y1, x2, y2);
                            cpx = x1;
                            cpy = y1;
                            lpx = x2;
                            lpy = y2;
                            break;
                        case 'A': case 'a':
                            // Arguments are radius x, radius y, rotation, large-arc flag, sweep
                            // flag, then end point; negative radii are rejected.
                            x1 = scanner.readFloat();
                            y1 = scanner.readFloatAfterComma(x1);
                            x = scanner.readFloatAfterComma(y1);
                            final Boolean laf = scanner.readFlagAfterComma(x);
                            final Boolean sf = scanner.readFlagAfterComma(laf);
                            x2 = scanner.readFloatAfterComma(sf);
                            y2 = scanner.readFloatAfterComma(x2);
                            if (y2 == null || x1 < 0 || y1 < 0) {
                                Log.e("SVGTools", "Bad path coords for " + (char) cmd + " path segment");
                                return r;
                            }
                            if (cmd == 'a') {
                                x2 += lpx;
                                y2 += lpy;
                            }
                            r.arcTo(x1, y1, x, laf, sf, x2, y2);
                            lpx = x2;
                            lpy = y2;
                            // An arc leaves no control point, so an S or T after it reflects to
                            // the current point.
                            cpx = x2;
                            cpy = y2;
                            break;
                        case 'R': case 'r':
                            // R takes a centre and radius, and r offsets only the centre; neither
                            // moves the current point.
                            final Float cx = scanner.readFloat(), cy = scanner.readFloatAfterComma(cx),
                                    rd = scanner.readFloatAfterComma(cy);
                            if (rd == null || rd < 0) {
                                Log.e("SVGTools", "Bad path coords for " + (char) cmd + " path segment");
                                return r;
                            }
                            if (cmd == 'r') {
                                r.addCircle(cx + lpx, cy + lpy, rd, Path.Direction.CW);
                            } else {
                                r.addCircle(cx, cy, rd, Path.Direction.CW);
                            }
                            break;
                        default:
                            return r;
                    }
                    // One comma may separate segments or repeated argument groups.
                    scanner.skipComma();
                    if (scanner.atEnd()) {
                        return r;
                    }
                    // Without a new command letter the previous command repeats.
                    if (scanner.isCommandAhead()) {
                        cmd = scanner.readCommand();
                    } else if (cmd == 'Z' || cmd == 'z') {
                        // A close takes no coordinates, so they end parsing.
                        Log.e("SVGTools", "Bad path coords for " + (char) cmd + " path segment");
                        return r;
                    }
                }
            }
        }
        return r;
    }


    public static String toMatrixString(Matrix matrix) {
        final StringBuilder r = new StringBuilder(256);
        final Formatter f = new Formatter(r, Locale.US);
        final float[] mv = new float[9];
        matrix.getValues(mv);
        // Android's row-major values map to SVG's a b c d e f as scaleX, skewY, skewX, scaleY,
        // transX, transY, dropping the perspective row; Locale.US keeps a point as decimal mark. A
        // translation by (5, 7) gives matrix(1.0000 0.0000 0.0000 1.0000 5.0000 7.0000).
        f.format("matrix(%.4f %.4f %.4f %.4f %.4f %.4f)",
                mv[0], mv[3], mv[1], mv[4], mv[2], mv[5]);
        f.close();
        return r.toString();
    }
};
