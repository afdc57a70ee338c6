package org.dbunit.dataset.xml;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.dbunit.dataset.DataSetException;

import ru.torrario.util.core.StringUtil;

/**
 * Writes dbunit's full {@link XmlDataSet} format, text values escaped by
 * {@link StringUtil#escapeInvalidXmlCharacters(String)} so that the file stays well-formed.
 */
public class XmlDataSetClearWriter extends XmlDataSetWriter {

    public XmlDataSetClearWriter(OutputStream out, String encoding) throws UnsupportedEncodingException {
        super(out, encoding);
    }

    @Override
    public void row(Object[] values) throws DataSetException {
        Object[] escaped = values.clone();
        for (int i = 0; i < escaped.length; i++) {
            if (escaped[i] instanceof String) escaped[i] = StringUtil.escapeInvalidXmlCharacters((String) escaped[i]);
        }
        super.row(escaped);
    }
}
