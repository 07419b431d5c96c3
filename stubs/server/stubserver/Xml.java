/*
 * Part of the local stand-in for the app's backend (stubs/server, test scope only): the XML
 * element type of the message stream and a reader that cuts the never-closing stream into its
 * top-level stanzas.
 */
package stubserver;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Xml {

    final String name;
    final Map<String, String> attrs = new LinkedHashMap<String, String>();
    final List<Xml> children = new ArrayList<Xml>();
    final StringBuilder text = new StringBuilder();
    /** Set on the nodes the reader returns for a stream opening tag and for its closing tag. */
    boolean streamOpen;
    boolean streamClose;

    Xml(String name) {
        this.name = name;
    }

    Xml attr(String key, Object value) {
        if (value != null) {
            attrs.put(key, String.valueOf(value));
        }
        return this;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    Xml add(Xml child) {
        children.add(child);
        return child;
    }

    Xml text(String s) {
        if (s != null) {
            text.append(s);
        }
        return this;
    }

    Xml child(String childName) {
        for (Xml c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    /** The text of the named child, or null. */
    String childText(String childName) {
        Xml c = child(childName);
        return c == null ? null : c.text.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
        }
        if (children.isEmpty() && text.length() == 0) {
            sb.append("/>");
            return;
        }
        sb.append('>').append(escape(text.toString()));
        for (Xml c : children) {
            c.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            if (ent.equals("lt")) sb.append('<');
            else if (ent.equals("gt")) sb.append('>');
            else if (ent.equals("amp")) sb.append('&');
            else if (ent.equals("quot")) sb.append('"');
            else if (ent.equals("apos")) sb.append('\'');
            else if (ent.startsWith("#x")) sb.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
            else if (ent.startsWith("#")) sb.appendCodePoint(Integer.parseInt(ent.substring(1)));
            else sb.append('&').append(ent).append(';');
            i = semi + 1;
        }
        return sb.toString();
    }

    /** Reads stanzas from a stream whose root element stays open. */
    static final class StreamReader {
        private final Reader in;
        private int peeked = -2;

        StreamReader(Reader in) {
            this.in = in;
        }

        /** The next stream opening/closing tag or complete top-level stanza; null at end of input. */
        Xml next() throws IOException {
            List<Xml> open = new ArrayList<Xml>();
            while (true) {
                int c = read();
                if (c < 0) {
                    return null;
                }
                if (c != '<') {
                    if (!open.isEmpty()) {
                        StringBuilder raw = new StringBuilder().append((char) c);
                        while (peek() >= 0 && peek() != '<') {
                            raw.append((char) read());
                        }
                        open.get(open.size() - 1).text.append(unescape(raw.toString()));
                    }
                    continue;
                }
                c = read();
                if (c == '?' || c == '!') {
                    int prev = 0;
                    while ((c = read()) >= 0 && !(c == '>' && (prev == '?' || prev == '-' || open.isEmpty()))) {
                        prev = c;
                    }
                    continue;
                }
                if (c == '/') {
                    String endName = readUntil('>').trim();
                    if (open.isEmpty()) {
                        Xml end = new Xml(endName);
                        end.streamClose = true;
                        return end;
                    }
                    Xml done = open.remove(open.size() - 1);
                    if (open.isEmpty()) {
                        return done;
                    }
                    continue;
                }
                StringBuilder tag = new StringBuilder().append((char) c);
                char quote = 0;
                while (true) {
                    c = read();
                    if (c < 0) {
                        return null;
                    }
                    if (quote != 0) {
                        if (c == quote) {
                            quote = 0;
                        }
                    } else if (c == '"' || c == '\'') {
                        quote = (char) c;
                    } else if (c == '>') {
                        break;
                    }
                    tag.append((char) c);
                }
                boolean empty = tag.charAt(tag.length() - 1) == '/';
                if (empty) {
                    tag.setLength(tag.length() - 1);
                }
                Xml node = parseTag(tag.toString());
                if (open.isEmpty() && node.name.endsWith("stream") && node.name.indexOf(':') > 0) {
                    node.streamOpen = true;
                    return node;
                }
                if (!open.isEmpty()) {
                    open.get(open.size() - 1).children.add(node);
                }
                if (empty) {
                    if (open.isEmpty()) {
                        return node;
                    }
                } else {
                    open.add(node);
                }
            }
        }

        private static Xml parseTag(String tag) {
            int i = 0;
            while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            Xml node = new Xml(tag.substring(0, i));
            while (i < tag.length()) {
                while (i < tag.length() && Character.isWhitespace(tag.charAt(i))) {
                    i++;
                }
                int eq = tag.indexOf('=', i);
                if (eq < 0) {
                    break;
                }
                String key = tag.substring(i, eq).trim();
                int q = eq + 1;
                while (Character.isWhitespace(tag.charAt(q))) {
                    q++;
                }
                char quote = tag.charAt(q);
                int end = tag.indexOf(quote, q + 1);
                node.attrs.put(key, unescape(tag.substring(q + 1, end)));
                i = end + 1;
            }
            return node;
        }

        private String readUntil(char stop) throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = read()) >= 0 && c != stop) {
                sb.append((char) c);
            }
            return sb.toString();
        }

        private int peek() throws IOException {
            if (peeked == -2) {
                peeked = in.read();
            }
            return peeked;
        }

        private int read() throws IOException {
            if (peeked != -2) {
                int c = peeked;
                peeked = -2;
                return c;
            }
            return in.read();
        }
    }
}
