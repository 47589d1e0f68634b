package selrano.eformular;

import com.sun.xml.bind.marshaller.CharacterEscapeHandler;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes element content as it is, so that the eForm data (already serialized XML) are embedded as XML;
 * escapes only the characters XML requires in attribute values.
 */
public class JaxbCharacterEscapeHandler implements CharacterEscapeHandler {

    @Override
    public void escape(char[] buf, int start, int len, boolean isAttValue, Writer out) throws IOException {
        if (!isAttValue) {
            out.write(buf, start, len);
            return;
        }
        for (int i = start; i < start + len; i++) {
            char c = buf[i];
            switch (c) {
                case '&':
                    out.write("&amp;");
                    break;
                case '<':
                    out.write("&lt;");
                    break;
                case '>':
                    out.write("&gt;");
                    break;
                case '"':
                    out.write(isAttValue ? "&quot;" : "\"");
                    break;
                default:
                    out.write(c);
            }
        }
    }
}
